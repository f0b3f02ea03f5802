package com.vmware.vcops.platform.api.model.policy;

public class StressedSettings extends PolicyElementBase {
}
