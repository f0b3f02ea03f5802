package com.vmware.vcops.platform.api.model.policy;

/** Whether workload placement may change a consumer's secondary provider (its datastore). */
public class WorkloadAutomationChangeSecondaryProviderSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final boolean changeSecondaryProvider;

    public WorkloadAutomationChangeSecondaryProviderSettings(boolean changeSecondaryProvider) {
        this.changeSecondaryProvider = changeSecondaryProvider;
    }
}
