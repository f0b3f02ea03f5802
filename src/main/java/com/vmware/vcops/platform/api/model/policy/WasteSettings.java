/*
 * Waste badge settings of a policy element, in force only when a container or sub container in its
 * list is enabled.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * The resource containers that make up the waste badge.
 */
public class WasteSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final List<WasteResourceContainerSettings> resourceContainerSettingList;

    public WasteSettings(List<WasteResourceContainerSettings> resourceContainerSettingList) {
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // A null or empty list gives false. The parent reclaimable settings call this as one of
        // their three checks.
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
