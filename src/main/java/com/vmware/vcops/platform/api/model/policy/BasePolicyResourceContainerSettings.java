package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Whether a policy setting applies to one resource container (cpu, mem, ...) of a resource kind,
 * with the same for its sub resource containers.
 */
public class BasePolicyResourceContainerSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private boolean enabled;
    private final List<BasePolicyResourceContainerSettings> subResourceContainers =
            new ArrayList<BasePolicyResourceContainerSettings>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<BasePolicyResourceContainerSettings> getBaseSubResourceContainerList() {
        return subResourceContainers;
    }

    public void addBaseSubResourceContainer(BasePolicyResourceContainerSettings subResourceContainer) {
        subResourceContainers.add(subResourceContainer);
    }

    /** The sub resource containers as the concrete type of this setting. */
    protected <T extends BasePolicyResourceContainerSettings> List<T> getSubResourceContainers(Class<T> type) {
        List<T> result = new ArrayList<T>(subResourceContainers.size());
        for (BasePolicyResourceContainerSettings subResourceContainer : subResourceContainers) {
            result.add(type.cast(subResourceContainer));
        }
        return result;
    }

    /** True when a container or a sub container of the list is enabled. */
    static boolean anyEnabled(List<? extends BasePolicyResourceContainerSettings> settingList) {
        if (settingList != null) {
            for (BasePolicyResourceContainerSettings setting : settingList) {
                if (setting.enabled || anyEnabled(setting.subResourceContainers)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key=" + key + ", enabled=" + enabled + ", sub=" + subResourceContainers + "]";
    }
}
