/*
 * Usable capacity settings of a policy element. These cover the calculation rule and two container
 * lists: one for capacity buffers and one for overcommit. A master flag gates whether any of them
 * counts.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * How the usable capacity is computed: the rule, and per resource container the capacity buffer
 * kept aside and the overcommit allowed.
 */
public class UsableCapacitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /**
     * Default calculation rule. This class never applies it; callers pass it to the constructor.
     */
    public static final String DEFAULT_CAPACITY_CALCULATION_RULE = "PHYSICAL_CAPACITY";

    private final boolean enabled;
    private final String capacityCalculationRule;
    private final List<CapacityBufferResourceContainerSettings> capacityBufferSettingList;
    private final List<OverCommitResourceContainerSettings> overCommitSettingList;

    public UsableCapacitySettings(boolean enabled, String capacityCalculationRule,
            List<CapacityBufferResourceContainerSettings> capacityBufferSettingList,
            List<OverCommitResourceContainerSettings> overCommitSettingList) {
        this.enabled = enabled;
        this.capacityCalculationRule = capacityCalculationRule;
        this.capacityBufferSettingList = capacityBufferSettingList;
        this.overCommitSettingList = overCommitSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // The master flag is checked first. For example, with enabled true, every buffer disabled
        // and one overcommit container enabled, the result is true. With enabled false, the result
        // is false whatever the lists hold.
        return enabled && (BasePolicyResourceContainerSettings.anyEnabled(capacityBufferSettingList)
                || BasePolicyResourceContainerSettings.anyEnabled(overCommitSettingList));
    }
}
