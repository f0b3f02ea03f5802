/*
 * Turns an object type's capacity definition into per-container policy data: cached key lists,
 * setting maps and default policy element objects. AnalyticsMain supplies the CapacityDefinition,
 * and the code walks its resource containers and their nested sub-resource containers, building
 * keys through GenericContainerUtils.getQualifiedResourceContainerKey. Two static caches, each
 * guarded by its own lock, hold per-kind results: one maps qualified keys to their
 * CapacityModelType, the other maps raw container keys to their model strings and sub-container
 * key/model pairs. popolateResourceContainerSettingMap seeds every qualified key with a default
 * from the first cache, then uses the second to expand user setting keys in four ordered phases.
 * The default-value methods build settings objects whose per-container lists are enabled or
 * disabled by matching each container's model type against fixed model-type sets.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.util.CapacityModelType;
import com.galvarex.alive.common.util.CopyUtil;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.vm.GenericContainerUtils;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.vcops.platform.api.model.policy.BasePolicyResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityBufferResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingSettings;
import com.vmware.vcops.platform.api.model.policy.DensityResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.DensitySettings;
import com.vmware.vcops.platform.api.model.policy.IdleResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.IdleSettings;
import com.vmware.vcops.platform.api.model.policy.OverCommitResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.PoweredOffSettings;
import com.vmware.vcops.platform.api.model.policy.ReclaimableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.StressedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.StressedSettings;
import com.vmware.vcops.platform.api.model.policy.TimeSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedSettings;
import com.vmware.vcops.platform.api.model.policy.UnderusedSettings;
import com.vmware.vcops.platform.api.model.policy.UsableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.WasteResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WasteSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationChangeSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsolidationSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsumerSelectionSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationMinimumHeadroomSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationRebalanceSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadSettings;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the two per-kind caches below are shared by all callers that load
 * this class; apart from those caches the methods keep no state.
 */
public class PolicyUtils {
    private static final Logger log = Logger.getLogger(PolicyUtils.class);

    /**
     * Cache of getPolicyResourceContainerKeyList results, keyed by object type; each value maps a
     * qualified container key to that container's model type. It is read and written only while
     * holding resourceContainerKeyListMapLock, because HashMap has no synchronization of its own.
     */
    private static Map<ResourceKindKey, Map<String, CapacityModelType>> resourceContainerKeyListMap =
            new HashMap<ResourceKindKey, Map<String, CapacityModelType>>();
    /**
     * Monitor for resourceContainerKeyListMap; a private object rather than the class itself, so
     * only the key-list accessor contends on it.
     */
    private static Object resourceContainerKeyListMapLock = new Object();

    /**
     * Second per-kind cache, keyed by the raw, unqualified resource container key as written in
     * the capacity definition, because setting keys are split and looked up by their raw first
     * segment.
     */
    private static Map<ResourceKindKey, Map<String, ModelSubResourceContainerKeyModel>> resourceContainerSubResourceContainerMap =
            new HashMap<ResourceKindKey, Map<String, ModelSubResourceContainerKeyModel>>();
    /**
     * Guards resourceContainerSubResourceContainerMap; separate from the key-list lock, so
     * different threads can fill the two caches at the same time.
     */
    private static Object resourceContainerSubResourceContainerMapLock = new Object();



    /*
     * Setting keys have the form "rc key|sub-rc key|model" and are applied in four phases,
     * so that more specific settings override less specific ones:
     *   - Phase 1: rc key only; applied to the resource container and all its sub-resource containers
     *   - Phase 2: rc key and model; applied to the resource container and sub-resource containers
     *       with that model ("default" also matches an empty model)
     *   - Phase 3: rc key and sub-rc key; applied to that sub-resource container
     *   - Phase 4: rc key, sub-rc key and model; applied to that sub-resource container
     */
    public static <T> void popolateResourceContainerSettingMap(Map<String, T> settingMap,
                                                               ResourceKindKey resourceKind,
                                                               AnalyticsMain analytics,
                                                               T defaultValue) {

        // A null map is left as it is and no cache is filled. Otherwise the map is rewritten in
        // place: its raw 'rc|sub|model' keys are consumed and replaced by qualified keys.
        if (settingMap != null) {
            // Kept apart from settingMap because settingMap is iterated once per phase and must
            // stay unchanged until all four phases are done.
            Map<String, T> result = new HashMap<String, T>();

            // build policy rc/src setting map with default value
            buildPolicyResourceContainerSettingMapWithDefaultValue(resourceKind,
                                                                   analytics,
                                                                   result,
                                                                   defaultValue);

            // Each phase walks every entry but acts only on keys of its own shape, and result.put
            // overwrites, so a later phase replaces an earlier one for the same qualified key.
            // Example: rc cpu (no model) holds sub1 (model alloc) and sub2 (no model); settings
            // cpu|| = A, cpu||alloc = B, cpu|sub1| = C. Phase 1 gives cpu, sub1 and sub2 A, phase
            // 2 gives sub1 B, phase 3 gives sub1 C, ending with cpu A, sub1 C, sub2 A.
            for (int phase = 1; phase <= 4; ++phase) {
                // Within one phase, two entries that reach the same qualified key leave whichever
                // the map yields last, so the iteration order of settingMap decides, and for a
                // HashMap that order is unspecified.
                for (Map.Entry<String, T> resourceContainerSetting : settingMap.entrySet()) {
                    // The limit of 3 leaves any further '|' inside the model segment and keeps
                    // trailing empty segments, so 'cpu||' yields three elements: 'cpu', '' and ''.
                    // A key needs at least two separators, because isPhase reads keys[1] and
                    // keys[2].
                    String[] keys = resourceContainerSetting.getKey().split("\\|", 3);

                    // skip keys which does not belong to current phase
                    if (!isPhase(keys, phase)) {
                        // Keys with an empty rc segment fail every phase test, so they are dropped
                        // and never reach the result.
                        continue;
                    }

                    // Phase 1 shape. The rc-level key is written whether or not the object type
                    // defines that container; only the fan-out to sub-containers depends on the
                    // lookup below. Phases 3 and 4 both land in the next branch, which writes the
                    // sub-container key directly, without checking the model segment or whether
                    // that rc/sub pair exists in the definition.
                    if (keys[1].length() == 0 && keys[2].length() == 0) {
                        // resource container setting: set to resource container key with empty model and all its sub-resource containers

                        // get qualified rc key currently used in the policy result map
                        String qualifiedRCKey = GenericContainerUtils.getQualifiedResourceContainerKey(keys[0], null);
                        // save setting to result map
                        result.put(qualifiedRCKey, resourceContainerSetting.getValue());

                        // get resource container with sub-resource container map
                        Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap =
                                                            getResourceContainerSubResourceContainerMap(resourceKind, analytics);
                        if (resourceContainerSubResourceContainerMap != null) {
                            ModelSubResourceContainerKeyModel modelSubResourceContainerKeyModel =
                                                  resourceContainerSubResourceContainerMap.get(keys[0]);
                            // An rc key unknown to this object type has no entry here, so only the
                            // rc-level key written above is set.
                            if (modelSubResourceContainerKeyModel != null) {
                                // now we find the rc in the map, set setting to each sub-rc
                                Set<String[]> subResourceContainerKeyModelSet = modelSubResourceContainerKeyModel.subResourceContainerKeyModelSet;
                                // Each element is a [sub key, sub model] pair; only the key at
                                // index 0 is used, because phase 1 ignores models and reaches
                                // every sub-container of the rc.
                                for (String[] subResourceContainerKeyModel : subResourceContainerKeyModelSet) {
                                    // get qualified src key currently used in the policy result map
                                    qualifiedRCKey = GenericContainerUtils.getQualifiedResourceContainerKey(keys[0],
                                                                                                            subResourceContainerKeyModel[0]);
                                    // save setting to result map
                                    result.put(qualifiedRCKey, resourceContainerSetting.getValue());
                                }
                            }
                        }
                    } else if (keys[1].length() != 0) {
                        // resource container with sub-resource container setting: set to sub-resource container

                        // get qualified rc key currently used in the policy result map
                        String qualifiedRCKey = GenericContainerUtils.getQualifiedResourceContainerKey(keys[0], keys[1]);
                        // save setting to result map
                        result.put(qualifiedRCKey, resourceContainerSetting.getValue());
                    } else {
                        // resource container with empty sub-resource container setting
                        boolean isDefaultModel = false;
                        // if model is default, set the setting to all objects with empty model;
                        // For generic resource kind, we set it to empty model object.
                        if ("default".equals(keys[2])) {
                            // Only the exact string 'default' turns this on. It lets the setting
                            // also reach containers whose model is null, in addition to containers
                            // whose model string equals the segment.
                            isDefaultModel = true;
                        }

                        // get resource container with sub-resource container map
                        Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap =
                                                            getResourceContainerSubResourceContainerMap(resourceKind, analytics);
                        // From here on the key has the phase 2 shape: an rc key and a model, with
                        // no sub key.
                        if (resourceContainerSubResourceContainerMap != null) {
                            ModelSubResourceContainerKeyModel modelSubResourceContainerKeyModel =
                                                  resourceContainerSubResourceContainerMap.get(keys[0]);
                            // skip resource containers not defined for this object type
                            if (modelSubResourceContainerKeyModel == null) {
                                // Unlike phase 1, a model-qualified setting for an rc key unknown
                                // to this object type writes nothing at all.
                                continue;
                            }

                            // Matching is an exact, case-sensitive String.equals on the raw model
                            // from the capacity definition. Example: 'cpu||alloc' sets cpu only if
                            // cpu's model is 'alloc', while 'cpu||default' sets it if cpu's model
                            // is 'default' or null.
                            if (keys[2].equals(modelSubResourceContainerKeyModel.model) ||
                                    (isDefaultModel && modelSubResourceContainerKeyModel.model == null)) {
                                // set rc setting
                                // get qualified rc key currently used in the policy result map
                                String qualifiedRCKey = GenericContainerUtils.getQualifiedResourceContainerKey(keys[0], null);

                                // save setting to result map
                                result.put(qualifiedRCKey, resourceContainerSetting.getValue());
                            }

                            // set sub-rc setting
                            Set<String[]> subResourceContainerKeyModelSet = modelSubResourceContainerKeyModel.subResourceContainerKeyModelSet;
                            // The rc and its sub-containers are matched independently, so a model
                            // setting can reach sub-containers even when the parent's own model
                            // does not match.
                            if (subResourceContainerKeyModelSet != null) {
                                // Index 1 holds the sub-container's model, which is null when the
                                // definition gives none.
                                for (String[] subResourceContainerKeyModel : subResourceContainerKeyModelSet) {
                                    // search for match model, we need extra check for default model:
                                    // it may be mapped to non-empty model or empty model
                                    if (keys[2].equals(subResourceContainerKeyModel[1]) ||
                                            (isDefaultModel && subResourceContainerKeyModel[1] == null)) {

                                        // get qualified src key currently used in the policy result map
                                        String qualifiedRCKey = GenericContainerUtils.getQualifiedResourceContainerKey(keys[0],
                                                                                                                       subResourceContainerKeyModel[0]);
                                        // save setting to result map
                                        result.put(qualifiedRCKey, resourceContainerSetting.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // replace original map with result map
            settingMap.clear();
            // The map passed in is cleared and refilled rather than replaced, so a caller holding
            // the reference sees the expanded qualified keys; a raw setting key survives only if
            // some qualified key is spelled the same way.
            settingMap.putAll(result);
        }
    }



    /*
     * Get all generic policy resource container keys of the object type,
     * for resource containers and their sub-resource containers,
     * together with their capacity model type. The result is cached per object type.
     */
    public static Map<String, CapacityModelType> getPolicyResourceContainerKeyList(ResourceKindKey resourceKind,
                                                                                   AnalyticsMain analytics) {
        // The whole lookup-or-build runs under the lock, so concurrent first requests for one kind
        // build it once, but a build for one kind also holds up lookups for every other kind.
        // Nothing in this class removes entries, so the map computed on the first call for a kind
        // is returned on every later call, including an empty map cached when no definition
        // existed at that time.
        synchronized (resourceContainerKeyListMapLock) {
            Map<String, CapacityModelType> policyResourceContainerMap = resourceContainerKeyListMap.get(resourceKind);
            if (policyResourceContainerMap != null) {
                // The cached map itself is returned, not a copy, so a caller that changed it would
                // change what every later caller gets.
                return policyResourceContainerMap;
            }

            policyResourceContainerMap = new HashMap<String, CapacityModelType>();

            // A null definition or a null container list leaves the map empty, and that empty map
            // is still cached below.
            CapacityDefinition capacityDefinition = getCapacityDefinitionForObjectType(resourceKind, analytics);
            if (capacityDefinition != null) {
                List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
                if (resourceContainerList != null) {
                    for (ResourceContainer resourceContainer : resourceContainerList) {
                        String key = resourceContainer.getKey();

                        // add the resource container key into generic policy resource container keys
                        String policyResourceContainerKey = GenericContainerUtils.getQualifiedResourceContainerKey(key,
                                                                                                                  null);
                        // The rc-level key maps to the model type of the container itself;
                        // CapacityModelType.get converts the raw model string.
                        policyResourceContainerMap.put(policyResourceContainerKey,
                                                       CapacityModelType.get(resourceContainer.getModel()));

                        // iterate and add each sub resource container key into generic policy resource container keys
                        List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                        if (subResourceContainerList != null) {
                            for (ResourceContainer subResourceContainer : subResourceContainerList) {
                                String subKey = subResourceContainer.getKey();

                                // add the sub-resource container key into generic policy resource container keys
                                policyResourceContainerKey = GenericContainerUtils.getQualifiedResourceContainerKey(key,
                                                                                                                    subKey);
                                // Sub-container keys are qualified together with the parent key,
                                // so equal sub keys under different parents stay distinct; a
                                // repeated sub key within one parent overwrites the earlier entry.
                                policyResourceContainerMap.put(policyResourceContainerKey,
                                                               CapacityModelType.get(subResourceContainer.getModel()));
                            }
                        }
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("No resource container defined for object type:" + resourceKind);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No capacity definition for object type:" + resourceKind);
                }
            }

            // Dumping every key is guarded by isDebugEnabled, so the loop and the String.format
            // calls are skipped when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Generic policy resource container key for object type:" + resourceKind);
                for (Map.Entry<String, CapacityModelType> value : policyResourceContainerMap.entrySet()) {
                    log.debug(String.format("\tGeneric policy resource container key %s with model type %s", value.getKey(), value.getValue()));
                }
            }

            // Stored only after it is fully built and while the lock is still held, so no other
            // thread can get a half-filled map from the cache.
            resourceContainerKeyListMap.put(resourceKind, policyResourceContainerMap);

            return policyResourceContainerMap;
        }
    }

    /** Build a map with <Resource Container,isEnabled> as key,value pairs.
     */
    public static Map<String, Boolean> buildResourceContainerEnableMap(List<? extends BasePolicyResourceContainerSettings> resourceContainerSettingList){
        // Unlike popolateResourceContainerSettingMap, this works from a list of settings rather
        // than from the capacity definition and needs no object type. A null list gives an empty
        // map.
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        if (resourceContainerSettingList != null) {
            for (BasePolicyResourceContainerSettings resourceContainerSetting : resourceContainerSettingList) {
                // Add a new entry to the result map
                String rcKey = GenericContainerUtils.getQualifiedResourceContainerKey(resourceContainerSetting.getKey(),
                                                                                        null);
                // Keys are interned, so equal key strings across many calls share one instance;
                // the value is the container's own enabled flag.
                result.put(rcKey.intern(),
                                resourceContainerSetting.isEnabled());

                // Add a new entry to the result map foreach sub resource container
                if (resourceContainerSetting.getBaseSubResourceContainerList() != null) {
                    // Each sub-container's flag is stored under its key qualified with the parent
                    // key; a sub-container does not inherit the parent's flag.
                    for (BasePolicyResourceContainerSettings subResourceContainerSetting : resourceContainerSetting.getBaseSubResourceContainerList()) {
                        String srcKey = GenericContainerUtils.getQualifiedResourceContainerKey(resourceContainerSetting.getKey(),
                                                                                                subResourceContainerSetting.getKey());
                        result.put(srcKey.intern(),
                                        subResourceContainerSetting.isEnabled());
                    }
                }
            }
        }
        // If two settings produce the same qualified key, the one processed later decides the
        // stored flag.
        return result;
    }



    /*
     * Get the default value of the given policy element type for the specified object type.
     */
    public static Policy getPolicyElementDefaultValue(ResourceKindKey resourceKindKey,
                                                      PolicyElementType policyElementType,
                                                      AnalyticsMain analytics) {
        // The result holds one element for one object type. When the type has no default, the
        // element map stays empty but is still registered under the kind, so callers find a
        // settings entry either way. Exceptions from the inner call propagate here, unlike in
        // getPolicyElementDefaultValues.
        Map<PolicyElementType, PolicyElementBase> policyElementMap = new HashMap<PolicyElementType, PolicyElementBase>();

        CapacityDefinition capacityDefinition = getCapacityDefinitionForObjectType(resourceKindKey, analytics);

        PolicyElementBase policyElement = getPolicyElementDefaultValue(policyElementType, capacityDefinition);
        Policy policy = new Policy("");
        if (policyElement != null) {
            policyElementMap.put(policyElementType, policyElement);
        }
        policy.getSettings().put(resourceKindKey, policyElementMap);

        return policy;
    }

    /**
     * Batch form for several element types that looks up the capacity definition only once. The
     * inner map is registered in the policy before it is filled; the same map object is stored, so
     * puts made afterwards are visible through the policy.
     */
    public static Policy getPolicyElementDefaultValues(ResourceKindKey resourceKindKey,
                                                       Set<PolicyElementType> policyElementTypes,
                                                       AnalyticsMain analytics) {
        Policy policy = new Policy("");

        Map<PolicyElementType, PolicyElementBase> policyElementMap = new HashMap<PolicyElementType, PolicyElementBase>();
        policy.getSettings().put(resourceKindKey, policyElementMap);

        CapacityDefinition capacityDefinition = getCapacityDefinitionForObjectType(resourceKindKey, analytics);
        // policyElementTypes must not be null; a null set fails here with a NullPointerException.
        for (PolicyElementType policyElementType : policyElementTypes) {
            try {
                PolicyElementBase policyElement = getPolicyElementDefaultValue(policyElementType, capacityDefinition);
                if (policyElement != null) {
                    policyElementMap.put(policyElementType, policyElement);
                }
            } catch (Exception e) {
                // A failure for one element type is logged and does not stop the remaining types.
                log.error(e.getMessage(), e);

                // The key is kept with a null value, so callers can tell a type that failed (key
                // present, value null) from one with no default (key absent).
                policyElementMap.put(policyElementType, null);
            }
        }
        return policy;
    }



    /**
     * Returns a newly built settings object for each element type it knows, and null for any
     * other. Per-container lists come from capacityDefinition; when that is null the lists stay
     * empty, but the settings object is still returned.
     */
    public static PolicyElementBase getPolicyElementDefaultValue(PolicyElementType policyElementType,
                                                                 CapacityDefinition capacityDefinition) {
        switch (policyElementType) {
            case TIME:
                // The time settings do not depend on the capacity definition.
                return new TimeSettings(true, TimeSettings.DEFAULT_DAYS,
                                        8,
                                        18,
                                        30);

            case USABLE_CAPACITY:
                List<CapacityBufferResourceContainerSettings> capacityBufferResultList =
                        new ArrayList<CapacityBufferResourceContainerSettings>();

                List<OverCommitResourceContainerSettings> overCommitResultList =
                        new ArrayList<OverCommitResourceContainerSettings>();
                
                // The capacity buffer uses one disabled template for every container and
                // sub-container regardless of model, through the three-argument helper.
                CapacityBufferResourceContainerSettings capacityBufferDefaultValue = new CapacityBufferResourceContainerSettings();
                capacityBufferDefaultValue.setEnabled(false);
                
                // Over-commit is enabled only for containers whose model type is in
                // OVER_COMMIT_SETTING_CAPACITY_MODEL_TYPE_SET, DEFAULT or ALLOC, and disabled for
                // every other container.
                OverCommitResourceContainerSettings enabledOverCommitDefaultValue = new OverCommitResourceContainerSettings();
                enabledOverCommitDefaultValue.setEnabled(true);
                
                OverCommitResourceContainerSettings disabledOverCommitDefaultValue = new OverCommitResourceContainerSettings();
                disabledOverCommitDefaultValue.setEnabled(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(capacityBufferResultList,
                                                                        capacityBufferDefaultValue,
                                                                        capacityDefinition);

                buildPolicyResourceContainerSettingListWithDefaultValue(overCommitResultList,
                                                                        OVER_COMMIT_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        enabledOverCommitDefaultValue,
                                                                        disabledOverCommitDefaultValue,
                                                                        capacityDefinition);
                return new UsableCapacitySettings(true,
                                                  UsableCapacitySettings.DEFAULT_CAPACITY_CALCULATION_RULE,
                                                  capacityBufferResultList,
                                                  overCommitResultList);

            case WORKLOAD:
                List<WorkloadResourceContainerSettings> workloadResultList =
                        new ArrayList<WorkloadResourceContainerSettings>();

                // Workload settings start enabled only for DEFAULT-model containers and disabled
                // for the rest.
                WorkloadResourceContainerSettings enabledWorkloadDefaultValue = new WorkloadResourceContainerSettings();
                enabledWorkloadDefaultValue.setEnabled(true);

                WorkloadResourceContainerSettings disabledWorkloadDefaultValue = new WorkloadResourceContainerSettings();
                disabledWorkloadDefaultValue.setEnabled(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(workloadResultList,
                                                                        WORKLOAD_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        enabledWorkloadDefaultValue,
                                                                        disabledWorkloadDefaultValue,
                                                                        capacityDefinition);

                return new WorkloadSettings(workloadResultList);

            case CAPACITY_TIME_REMAINING:
                List<CapacityTimeRemainingResourceContainerSettings> capacityTimeRemainingResultList =
                        new ArrayList<CapacityTimeRemainingResourceContainerSettings>();

                // Capacity time remaining is enabled for DEFAULT and ALLOC model containers and
                // disabled for any other model.
                CapacityTimeRemainingResourceContainerSettings enabledCapacityTimeRemainingDefaultValue = new CapacityTimeRemainingResourceContainerSettings();
                enabledCapacityTimeRemainingDefaultValue.setEnabled(true);

                CapacityTimeRemainingResourceContainerSettings disabledCapacityTimeRemainingDefaultValue = new CapacityTimeRemainingResourceContainerSettings();
                disabledCapacityTimeRemainingDefaultValue.setEnabled(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(capacityTimeRemainingResultList,
                                                                        CAPACITY_TIME_REMAINING_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        enabledCapacityTimeRemainingDefaultValue,
                                                                        disabledCapacityTimeRemainingDefaultValue,
                                                                        capacityDefinition);

                return new CapacityTimeRemainingSettings(CapacityTimeRemainingSettings.DEFAULT_CAPACITY_DETERMINATION,
                                                         30.0,
                                                         true,
                                                         true,
                                                         capacityTimeRemainingResultList);
            case STRESSED:
                List<StressedResourceContainerSettings> stressedResultList =
                        new ArrayList<StressedResourceContainerSettings>();

                // For stressed settings the enabled and slaEntireRange flags move together: both
                // true for DEFAULT-model containers, both false for all others.
                StressedResourceContainerSettings enabledStressedDefaultValue = new StressedResourceContainerSettings();
                enabledStressedDefaultValue.setEnabled(true);
                enabledStressedDefaultValue.setSlaEntireRange(true);

                StressedResourceContainerSettings disabledStressedDefaultValue = new StressedResourceContainerSettings();
                disabledStressedDefaultValue.setEnabled(false);
                disabledStressedDefaultValue.setSlaEntireRange(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(stressedResultList,
                                                                        STRESSED_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        enabledStressedDefaultValue,
                                                                        disabledStressedDefaultValue,
                                                                        capacityDefinition);

                return new StressedSettings(StressedSettings.DEFAULT_LOGIC_OPERATOR,
                                            stressedResultList);

            case RECLAIMABLE_CAPACITY:
                List<IdleResourceContainerSettings> idleResultList =
                        new ArrayList<IdleResourceContainerSettings>();

                IdleResourceContainerSettings enabledIdleDefaultValue = new IdleResourceContainerSettings();
                enabledIdleDefaultValue.setEnabled(true);

                IdleResourceContainerSettings disableIdleDefaultValue = new IdleResourceContainerSettings();
                disableIdleDefaultValue.setEnabled(false);

                // The disabled template is passed in the model position here, so containers whose
                // model type is ALLOC get idle disabled and every other container gets it enabled.
                // The unused and waste lists below pass their templates in the same reversed
                // order.
                buildPolicyResourceContainerSettingListWithDefaultValue(idleResultList,
                                                                        IDLE_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        disableIdleDefaultValue,
                                                                        enabledIdleDefaultValue,
                                                                        capacityDefinition);

                IdleSettings idleSettings = new IdleSettings(null,
                                                             IdleSettings.DEFAULT_LOGIC_OPERATOR,
                                                             idleResultList);
                
                // The powered-off and underused parts take no per-container list, so they do not
                // depend on the capacity definition.
                PoweredOffSettings poweredOffSettings = new PoweredOffSettings();
                
                UnderusedSettings underusedSettings = new UnderusedSettings(null,
                                                                            1.0,
                                                                            UnderusedSettings.DEFAULT_LOGIC_OPERATOR);
                
                List<UnUsedResourceContainerSettings> unUsedResultList =
                        new ArrayList<UnUsedResourceContainerSettings>();

                UnUsedResourceContainerSettings enabledUnUsedDefaultValue = new UnUsedResourceContainerSettings();
                enabledUnUsedDefaultValue.setEnabled(true);

                UnUsedResourceContainerSettings disabledUnUsedDefaultValue = new UnUsedResourceContainerSettings();
                disabledUnUsedDefaultValue.setEnabled(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(unUsedResultList,
                                                                        UN_USED_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        disabledUnUsedDefaultValue,
                                                                        enabledUnUsedDefaultValue,
                                                                        capacityDefinition);

                UnUsedSettings unUsedSettings = new UnUsedSettings(unUsedResultList);
                List<WasteResourceContainerSettings> wasteResultList =
                        new ArrayList<WasteResourceContainerSettings>();

                WasteResourceContainerSettings enabledWasteDefaultValue = new WasteResourceContainerSettings();
                enabledWasteDefaultValue.setEnabled(true);

                WasteResourceContainerSettings disabledWasteDefaultValue = new WasteResourceContainerSettings();
                disabledWasteDefaultValue.setEnabled(false);

                buildPolicyResourceContainerSettingListWithDefaultValue(wasteResultList,
                                                                        WASTE_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        disabledWasteDefaultValue,
                                                                        enabledWasteDefaultValue,
                                                                        capacityDefinition);

                WasteSettings wasteSettings = new WasteSettings(wasteResultList);
                
                // All five reclaimable parts are built on every call, even when there is no
                // capacity definition.
                return new ReclaimableCapacitySettings(idleSettings,
                                                       poweredOffSettings,
                                                       underusedSettings,
                                                       unUsedSettings,
                                                       wasteSettings);
            case DENSITY:
                List<DensityResourceContainerSettings> densityResultList =
                        new ArrayList<DensityResourceContainerSettings>();

                DensityResourceContainerSettings enabledDensityDefaultValue = new DensityResourceContainerSettings();
                enabledDensityDefaultValue.setEnabled(true);

                DensityResourceContainerSettings disabledDensityDefaultValue = new DensityResourceContainerSettings();
                disabledDensityDefaultValue.setEnabled(false);

                // Density is enabled only for DEFAULT-model containers.
                buildPolicyResourceContainerSettingListWithDefaultValue(densityResultList,
                                                                        DENSITY_SETTING_CAPACITY_MODEL_TYPE_SET,
                                                                        enabledDensityDefaultValue,
                                                                        disabledDensityDefaultValue,
                                                                        capacityDefinition);

                return new DensitySettings(densityResultList);

            case WORKLOAD_CONSOLIDATION:
                // The workload automation cases return fixed settings and ignore
                // capacityDefinition.
                return new WorkloadAutomationConsolidationSettings(WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings.DO_NOT_CONSOLIDATE);
                
            case WORKLOAD_REBALACNCE:
                return new WorkloadAutomationRebalanceSettings(WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings.CONTENTION_FREE);
                
            case WORKLOAD_SECONDARY_PROVIDER:
            	return new WorkloadAutomationChangeSecondaryProviderSettings(true);
            	
        	case WORKLOAD_SECONDARY_PROVIDER_SELECTION:
        		return new WorkloadAutomationSecondaryProviderSettings(true, false, null);
        		
            case WORKLOAD_CONSUMER_SELECTION:
            	return new WorkloadAutomationConsumerSelectionSettings(WorkloadAutomationConsumerSelectionSettings.ConsumerSelectionSettings.LARGEST_FIRST);
            
            case WORKLOAD_MINIMUM_HEADROOM:
            	return new WorkloadAutomationMinimumHeadroomSettings();
                
            // Any other element type has no default and yields null, which
            // getPolicyElementDefaultValues leaves out of its map.
            default:
                if (log.isDebugEnabled()) {
                    log.debug("Policy element type:" + policyElementType + " does not have default value");
                }
                return null;
        }
    }

    /**
     * Adds one settings object per top-level container, each holding one child per sub-container.
     * A container whose model type is in capacityModelTypeSet gets modelDefaultValue, any other
     * gets nonModelDefaultValue. T must be a BasePolicyResourceContainerSettings subtype, or the
     * casts below throw ClassCastException. Example: with set {DEFAULT}, rc mem of model DEFAULT
     * holding a sub of model ALLOC, mem is built from the model template and its sub from the
     * other one.
     */
    private static <T> void buildPolicyResourceContainerSettingListWithDefaultValue(List<T> resourceContainerSettingList,
                                                                                    Set<CapacityModelType> capacityModelTypeSet,
                                                                                    T modelDefaultValue,
                                                                                    T nonModelDefaultValue,
                                                                                    CapacityDefinition capacityDefinition) {
        // Without a definition the list is left unchanged; it is not cleared.
        if (capacityDefinition == null) {
            return;
        }

        List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
        if (resourceContainerList != null) {
            for (ResourceContainer resourceContainer : resourceContainerList) {
                String key = resourceContainer.getKey();
                // If get yields null for a missing or unknown model, equals fails against every
                // set member, so such a container takes the non-model template.
                CapacityModelType model = CapacityModelType.get(resourceContainer.getModel());

                //Add resource container into the setting list
                boolean isMatchModel = false;
                for (CapacityModelType capacityModelType : capacityModelTypeSet) {
                    if (capacityModelType.equals(model)) {
                        isMatchModel = true;
                        break;
                    }
                }

                T resourceContainerSettings = null;
                if (isMatchModel) {
                    // Each container takes its own CopyUtil.deepCopy result before setKey; calling
                    // setKey on the template object directly would leave every list entry sharing
                    // the key written last.
                    resourceContainerSettings = (T) CopyUtil.deepCopy(modelDefaultValue);
                } else {
                    resourceContainerSettings = (T) CopyUtil.deepCopy(nonModelDefaultValue);
                }
                ((BasePolicyResourceContainerSettings) resourceContainerSettings).setKey(key);

                //Put sub resource container into the corresponding container as sub settings
                List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                if (subResourceContainerList != null) {
                    for (ResourceContainer subResourceContainer : subResourceContainerList) {
                        String subKey = subResourceContainer.getKey();

                        //Add sub resource container into the corresponding resource setting
                        CapacityModelType subModel = CapacityModelType.get(subResourceContainer.getModel());
                        // Reset for each sub-container, whose template is chosen from its own
                        // model, not from the parent's.
                        isMatchModel = false;
                        for (CapacityModelType capacityModelType : capacityModelTypeSet) {
                            if (capacityModelType.equals(subModel)) {
                                isMatchModel = true;
                                break;
                            }
                        }

                        T subResourceContainerSettings = null;
                        if (isMatchModel) {
                            subResourceContainerSettings = (T) CopyUtil.deepCopy(modelDefaultValue);
                        } else {
                            subResourceContainerSettings = (T) CopyUtil.deepCopy(nonModelDefaultValue);
                        }
                        ((BasePolicyResourceContainerSettings) subResourceContainerSettings).setKey(subKey);
                        ((BasePolicyResourceContainerSettings) resourceContainerSettings).addBaseSubResourceContainer(
                        								(BasePolicyResourceContainerSettings) subResourceContainerSettings);
                    }
                }

                // The parent is added only after all its children are attached.
                resourceContainerSettingList.add(resourceContainerSettings);
            }
        }
    }

    /**
     * Same walk without model matching: every container and every sub-container gets a copy of the
     * single template, with its own key set on it.
     */
    private static <T> void buildPolicyResourceContainerSettingListWithDefaultValue(List<T> resourceContainerSettingList,
                                                                                    T defaultValue,
                                                                                    CapacityDefinition capacityDefinition) {
        if (capacityDefinition == null) {
            return;
        }

        List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
        if (resourceContainerList != null) {
            for (ResourceContainer resourceContainer : resourceContainerList) {
                String key = resourceContainer.getKey();

                //Add resource container into the setting list
                T resourceContainerSettings = (T) CopyUtil.deepCopy(defaultValue);
                ((BasePolicyResourceContainerSettings) resourceContainerSettings).setKey(key);

                //Put sub resource container  into the corresponding container as sub settings
                List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                if (subResourceContainerList != null) {
                    for (ResourceContainer subResourceContainer : subResourceContainerList) {
                        String subKey = subResourceContainer.getKey();

                        //Add sub resource container into the corresponding resource setting
                        T subResourceContainerSettings = (T) CopyUtil.deepCopy(defaultValue);
                        ((BasePolicyResourceContainerSettings) subResourceContainerSettings).setKey(subKey);
                        ((BasePolicyResourceContainerSettings) resourceContainerSettings).addBaseSubResourceContainer(
                        								(BasePolicyResourceContainerSettings) subResourceContainerSettings);
                    }
                }
                resourceContainerSettingList.add(resourceContainerSettings);
            }
        }
    }

    /*
     * Load generic policy resource container keys (resource containers and
     * sub-resource containers) into the result map with the default value.
     */
    private static <T> void buildPolicyResourceContainerSettingMapWithDefaultValue(ResourceKindKey resourceKind,
                                                                                   AnalyticsMain analytics,
                                                                                   Map<String, T> resourceContainerSettingMap,
                                                                                   T defaultValue) {
        // The cached key list supplies every qualified rc and sub-rc key of the kind. Each key
        // gets the same defaultValue instance, not a copy, and the phases later overwrite only the
        // entries that some setting reaches.
        Map<String, CapacityModelType> policyResourceContainerKeyList =
                               PolicyUtils.getPolicyResourceContainerKeyList(resourceKind, analytics);
                    for (String policyResourceContainerKey : policyResourceContainerKeyList.keySet()) {
                        resourceContainerSettingMap.put(policyResourceContainerKey, defaultValue);
                    }
    }                                                                      

    /**
     * Callers here check the returned definition for null, which stands for a kind with no
     * capacity definition.
     */
    private static CapacityDefinition getCapacityDefinitionForObjectType(ResourceKindKey resourceKind,
                                                                         AnalyticsMain analytics) {
        return analytics.getCapacityDefinitionData().getCapacityDefinition(resourceKind);
    }

    /**
     * Same lock-then-build caching as getPolicyResourceContainerKeyList, but keyed by raw
     * container keys and keeping model strings unconverted, because
     * popolateResourceContainerSettingMap compares them with the model segment of setting keys. It
     * never returns null: a missing definition caches an empty map.
     */
    private static Map<String, ModelSubResourceContainerKeyModel> getResourceContainerSubResourceContainerMap(ResourceKindKey resourceKind,
                                                                                                              AnalyticsMain analytics) {
        synchronized (resourceContainerSubResourceContainerMapLock) {
            Map<String, ModelSubResourceContainerKeyModel> result = resourceContainerSubResourceContainerMap.get(resourceKind);
            if (result != null) {
                return result;
            }

            result = new HashMap<String, ModelSubResourceContainerKeyModel>();

            // Reads the definition through the same call chain as
            // getCapacityDefinitionForObjectType, so both caches see the same definition.
            CapacityDefinition capacityDefinition = analytics.getCapacityDefinitionData().getCapacityDefinition(resourceKind);
            if (capacityDefinition != null) {
                List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
                if (resourceContainerList != null) {
                    for (ResourceContainer resourceContainer : resourceContainerList) {
                        String key = resourceContainer.getKey();
                        String model = resourceContainer.getModel();
                        // A new set per container, never null, so readers can iterate it without a
                        // null check. Arrays compare by identity, so the set never merges two
                        // pairs with equal contents.
                        Set<String[]> subResourceContainerKeyModel = new HashSet<String[]>();

                        List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                        if (subResourceContainerList != null) {
                            for (ResourceContainer subResourceContainer : subResourceContainerList) {
                                String[] keyModel = new String[2];
                                keyModel[0] = subResourceContainer.getKey();
                                keyModel[1] = subResourceContainer.getModel();
                                subResourceContainerKeyModel.add(keyModel);
                            }
                        }

                        // If two containers share a raw key, only the later one remains in the
                        // map.
                        result.put(key,
                                   new ModelSubResourceContainerKeyModel(model, subResourceContainerKeyModel));
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("No resource container defined for object type:" + resourceKind);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No resource container defined for object type:" + resourceKind);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Resource/sub-resource container map for object type:" + resourceKind);
                for (Map.Entry<String, ModelSubResourceContainerKeyModel> entry : result.entrySet()) {
                    StringBuffer msg = new StringBuffer("\tResource container key:").append(entry.getKey()).
                    append(" with model:").append(entry.getValue().model).
                    append(" contains sub resource container key-model: [");

                    for (String[] subResourceContainerKeyModel : entry.getValue().subResourceContainerKeyModelSet) {
                        msg.append(subResourceContainerKeyModel[0]).append("-").append(subResourceContainerKeyModel[1]).append(",");
                    }
                    msg.append("]");
                    log.debug(msg.toString());
                }
            }

            // Cached while the lock is still held, so readers never get a partly built map.
            resourceContainerSubResourceContainerMap.put(resourceKind, result);

            return result;
        }
    }

    /*
     * Phase is used for processing order:
     *
     * Phase 1 => rc key|empty|empty
     * Phase 2 => rc key|empty|non-empty
     * Phase 3 => rc key|non-empty|empty
     * Phase 4 => rc key|non-empty|non-empty
     */
    private static boolean isPhase(String[] keys, int phase) {
        // Every phase needs a non-empty rc segment; whether the other two segments are empty picks
        // one of the four phases, so each key with a non-empty rc segment matches exactly one
        // phase. Example: 'cpu|sub1|alloc' fails phases 1 to 3 and matches phase 4.
        switch (phase) {
            case 1:
                if (keys[0].length() != 0 && keys[1].length() == 0 && keys[2].length() == 0) {
                    return true;
                } else  {
                    return false;
                }

            case 2:
                if (keys[0].length() != 0 && keys[1].length() == 0 && keys[2].length() != 0) {
                    return true;
                } else  {
                    return false;
                }

            case 3:
                if (keys[0].length() != 0 && keys[1].length() != 0 && keys[2].length() == 0) {
                    return true;
                } else  {
                    return false;
                }

            case 4:
                if (keys[0].length() != 0 && keys[1].length() != 0 && keys[2].length() != 0) {
                    return true;
                } else  {
                    return false;
                }
        }

        // Reached only for a phase outside 1 to 4, which popolateResourceContainerSettingMap never
        // passes.
        throw new RuntimeException("Invalid phase for processing resource container keys:" + phase);
    }

    /**
     * Value kept per raw rc key in the sub-container cache: the container's own model string and
     * the key/model pairs of its sub-containers.
     */
    private static class ModelSubResourceContainerKeyModel {
        /**
         * Raw model string from the definition; null when the container has none, and that null is
         * what a 'default' setting matches.
         */
        String model;                                  // model key
        /**
         * Every array has length 2, key at index 0 and model at index 1; index 1 is null for
         * sub-containers without a model.
         */
        Set<String[]> subResourceContainerKeyModelSet; // <sub-resource container key, sub-resource container model>

        public ModelSubResourceContainerKeyModel(String rcModel,
        										 Set<String[]> subResourceContainerKeyModelSet) {
        	this.model = rcModel;
            this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
        }
    }

    /**
     * These sets pick the template each container gets. They are declared after the methods but
     * set during class initialization, before any outside call can reach
     * getPolicyElementDefaultValue; a static initializer placed above them that used them would
     * see null.
     */
    private static final Set<CapacityModelType> IDLE_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.ALLOC));
    private static final Set<CapacityModelType> UN_USED_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.ALLOC));
    private static final Set<CapacityModelType> WASTE_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.ALLOC));
    /**
     * Over-commit and capacity time remaining cover DEFAULT and ALLOC; workload, stressed and
     * density cover only DEFAULT; idle, unused and waste cover only ALLOC, and for those three the
     * ALLOC containers get the disabled template.
     */
    private static final Set<CapacityModelType> OVER_COMMIT_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.DEFAULT, CapacityModelType.ALLOC));
    private static final Set<CapacityModelType> WORKLOAD_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.DEFAULT));
    private static final Set<CapacityModelType> CAPACITY_TIME_REMAINING_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.DEFAULT, CapacityModelType.ALLOC));
    private static final Set<CapacityModelType> STRESSED_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.DEFAULT));
    private static final Set<CapacityModelType> DENSITY_SETTING_CAPACITY_MODEL_TYPE_SET =
        new HashSet<CapacityModelType>(Arrays.asList(CapacityModelType.DEFAULT));
}
