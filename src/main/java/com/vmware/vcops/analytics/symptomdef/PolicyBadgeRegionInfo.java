/*
 * Builds and holds the region-level badge threshold settings for one policy, the source that local
 * copies are made and refreshed from. createBadgeThreshold derives badge symptoms for the
 * all-resource-kind key from the policy's symptom settings and creates the ALL/All setting once
 * under a lock. For any other adapter/resource-kind pair it then delegates to a per-adapter-kind
 * entry created on demand. recalculateBadgeSettings re-reads the policy's symptom definitions from
 * the alert assignment cache, rebuilds the ALL/All thresholds for adapter kind ALL, asks the
 * matching adapter-kind entry to recalculate, and returns whether anything changed.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Region cache parts. There is one object per unique policy id. The object preserve the Region badge setting for a
 * policy id. No 2 objects exist for same policy id on a given node.
 */
public class PolicyBadgeRegionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    static Logger logger = LoggerFactory.getLogger(PolicyBadgeRegionInfo.class);

    private final UUID policyId;

    // THis object will be created when a new policy assignment comes in. Once assigned, only recalculate will
    // modify this
    private BadgeThresholdSettingsWrapper badgeSettingForAllAll;

    /**
     * THIS OBJECT CANNOT BE NULL
     */
    private ConcurrentMap<String, PolicyBadgeAKRegionInfo> policyBadgeSettings = new ConcurrentHashMap<>();

    public PolicyBadgeRegionInfo(UUID policyId) {
        this.policyId = policyId;
    }

    public BadgeThresholdSettingsWrapper getBadgeSettingForAllAll() {
        return badgeSettingForAllAll;
    }

    /**
     * Returns null both when the map is empty and when the adapter kind has no entry.
     */
    public PolicyBadgeAKRegionInfo getPolicyBadgeAKInfo(String adapterKind) {
        if ((policyBadgeSettings != null) && !policyBadgeSettings.isEmpty()) {
            return policyBadgeSettings.get(adapterKind);
        }

        return null;
    }

    /**
     * Resolves like the local copy, except the adapter-kind entry also receives the policy id. A
     * wrapper without thresholds falls back to badgeSettingForAllAll, and a missing adapter or
     * resource kind gives null.
     */
    BadgeThresholdSettingsWrapper getSetting(String adapterKind, String resourceKind) {
        PolicyBadgeAKRegionInfo akInfo = policyBadgeSettings.get(adapterKind);

        if (akInfo == null) {
            return null;
        }

        BadgeThresholdSettingsWrapper setting = akInfo.getSetting(policyId, resourceKind);

        if (setting == null) {
            return null;
        }

        if (setting.getBadgeThresholdSetting() == null) {
            return badgeSettingForAllAll;
        }

        return setting;
    }

    void createBadgeThreshold(String adapterKind, String resourceKind,
            AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy) {
        // Stores the different per resource kind Badge symptoms
        Map<Badge, List<PolicyBadgeSettingCache.BadgeSymptomInfo>> badgeSymptomMap = new HashMap<>();

        // The map is filled for the all-resource-kind key before the lock. The same map is later
        // handed to the adapter-kind entry.
        PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(VMConstants.ALL_RESOURCE_KIND_KEY, badgeSymptomMap,
                symptomsFromPolicy);

        // Double-checked locking: the ALL/All wrapper is built only on the first call. After that
        // only recalculateBadgeSettings changes its thresholds.
        if (badgeSettingForAllAll == null) {
            synchronized (this) {
                if (badgeSettingForAllAll == null) {
                    BadgeThresholdSettings badgeSetting =
                            PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap,
                                    symptomsFromPolicy.getSympSettings());
                    // The wrapper is labelled ALL/All and holds the thresholds just computed from
                    // the policy's symptom settings.
                    badgeSettingForAllAll = new BadgeThresholdSettingsWrapper("ALL", "All", badgeSetting);
                }
            }
        }

        // For ALL,All case we don't need to add this here. This will be handled by individual ak map
        if (adapterKind.equals("ALL") && resourceKind.equals("All")) {
            return;
        }

        PolicyBadgeAKRegionInfo akInfo = policyBadgeSettings.get(adapterKind);

        if (akInfo == null) {
            akInfo = new PolicyBadgeAKRegionInfo(adapterKind);
            // putIfAbsent settles races between threads adding the same adapter kind: a losing
            // thread adopts the stored entry.
            PolicyBadgeAKRegionInfo existingAkInfo = policyBadgeSettings.putIfAbsent(adapterKind, akInfo);

            if (existingAkInfo != null) {
                akInfo = existingAkInfo;
            }
        }

        akInfo.createBadgeThreshold(policyId, adapterKind, resourceKind, badgeSymptomMap, symptomsFromPolicy);
    }

    boolean recalculateBadgeSettings(ResourceKindKey resKey) {
        boolean ret = false;

        // The policy-wide thresholds are rebuilt only for adapter kind ALL, and only once
        // createBadgeThreshold has created them. Other adapter kinds go straight to the
        // per-adapter-kind recalculation.
        if ("ALL".equals(resKey.adapterKind) && (badgeSettingForAllAll != null)) {
            AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy =
                    AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomDefinitionsFromPolicy(
                            policyId, resKey.adapterKind, resKey.resourceKind);

            if (symptomsFromPolicy == null) {
                logger.error("Unable to get SymptomSettingInfo from the alert assignment cache. policyId:" +
                        policyId);
                // Missing symptom information ends the call with false, and the adapter-kind entry
                // is not consulted.
                return false;
            }

            // Recalculate the badge setting for all all
            Map<Badge, List<PolicyBadgeSettingCache.BadgeSymptomInfo>> badgeSymptomMap = new HashMap<>();
            PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(VMConstants.ALL_RESOURCE_KIND_KEY, badgeSymptomMap,
                    symptomsFromPolicy);
            BadgeThresholdSettings newSetting =
                    PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap,
                            symptomsFromPolicy.getSympSettings());

            // Objects.equals handles null on either side. An unchanged result returns false at
            // once, so for adapter kind ALL the map lookup below is skipped too.
            if (Objects.equals(newSetting, badgeSettingForAllAll.getBadgeThresholdSetting())) {
                return false;
            } else {
                // The wrapper instance is kept and only its inner thresholds are swapped.
                badgeSettingForAllAll.setBadgeThresholdSetting(newSetting);
                ret = true;
            }
        }

        // For adapter kind ALL this lookup runs only after the policy-wide thresholds changed. The
        // result is or-ed with that earlier change. With no entry, ret stays as it was.
        PolicyBadgeAKRegionInfo akInfo = policyBadgeSettings.get(resKey.adapterKind);

        if (akInfo != null) {
            ret |= akInfo.recalculateBadgeSettings(policyId, resKey);
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Hash and equality include the mutable ALL/All setting and map, so both values change
        // after createBadgeThreshold or recalculateBadgeSettings.
        return new HashCodeBuilder(31, 47).append(badgeSettingForAllAll).append(policyBadgeSettings)
                .append(policyId).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PolicyBadgeRegionInfo)) {
            return false;
        }

        PolicyBadgeRegionInfo other = (PolicyBadgeRegionInfo) obj;
        return new EqualsBuilder().append(badgeSettingForAllAll, other.badgeSettingForAllAll)
                .append(policyBadgeSettings, other.policyBadgeSettings).append(policyId, other.policyId)
                .isEquals();
    }

    @Override
    public String toString() {
        return "PolicyBadgeRegionInfo [policyId=" + policyId + ", badgeSettingForAllAll=" +
                badgeSettingForAllAll + ", policyBadgeSettings=" + policyBadgeSettings + "]";
    }
}
