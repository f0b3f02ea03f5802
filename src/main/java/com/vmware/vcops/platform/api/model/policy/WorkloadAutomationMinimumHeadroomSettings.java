package com.vmware.vcops.platform.api.model.policy;

public class WorkloadAutomationMinimumHeadroomSettings extends PolicyElementBase {
}
