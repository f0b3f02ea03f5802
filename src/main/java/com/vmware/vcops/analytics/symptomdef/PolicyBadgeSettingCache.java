/*
 * Keeps a shared region of per-policy badge threshold settings, keyed by policy id, and builds its
 * entries from symptom definitions and the policy's symptom assignments. The region field is null
 * until initialize runs, so the public operations need that call first. An entry is built by
 * collecting, per badge metric, the symptoms that apply to a resource kind. For each severity it
 * then takes the threshold from the most specific scope. Bulk loads and lookups add missing
 * entries, change notifications recalculate existing entries in place and write them back, and
 * policy deletes remove them.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeSettingCache {
    static Logger logger = LoggerFactory.getLogger(PolicyBadgeSettingCache.class);

    private Region<UUID, PolicyBadgeRegionInfo> policyBadgeSettingsCache;

    /**
     * Eagerly created single instance; the region is attached later by initialize, not by the
     * constructor.
     */
    private static PolicyBadgeSettingCache instance = new PolicyBadgeSettingCache();

    /**
     * Retry rule for addPolicyBadgeInfo: up to 5 attempts, with a 1000 ms sleep after each failed
     * one, so a call that never succeeds blocks for about five seconds.
     */
    private static int BACKOFF_TIME = 1000, TRIALS = 5;

    private PolicyBadgeSettingCache() {
    }

    public static PolicyBadgeSettingCache getInstance() {
        return instance;
    }

    public void initialize() {
        logger.info("initialize policy badge setting cache region");
        Cache instanceCache = CacheFactory.getAnyInstance();
        // Fails fast when no open cache exists; getRegion only finds a region already defined in
        // that cache, otherwise the field is left null.
        if (instanceCache == null || instanceCache.isClosed()) {
            throw new RuntimeException("cache can't be null");
        }
        policyBadgeSettingsCache = instanceCache.getRegion("RC_POLICY_BADGE_SETTING_INFO_REGION");
    }

    /**
     * Loads the policyBadgeSettingsCache for the given policies and their
     * resource kinds, skipping policies that are already cached.
     */
    public void loadCache(HashMap<UUID, HashSet<ResourceKindKey>> resRKs) {
        logger.info("Loading policy badge setting cache region for " + resRKs);
        // Each policy is handled on its own: an exception for one is logged and the loop moves on
        // to the next.
        for (Map.Entry<UUID, HashSet<ResourceKindKey>> entry : resRKs.entrySet()) {
            try {
                // An existing entry is kept as it is, so a load never overwrites settings that
                // were already built or recalculated.
                if (policyBadgeSettingsCache.get(entry.getKey()) != null) {
                    continue;
                }

                PolicyBadgeRegionInfo policySetting = createPolicyBadgeInfo(entry.getKey(), entry.getValue());
                if (policySetting != null) {
                    // putIfAbsent covers another writer adding the same policy between the get and
                    // here; if it lost, ret holds that other value and the one built here is
                    // dropped.
                    PolicyBadgeRegionInfo ret = policyBadgeSettingsCache.putIfAbsent(entry.getKey(), policySetting);
                    if (ret == null && logger.isDebugEnabled()) {
                        logger.debug("Put in Badge setting for policy:" + entry.getKey() + " === " + policySetting);
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to build the Policy Badge Setting cache entry for policy:" + entry.getKey(), e);
            }
        }

        logger.info("Done Loading policy badge setting cache region.");
    }

    /**
     * This is invoked when symptom def changes.
     * It calculates the policies having those changed symptom defs and for those policies recalculate the badge setting.
     * @param badgeSymptoms
     * @param resourceKindKeys
     */
    public void processSymptomDefinitionChange(Set<String> badgeSymptoms, HashSet<ResourceKindKey> resourceKindKeys) {
        logger.debug("processSymptomDefinitionChange in Policy Badge setting cache. badgeSymptoms:" + badgeSymptoms
                + " rks:" + resourceKindKeys);
        // A null or empty set on either side means there is nothing to recalculate.
        if ((resourceKindKeys == null || resourceKindKeys.isEmpty()) || (badgeSymptoms == null || badgeSymptoms.isEmpty())) {
            return;
        }
        // Only policies that assign at least one of the changed symptoms on these kinds are
        // touched, and each of them is recalculated for every kind in the set.
        Set<UUID> policyIds = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdsHavingSymptoms(badgeSymptoms,
                resourceKindKeys);
        for (UUID policyId : policyIds) {
            recalculateBadgeSettings(policyId, resourceKindKeys);
        }
    }

    /**
     * This is invoked when symptom assignments change.
     * Here only those resource kinds are impacted, for which symptoms defs are changed in the policy.
     * @param policyId
     * @param resKinds
     */
    public void processSymptomSettingChange(UUID policyId, Collection<ResourceKindKey> resKinds) {
        logger.debug("processSymptomSettingChange in Policy Badge setting cache. policyId:" + policyId + " rks:" + resKinds);
        recalculateBadgeSettings(policyId, resKinds);
    }

    public void processPolicyDelete(List<UUID> deletedPolicyIds) {
        logger.debug("processPolicyDelete in Policy Badge setting cache. policyIds:" + deletedPolicyIds);
        if (deletedPolicyIds == null) {
            return;
        }
        for (UUID policyId : deletedPolicyIds) {
            // The remove raises a destroy event, which PolicyBadgeSettingCacheListener uses to
            // drop the local copy for that policy.
            policyBadgeSettingsCache.remove(policyId);
        }
    }

    private void recalculateBadgeSettings(UUID policyId, Collection<ResourceKindKey> resKinds) {
        if (policyId == null) {
            return;
        }
        if (resKinds == null || resKinds.isEmpty()) {
            return;
        }
        for (ResourceKindKey rkk : resKinds) {
            recalculateBadgeSettings(policyId, rkk);
        }
    }

    private void recalculateBadgeSettings(UUID policyId, ResourceKindKey resKey) {
        if (resKey == null) {
            return;
        }
        // Recalculate the Badge setting.
        PolicyBadgeRegionInfo policyInfo = policyBadgeSettingsCache.get(policyId);
        // Policies with no cached entry are skipped here rather than built; they are built on a
        // later load or lookup.
        if (policyInfo != null) {
            boolean ret = policyInfo.recalculateBadgeSettings(resKey);
            // The info is changed in place and written back only when recalculation reports a
            // change; the put stores it in the region and fires the update listener.
            if (ret) {
                //Put Recalculated values in cache
                policyBadgeSettingsCache.put(policyId, policyInfo);
            }
        }
    }

    /**
     * Turns the per-badge symptom lists into one threshold set, or returns null for an empty map.
     * For each badge and each severity level 2, 3 and 4 it keeps the entry with the highest
     * preference. A level with no entry keeps value -1 and disabled true.
     */
    static BadgeThresholdSettings createBadgeThresholdSettings(UUID policyId, Map<Badge, List<BadgeSymptomInfo>> badgeSymptomMap,
            Map<String, SymptomThreshold> settings) {
        if (badgeSymptomMap.isEmpty()) {
            return null;
        }
        BadgeThresholdSettings badgeSettings = new BadgeThresholdSettings();
        for (Map.Entry<Badge, List<BadgeSymptomInfo>> entry : badgeSymptomMap.entrySet()) {
            Badge badge = entry.getKey();
            boolean disabledValueForWarning = true, disabledValueForImmediate = true, disabledValueForCritical = true;
            int valueForWarning = -1, valueForImmediate = -1, valueForCritical = -1;
            int preferenceForWarning = -1, preferenceForImmediate = -1, preferenceForCritical = -1;

            // Only a warning: the badge is still set, and any level left without an entry goes in
            // as -1 and disabled.
            if (entry.getValue().size() < 3) {
                logger.warn("Three badge threshold not provided for badge:" + entry.getKey().getName() + " of policyId:"
                        + policyId);
            }
            for (BadgeSymptomInfo sInfo : entry.getValue()) {
                switch (sInfo.severity.getLevel()) {
                case 2:
                    // The strict comparison keeps the first entry on ties. Example: warning
                    // entries with preference 0 and value 75.4, then preference 3 and value 80.6,
                    // give valueForWarning 81 from the second. A later preference-3 entry would
                    // not replace it.
                    if (preferenceForWarning < sInfo.preference) {
                        valueForWarning = (int) Math.round(sInfo.effectiveValue);
                        disabledValueForWarning = sInfo.disabled;
                        preferenceForWarning = sInfo.preference;
                    }
                    break;
                case 3:
                    if (preferenceForImmediate < sInfo.preference) {
                        valueForImmediate = (int) Math.round(sInfo.effectiveValue);
                        disabledValueForImmediate = sInfo.disabled;
                        preferenceForImmediate = sInfo.preference;
                    }
                    break;
                case 4:
                    if (preferenceForCritical < sInfo.preference) {
                        valueForCritical = (int) Math.round(sInfo.effectiveValue);
                        disabledValueForCritical = sInfo.disabled;
                        preferenceForCritical = sInfo.preference;
                    }
                    break;
                default:
                    break;
                }
            }

            // A rejected combination only loses this badge; the other badges are still set and the
            // settings object is still returned.
            try {
                //Set it in Badge settings
                badgeSettings.setValuesOfBadge(badge, valueForWarning, disabledValueForWarning, valueForImmediate,
                        disabledValueForImmediate, valueForCritical, disabledValueForCritical);
            } catch (IllegalArgumentException e) {
                logger.error("badge setting not applied for badge :" + badge + " of policy:" + policyId, e);
            }
        }
        return badgeSettings;
    }

    // 0 for all adapters, 2 for all resources of one adapter, 3 for a specific resource kind.
    //0 - has the lowest preference
    private static int getSymptomDefPreference(String adapterKind, String resourceKind) {
        // Adapter kind "ALL" is accepted only with resource kind "All"; any other pairing throws,
        // and the exception leaves processForBadgeSymptoms.
        if ("ALL".equals(adapterKind)) {
            if ("All".equals(resourceKind)) {
                return 0;
            } else {
                throw new IllegalArgumentException("adapterKind :" + adapterKind + " resourceKind: " + resourceKind + " is not valid");
            }
        }
        // Example: a named adapter kind with "All" gives 2, and with a named resource kind gives
        // 3. In createBadgeThresholdSettings the most specific scope therefore wins.
        if ("All".equals(resourceKind)) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns the whole policy entry, not only this kind's setting. When the entry is missing or
     * lacks this adapter and resource kind, addPolicyBadgeInfo builds and stores it first. Null
     * comes back for a null policy id or when no entry could be built.
     */
    PolicyBadgeRegionInfo getBadgeThresholdSetting(UUID policyId, String adapterKind, String resourceKind) {
        if (policyId == null) {
            logger.error("PolicyId can't be null");
            return null;
        }
        PolicyBadgeRegionInfo policySetting = policyBadgeSettingsCache.get(policyId);
        BadgeThresholdSettingsWrapper bts = null;
        if (policySetting != null) {
            bts = policySetting.getSetting(adapterKind, resourceKind);
        }
        if (bts == null) {
            policySetting = addPolicyBadgeInfo(policyId, adapterKind, resourceKind);
            if (policySetting == null) {
                logger.error("Unable to get policy badge info from the region, policyId:" + policyId);
                return null;
            }
            bts = policySetting.getSetting(adapterKind, resourceKind);
        }
        return policySetting;
    }

    private PolicyBadgeRegionInfo addPolicyBadgeInfo(UUID policyId, String adapterKind, String resourceKind) {
        if (policyId == null) {
            logger.error("PolicyId can't be null");
            return null;
        }
        if (adapterKind == null || resourceKind == null) {
            logger.error("Adapter kind or resource kind is null. ak:" + adapterKind + " rk:" + resourceKind);
            return null;
        }
        // Optimistic update loop: each trial reads the current entry and builds a copy with this
        // kind added. It stores the copy with putIfAbsent when there was no entry, otherwise with
        // replace against the value read. A concurrent change makes the store fail, and the trial
        // repeats.
        int retry = 0;
        PolicyBadgeRegionInfo policySetting = null;
        boolean success = false;
        try {
            PolicyBadgeRegionInfo prevPolicySetting = null;
            while (retry++ < TRIALS) {
                prevPolicySetting = policyBadgeSettingsCache.get(policyId);
                policySetting = createPolicyBadgeInfo(policyId, adapterKind, resourceKind);
                if (policySetting == null) {
                    logger.error("Unable to create policy badge info in the region, policyId:" + policyId);
                    return null;
                }
                //try to put in cache using putIfAbsent method
                if (prevPolicySetting == null) {
                    prevPolicySetting = policyBadgeSettingsCache.putIfAbsent(policyId, policySetting);

                    // successful operation
                    if (prevPolicySetting == null) {
                        success = true;
                        break;
                    }
                } else {
                    success = policyBadgeSettingsCache.replace(policyId, prevPolicySetting, policySetting);
                    if (success) {
                        logger.info("policy badge setting cache replaced successfully for policyId:" + policyId);
                        break;
                    }

                }

                // A failed store still counts as success when the region now holds an entry equal
                // to the one built, because another writer stored the same settings.
                PolicyBadgeRegionInfo curPolicySetting = policyBadgeSettingsCache.get(policyId);
                if (policySetting.equals(curPolicySetting)) {
                    success = true;
                    break;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("putIfAbsent/replace in policyBadgeSettingsCache failed on add, retry after " + BACKOFF_TIME
                            + "ms. ");
                }
                Thread.sleep(BACKOFF_TIME);
            }
        } catch (Exception e) {
            // Restores the interrupt flag so callers can still see it; the built value is returned
            // anyway, and it may be null or not stored.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Unable to add badge setting for policyId" + policyId, e);
            return policySetting;
        }
        // After the last failed trial the most recently built value is returned even though it was
        // not stored in the region.
        if (!success) {
            logger.error("after " + TRIALS + " trials had to give up adding badge setting for  policyId :" + policyId
                    + " to policy badge setting region");
            return policySetting;
        }
        if (logger.isInfoEnabled()) {
            logger.info("Added setting for policyId :" + policyId);
        }
        return policySetting;
    }

    /**
     * Builds a fresh entry covering all kinds at once, without reading the region; returns null
     * when the policy's symptom data cannot be found.
     */
    PolicyBadgeRegionInfo createPolicyBadgeInfo(UUID policyId, HashSet<ResourceKindKey> policyRKs) {
        Collection<ResourceKindKey> allResourceKeyKinds = AlertSymptomAssignmentUtil.getAllResourceKindKeys(policyRKs); // for all the combinations of resources

        AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy = AlertSymptomAssignmentPartitionedCache.getInstance()
        .getSymptomDefinitionsFromPolicy(policyId, allResourceKeyKinds);
        if (symptomsFromPolicy == null) {
            logger.error("Unable to create policy badge info in the region. policyId:" + policyId);
            return null;
        }

        PolicyBadgeRegionInfo policySetting = new PolicyBadgeRegionInfo(policyId);

        // Every kind gets its own threshold set, computed from the same symptom data.
        for (ResourceKindKey rkk : allResourceKeyKinds) {
            policySetting.createBadgeThreshold(rkk.adapterKind, rkk.resourceKind, symptomsFromPolicy);
        }
        return policySetting;
    }

    /**
     * Builds the entry for one kind on top of the existing entry, so kinds added earlier are kept.
     */
    PolicyBadgeRegionInfo createPolicyBadgeInfo(UUID policyId, String adapterKind, String resourceKind) {

        AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy = AlertSymptomAssignmentPartitionedCache.getInstance()
        .getSymptomDefinitionsFromPolicy(policyId, adapterKind, resourceKind);
        if (symptomsFromPolicy == null) {
            logger.error("Unable to create policy badge info in the region, policyId:" + policyId);
            return null;
        }

        // Works on a deep copy so the value read from the region stays as it was while the new
        // kind is added; a new info is used when nothing comes back.
        PolicyBadgeRegionInfo policySetting = (PolicyBadgeRegionInfo) CopyUtil.deepCopy(policyBadgeSettingsCache.get(policyId));
        if (policySetting == null) {
            policySetting = new PolicyBadgeRegionInfo(policyId);
        }
        policySetting.createBadgeThreshold(adapterKind, resourceKind, symptomsFromPolicy);

        return policySetting;
    }

    static void processBadgeSymptomsForResKindKey(ResourceKindKey resourceKindKey,
            Map<Badge, List<BadgeSymptomInfo>> badgeSymptomMap, AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy) {

        // Enabled symptoms get the policy's threshold overrides. Disabled ones get an empty
        // settings map, so they keep the condition's own value and are marked disabled.
        processForBadgeSymptoms(badgeSymptomMap, resourceKindKey, symptomsFromPolicy.getEnabledSymptomDefs(resourceKindKey), false,
                symptomsFromPolicy.getSympSettings());
        processForBadgeSymptoms(badgeSymptomMap, resourceKindKey, symptomsFromPolicy.getDisabledSymptomDefs(resourceKindKey), true,
                Collections.<String, SymptomThreshold> emptyMap());
    }

    private static void processForBadgeSymptoms(Map<Badge, List<BadgeSymptomInfo>> badgeSymptomMap,
            ResourceKindKey resourceKindKey, Set<String> symptomIds, boolean disabled, Map<String, SymptomThreshold> settings) {
        if (symptomIds == null || symptomIds.isEmpty()) {
            return;
        }

        // Symptoms are skipped when they have no definition, no metric key, or a metric that does
        // not map to a badge.
        for (String symptomId : symptomIds) {
            SymptomDefinitionInfo sympDef = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
            if (sympDef == null) {
                continue;
            }
            MetricKey metricKey = sympDef.getSymptomDefinition().getMetricKey();
            if (metricKey == null) {
                continue;
            }
            Badge badge = Badge.fromMetricKey(metricKey.getMetric());
            if (badge == null) {
                continue;
            }

            // The list is created as soon as a symptom maps to a badge, so a badge can end up with
            // an empty list when no value is found below.
            List<BadgeSymptomInfo> symptoms = badgeSymptomMap.get(badge);
            if (symptoms == null) {
                symptoms = new ArrayList<BadgeSymptomInfo>();
                badgeSymptomMap.put(badge, symptoms);
            }

            SymptomThreshold setting = settings.get(symptomId);
            SymptomDoubleThreshold dSetting = null;
            // A setting of any other threshold type is not applied: dSetting stays null and the
            // condition's value is used.
            if (setting instanceof SymptomDoubleThreshold || setting == null) {
                dSetting = (SymptomDoubleThreshold) setting;
            } else {
                logger.error("Symptom id : " + symptomId
                        + " should have a double threshold setting as its a badge setting, and the setting is :" + setting
                        + ", so it will not be applied");
            }

            Collection<SymptomConditionInfo> conditions = sympDef.getMetricKeyConditions(MetricKeyReferences
                    .getMetricKey(badge.getMetricKey()));
            // Only logged; every condition is still scanned, and the last HT condition found sets
            // the value.
            if (conditions.size() != 1) {
                logger.error("Currently in 6.0, we should have one condition only in the symptom def. symptomId:" + symptomId
                        + " conditions.size:" + conditions.size() + " conditions:" + conditions + " metric:" + badge.getMetricKey());
            }
            Double effectiveValue = null;
            for (SymptomConditionInfo condition : conditions) {
                if (condition.getCondition() instanceof HTCondition) {
                    // A double threshold setting from the policy overrides the condition's value.
                    effectiveValue = ((HTCondition) condition.getCondition()).getValue();
                    // Example: a condition value of 80 with a policy setting of 90 gives 90; with
                    // no setting, 80 is kept.
                    if (effectiveValue != null && dSetting != null && !effectiveValue.equals(dSetting.getVal())) {
                        effectiveValue = dSetting.getVal();
                    }
                }
            }

            // A symptom with no HT condition on the badge metric adds nothing. Preference comes
            // from the resource kind being processed, and an invalid pairing makes
            // getSymptomDefPreference throw here.
            if (effectiveValue != null) {
                symptoms.add(new BadgeSymptomInfo(symptomId, sympDef.getSymptomDefinition().getSeverity(), effectiveValue,
                        getSymptomDefPreference(resourceKindKey.adapterKind, resourceKindKey.resourceKind), disabled));
            }
        }
    }

    /**
     * One candidate threshold for a badge: createBadgeThresholdSettings uses the severity level to
     * choose warning, immediate or critical, and the preference to pick between candidates of the
     * same level.
     */
    static class BadgeSymptomInfo {
        String symptomId;
        EventConstants.AlertCriticalityEnum severity;
        double effectiveValue;
        /**
         * 0 for all adapters, 2 for all resources of one adapter, 3 for a specific resource kind.
         */
        int preference;
        boolean disabled;

        public BadgeSymptomInfo(String symptomId, EventConstants.AlertCriticalityEnum severity, double effectiveValue, int preference,
                boolean disabled) {
            this.symptomId = symptomId;
            this.severity = severity;
            this.effectiveValue = effectiveValue;
            this.preference = preference;
            this.disabled = disabled;
        }
    }
}
