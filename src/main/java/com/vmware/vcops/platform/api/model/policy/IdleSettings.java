package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * When a resource counts as idle: its idle threshold (null for the default) and how the containers combine.
 */
public class IdleSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /** Idle when all containers are. */
    public static final String DEFAULT_LOGIC_OPERATOR = "AND";

    private final Double idleThreshold;
    private final String logicOperator;

    private final List<IdleResourceContainerSettings> resourceContainerSettingList;

    public IdleSettings(Double idleThreshold, String logicOperator, List<IdleResourceContainerSettings> resourceContainerSettingList) {
        this.idleThreshold = idleThreshold;
        this.logicOperator = logicOperator;
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
