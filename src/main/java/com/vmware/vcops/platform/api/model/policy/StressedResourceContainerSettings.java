package com.vmware.vcops.platform.api.model.policy;

public class StressedResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    /** Whether stress is measured over the entire range of the container's demand. */
    private boolean slaEntireRange;

    public void setSlaEntireRange(boolean slaEntireRange) {
        this.slaEntireRange = slaEntireRange;
    }
}
