package com.vmware.vcops.platform.api.model.policy;

/**
 * When a resource counts as underused: its threshold (null for the default), the share of time it
 * must be under it and how the containers combine.
 */
public class UnderusedSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /** Underused when all containers are. */
    public static final String DEFAULT_LOGIC_OPERATOR = "AND";

    private final Double underusedThreshold;
    private final double timeRatio;
    private final String logicOperator;

    public UnderusedSettings(Double underusedThreshold, double timeRatio, String logicOperator) {
        this.underusedThreshold = underusedThreshold;
        this.timeRatio = timeRatio;
        this.logicOperator = logicOperator;
    }
}
