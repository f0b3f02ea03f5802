/*
 * Workload badge settings of a policy element, in force only when a container or sub container in
 * its list is enabled.
 */
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * The resource containers that make up the workload badge.
 */
public class WorkloadSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final List<WorkloadResourceContainerSettings> resourceContainerSettingList;

    public WorkloadSettings(List<WorkloadResourceContainerSettings> resourceContainerSettingList) {
        this.resourceContainerSettingList = resourceContainerSettingList;
    }

    public List<WorkloadResourceContainerSettings> getResourceContainerSettingList() {
        // Returns the stored list itself, so callers that change it change this element.
        return resourceContainerSettingList;
    }

    @Override
    public boolean hasEnabledResourceContainers() {
        // A null or empty list gives false, and the base class's default of true is replaced.
        return BasePolicyResourceContainerSettings.anyEnabled(resourceContainerSettingList);
    }
}
