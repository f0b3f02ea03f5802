package com.vmware.vcops.platform.api.model.policy;

public class UsableCapacitySettings extends PolicyElementBase {
}
