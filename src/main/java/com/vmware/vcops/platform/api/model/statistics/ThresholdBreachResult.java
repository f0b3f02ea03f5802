package com.vmware.vcops.platform.api.model.statistics;

import java.io.Serializable;

/** When a metric's forecast is expected to cross its threshold, if at all. */
public class ThresholdBreachResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        /** No model fits the data, so nothing can be told. */
        NO_FIT,
        BREACHED,
        NO_BREACH
    }

    /** The time of the breach (ms), null unless BREACHED. */
    private final Long breachTime;
    private final Status status;

    public ThresholdBreachResult(Long breachTime, Status status) {
        this.breachTime = breachTime;
        this.status = status;
    }

    @Override
    public String toString() {
        return status + (breachTime != null ? " at " + breachTime : "");
    }
}
