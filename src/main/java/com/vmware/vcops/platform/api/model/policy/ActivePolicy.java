package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

public class ActivePolicy implements Serializable {
}
