/*
 * Rebalance threshold of workload placement, held as one enum value.
 */
package com.vmware.vcops.platform.api.model.policy;

/** How evenly workload placement balances the providers. */
public class WorkloadAutomationRebalanceSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /**
     * The enum has a single constant, so the only non-null threshold is contention free.
     */
    public enum RebalanceThresholdSettings {
        CONTENTION_FREE
    }

    private final RebalanceThresholdSettings rebalanceThreshold;

    public WorkloadAutomationRebalanceSettings(RebalanceThresholdSettings rebalanceThreshold) {
        this.rebalanceThreshold = rebalanceThreshold;
    }
}
