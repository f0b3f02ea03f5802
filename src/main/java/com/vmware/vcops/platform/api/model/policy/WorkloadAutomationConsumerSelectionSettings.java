/*
 * Consumer selection order of workload placement, held as one enum value.
 */
package com.vmware.vcops.platform.api.model.policy;

/** In which order workload placement moves consumers. */
public class WorkloadAutomationConsumerSelectionSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /**
     * The enum has a single constant, so the only non-null order is largest first.
     */
    public enum ConsumerSelectionSettings {
        LARGEST_FIRST
    }

    private final ConsumerSelectionSettings consumerSelection;

    public WorkloadAutomationConsumerSelectionSettings(ConsumerSelectionSettings consumerSelection) {
        this.consumerSelection = consumerSelection;
    }
}
