package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

public class BasePolicyResourceContainerSettings implements Serializable {
}
