package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * The resource containers that make up the stress badge, and how their stress is combined.
 */
public class StressedSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /** Stressed when any container is. */
    public static final String DEFAULT_LOGIC_OPERATOR = "OR";

    private final String logicOperator;

    private final List<StressedResourceContainerSettings> resourceContainerSettingList;

    public StressedSettings(String logicOperator, List<StressedResourceContainerSettings> resourceContainerSettingList) {
        this.logicOperator = logicOperator;
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    public List<StressedResourceContainerSettings> getResourceContainerSettingList() {
        return resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
