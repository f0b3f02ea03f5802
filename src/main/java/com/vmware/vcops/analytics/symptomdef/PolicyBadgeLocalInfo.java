/*
 * Keeps one node's local copy of a policy's badge threshold settings, built from and refreshed
 * against the region-level object for the same policy. createBadgeThreshold deep-copies the
 * policy-wide ALL/All setting once, adds a per-adapter-kind entry on demand and hands the
 * resource-kind work to it. getSetting reads back through that adapter-kind map and falls back to
 * the policy-wide setting when a resource kind's wrapper carries no thresholds. update compares
 * this state with a newer region object, replaces the ALL/All thresholds in place, refreshes or
 * drops adapter-kind entries and reports whether anything changed.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local cache parts. There is one object per unique policy id. The object preserve the local badge setting for
 * a policy id. No 2 objects exist for same policy id on a given node.
 */
public class PolicyBadgeLocalInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    static Logger logger = LoggerFactory.getLogger(PolicyBadgeLocalInfo.class);

    private final UUID policyId;

    /**
     * Policy-wide setting for adapter kind ALL and resource kind All. It is volatile so the
     * double-checked initialisation in createBadgeThreshold publishes it to other threads. It
     * stays null until the first createBadgeThreshold call, and also stays null if that deep copy
     * threw.
     */
    private volatile BadgeThresholdSettingsWrapper badgeSettingForAllAll;

    /**
     * THIS OBJECT CANNOT BE NULL
     */
    private ConcurrentHashMap<String, PolicyBadgeAKLocalInfo> policyBadgeSettings = new ConcurrentHashMap<>();

    public PolicyBadgeLocalInfo(UUID policyId) {
        this.policyId = policyId;
    }

    public BadgeThresholdSettingsWrapper getBadgeSettingForAllAll() {
        return badgeSettingForAllAll;
    }

    /**
     * Returns null both when the map is empty and when the adapter kind has no entry.
     */
    public PolicyBadgeAKLocalInfo getPolicyBadgeAKInfo(String adapterKind) {
        if ((policyBadgeSettings != null) && !policyBadgeSettings.isEmpty()) {
            return policyBadgeSettings.get(adapterKind);
        }

        return null;
    }

    /**
     * For example, an entry whose getBadgeThresholdSetting() is null resolves to
     * badgeSettingForAllAll, which may itself still be null. A missing adapter kind or resource
     * kind gives null instead.
     */
    BadgeThresholdSettingsWrapper getSetting(String adapterKind, String resourceKind) {
        PolicyBadgeAKLocalInfo akInfo = policyBadgeSettings.get(adapterKind);

        if (akInfo == null) {
            return null;
        }

        BadgeThresholdSettingsWrapper setting = akInfo.getSetting(resourceKind);

        if (setting == null) {
            return null;
        }

        if (setting.getBadgeThresholdSetting() == null) {
            return badgeSettingForAllAll;
        }

        return setting;
    }

    // Here we always get the region info for the policy and merge the Local with the Region
    void createBadgeThreshold(PolicyBadgeRegionInfo policySettingFromRegion, String adapterKind,
            String resourceKind) {
        // Double-checked locking: only the first caller copies the region's ALL/All setting, and
        // later calls never refresh it here, since update does that. A failed copy leaves the
        // field null, so the next call tries again.
        if (badgeSettingForAllAll == null) {
            synchronized (this) {
                if (badgeSettingForAllAll == null) {
                    try {
                        badgeSettingForAllAll = (BadgeThresholdSettingsWrapper)
                                CopyUtil.deepCopy(policySettingFromRegion.getBadgeSettingForAllAll());
                    } catch (Exception e) {
                        logger.error(
                                "Error while doing a deep copy of Badge setting for All,All for policyId:" +
                                        policyId,
                                e);
                    }
                }
            }
        }

        PolicyBadgeAKLocalInfo akInfo = policyBadgeSettings.get(adapterKind);

        if (akInfo == null) {
            akInfo = new PolicyBadgeAKLocalInfo(adapterKind);
            // When two threads create an entry for the same adapter kind at once, putIfAbsent
            // keeps the first one. The other thread then adopts that stored object, so each
            // adapter kind has a single entry.
            PolicyBadgeAKLocalInfo existingAkInfo = policyBadgeSettings.putIfAbsent(adapterKind, akInfo);

            if (existingAkInfo != null) {
                akInfo = existingAkInfo;
            }
        }

        // The region's entry for this adapter kind is passed as found and may be null.
        akInfo.createBadgeThreshold(policySettingFromRegion.getPolicyBadgeAKInfo(adapterKind), policyId,
                adapterKind, resourceKind);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(31, 47).append(badgeSettingForAllAll).append(policyBadgeSettings)
                .append(policyId).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PolicyBadgeLocalInfo)) {
            return false;
        }

        PolicyBadgeLocalInfo other = (PolicyBadgeLocalInfo) obj;
        return new EqualsBuilder().append(badgeSettingForAllAll, other.badgeSettingForAllAll)
                .append(policyBadgeSettings, other.policyBadgeSettings).append(policyId, other.policyId)
                .isEquals();
    }

    // returns true if something got updated
    boolean update(PolicyBadgeRegionInfo newPolicySetting) {
        boolean changed = false;

        BadgeThresholdSettings localBts = null;

        // The ALL/All comparison only happens once that setting exists locally. Before the first
        // createBadgeThreshold this block is skipped.
        if (badgeSettingForAllAll != null) {
            if (!badgeSettingForAllAll.equals(newPolicySetting.getBadgeSettingForAllAll())) {
                try {
                    localBts = (BadgeThresholdSettings)
                            CopyUtil.deepCopy(newPolicySetting.getBadgeSettingForAllAll()
                                    .getBadgeThresholdSetting());
                } catch (Exception e) {
                    logger.error(
                            "Error while doing a deep copy of Badge setting for All,All for policyId:" +
                                    policyId,
                            e);
                }

                // Set the new Badge setting only when we are able to do a deep copy, otherwise continue to use
                // the old
                // setting. For deep copy from Region cache we do not expect any error
                if (((localBts == null) &&
                        (newPolicySetting.getBadgeSettingForAllAll().getBadgeThresholdSetting() == null)) ||
                        (localBts != null)) {
                    // The setter runs when the copy succeeded, or when the region's own thresholds
                    // are null, so a null copy is correct. Only the inner thresholds are replaced,
                    // so the wrapper returned earlier by getSetting sees the new value.
                    badgeSettingForAllAll.setBadgeThresholdSetting(localBts);
                }

                // Reported as a change even when a failed copy left the old thresholds in place.
                changed = true;
            }
        }

        // update the individual badge settings
        Set<String> akToRemove = new HashSet<>();

        // Only adapter kinds already known locally are visited. Kinds present only in the region
        // are added later through createBadgeThreshold.
        for (Map.Entry<String, PolicyBadgeAKLocalInfo> old : policyBadgeSettings.entrySet()) {
            PolicyBadgeAKLocalInfo oldInfo = old.getValue();
            PolicyBadgeAKRegionInfo newInfo = newPolicySetting.getPolicyBadgeAKInfo(old.getKey());

            if (newInfo == null) {
                // An adapter kind the region no longer has is collected here and removed after the
                // loop.
                akToRemove.add(old.getKey());
                continue;
            }

            // When compareTo reports true, the entry is left as it is and adds no change.
            if (newInfo.compareTo(oldInfo)) {
                continue;
            }

            // The or-assignment keeps changed true once any earlier step set it.
            changed |= oldInfo.update(newInfo);
        }

        if (!akToRemove.isEmpty()) {
            for (String ak : akToRemove) {
                policyBadgeSettings.remove(ak);
            }

            changed = true;
        }

        return changed;
    }
}
