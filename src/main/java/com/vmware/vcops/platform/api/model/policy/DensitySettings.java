/*
 * Density badge settings of a policy element, in force only when a container or sub container in
 * its list is enabled.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * The resource containers that make up the density badge.
 */
public class DensitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final List<DensityResourceContainerSettings> resourceContainerSettingList;

    public DensitySettings(List<DensityResourceContainerSettings> resourceContainerSettingList) {
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // A null or empty list gives false, and the base class's default of true is replaced.
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
