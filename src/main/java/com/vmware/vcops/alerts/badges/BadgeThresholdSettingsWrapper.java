package com.vmware.vcops.alerts.badges;

import java.io.Serializable;
import java.util.Objects;

/**
 * The badge threshold settings that a policy gives one adapter kind and resource kind ("ALL" and
 * "All" stand for every one).
 */
public class BadgeThresholdSettingsWrapper implements Serializable {

    private static final long serialVersionUID = -7129863447316618125L;

    private final String adapterKind;
    private final String resourceKind;
    private BadgeThresholdSettings badgeThresholdSetting;

    public BadgeThresholdSettingsWrapper(String adapterKind, String resourceKind, BadgeThresholdSettings badgeThresholdSetting) {
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.badgeThresholdSetting = badgeThresholdSetting;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public BadgeThresholdSettings getBadgeThresholdSetting() {
        return badgeThresholdSetting;
    }

    public void setBadgeThresholdSetting(BadgeThresholdSettings badgeThresholdSetting) {
        this.badgeThresholdSetting = badgeThresholdSetting;
    }

    /** Equal when kinds and settings are, so a policy update that changes nothing is seen as such. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BadgeThresholdSettingsWrapper)) {
            return false;
        }
        BadgeThresholdSettingsWrapper other = (BadgeThresholdSettingsWrapper) obj;
        return Objects.equals(adapterKind, other.adapterKind) && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(badgeThresholdSetting, other.badgeThresholdSetting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind, badgeThresholdSetting);
    }
}
