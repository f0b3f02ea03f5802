/*
 * Time remaining setting of one resource container, whose sub containers can be read back as this
 * type.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

public class CapacityTimeRemainingResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    public List<CapacityTimeRemainingResourceContainerSettings> getSubResourceContainerSettingList() {
        // Each sub container is cast, so one of another subclass throws ClassCastException here.
        return getSubResourceContainers(CapacityTimeRemainingResourceContainerSettings.class);
    }
}
