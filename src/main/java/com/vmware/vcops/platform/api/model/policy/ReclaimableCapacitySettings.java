/*
 * Groups the five reclaimable capacity settings of a policy element. Whether the element is in
 * force depends only on the settings that hold container lists.
 */
package com.vmware.vcops.platform.api.model.policy;

/** What counts as reclaimable capacity: idle, powered-off, underused, unused and wasted. */
public class ReclaimableCapacitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final IdleSettings idleSettings;
    private final PoweredOffSettings poweredOffSettings;
    private final UnderusedSettings underusedSettings;
    private final UnUsedSettings unUsedSettings;
    private final WasteSettings wasteSettings;

    public ReclaimableCapacitySettings(IdleSettings idleSettings, PoweredOffSettings poweredOffSettings,
            UnderusedSettings underusedSettings, UnUsedSettings unUsedSettings, WasteSettings wasteSettings) {
        this.idleSettings = idleSettings;
        this.poweredOffSettings = poweredOffSettings;
        this.underusedSettings = underusedSettings;
        this.unUsedSettings = unUsedSettings;
        this.wasteSettings = wasteSettings;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // Only idle, unused and waste settings are asked. Powered-off and underused settings keep
        // no container list, so they would answer with the base default of true, and the result
        // would always be true. Each of the three asked settings must be non-null. The check stops
        // at the first one that answers true.
        return idleSettings.hasEnabledResourceContainers() || unUsedSettings.hasEnabledResourceContainers()
                || wasteSettings.hasEnabledResourceContainers();
    }
}
