package com.vmware.vcops.platform.api.model.policy;

public class CapacityTimeRemainingSettings extends PolicyElementBase {
}
