/*
 * Consolidation choice of workload placement, held as one enum value.
 */
package com.vmware.vcops.platform.api.model.policy;

/** Whether workload placement consolidates workloads onto fewer providers. */
public class WorkloadAutomationConsolidationSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /**
     * The enum has a single constant, so the only non-null choice is not to consolidate.
     */
    public enum DefaultProviderSelectionSettings {
        DO_NOT_CONSOLIDATE
    }

    private final DefaultProviderSelectionSettings providerSelection;

    public WorkloadAutomationConsolidationSettings(DefaultProviderSelectionSettings providerSelection) {
        this.providerSelection = providerSelection;
    }
}
