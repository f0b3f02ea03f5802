package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

public class WorkloadResourceContainerSettings implements Serializable {
}
