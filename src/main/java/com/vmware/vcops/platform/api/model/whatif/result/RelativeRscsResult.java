package com.vmware.vcops.platform.api.model.whatif.result;

import java.io.Serializable;

public class RelativeRscsResult implements Serializable {
}
