/*
 * Capacity time remaining settings of a policy element, all fixed at construction. The element
 * counts as in force only when its container list holds an enabled container or an enabled sub
 * container.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * How the time remaining is determined: the method, the threshold in days, whether peaks and the provisioned capacity count, and the containers.
 */
public class CapacityTimeRemainingSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /**
     * Default for the capacity determination method. This class never applies it; callers pass it
     * to the constructor.
     */
    public static final String DEFAULT_CAPACITY_DETERMINATION = "DEMAND";

    private final String capacityDetermination;
    private final double thresholdDays;
    private final boolean considerPeaks;
    private final boolean useProvisionedCapacity;

    private final List<CapacityTimeRemainingResourceContainerSettings> resourceContainerSettingList;

    public CapacityTimeRemainingSettings(String capacityDetermination, double thresholdDays, boolean considerPeaks, boolean useProvisionedCapacity,
            List<CapacityTimeRemainingResourceContainerSettings> resourceContainerSettingList) {
        this.capacityDetermination = capacityDetermination;
        this.thresholdDays = thresholdDays;
        this.considerPeaks = considerPeaks;
        this.useProvisionedCapacity = useProvisionedCapacity;
        // The list is stored as passed, not copied, so later changes to the caller's list show
        // through the getter.
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    public List<CapacityTimeRemainingResourceContainerSettings> getResourceContainerSettingList() {
        return resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // A null or empty list gives false. An enabled sub container under a disabled container
        // still gives true.
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
