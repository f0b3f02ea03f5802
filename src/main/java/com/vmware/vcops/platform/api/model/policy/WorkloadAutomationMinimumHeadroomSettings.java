package com.vmware.vcops.platform.api.model.policy;

/** The share of a cluster's capacity, in percent, that workload placement keeps free. */
public class WorkloadAutomationMinimumHeadroomSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private double minimumHeadroomPercentThreshold;

    public double getMinimumHeadroomPercentThreshold() {
        return minimumHeadroomPercentThreshold;
    }
}
