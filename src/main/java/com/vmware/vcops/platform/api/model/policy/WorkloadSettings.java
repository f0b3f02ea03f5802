package com.vmware.vcops.platform.api.model.policy;

public class WorkloadSettings extends PolicyElementBase {
}
