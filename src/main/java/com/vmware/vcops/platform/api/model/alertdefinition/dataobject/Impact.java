package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;

public class Impact implements Serializable {
}
