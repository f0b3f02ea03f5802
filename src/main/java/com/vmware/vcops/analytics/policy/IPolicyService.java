package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.PackageEntryCountType;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementDetail;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 
 * Interface to provide helper methods to deal with policies.
 *
 */
public interface IPolicyService {
    
    /**
     * Return the policy object associated with the policyId.
     * Returned policy object must not be modified by the caller.
     * 
     * @param policyId
     * @return null if the passed policyId is null or does not exist any more. Otherwise the policy object referred to by the policyId.
     */
    Policy getPolicyById(UUID policyId);
    
    /**
     * Checks if the given policy ID is a valid ID.
     * 
     * @param policyId
     * @return true if policyId exists.
     */
    boolean isValidPolicyId(UUID policyId);

    /**
     * Returns the policy and its parent policies for the requested policy elements of the specific resource kind
     * policy.{@link Policy#getSettings()} Map<{@link ResourceKindKey}, {@link Map}<{@link PolicyElementType},
     * {@link com.vmware.vcops.platform.api.model.policy.PolicyElementBase}>> <br>
     * <br>
     * key :c_vms value: { alert_severity : D property: vmEventCount-d }
     * <p>
     * Serve the most accurate resolved policy elements. If the cache contains all the requested policy elements, the
     * cached instances will be returned. Otherwise, the requested policy elements will be served per requests using the
     * helper cache.
     * <p>
     * <b>Important:</b> <br>
     *  - The resolved policy elements are inherited properties based on the policy hierarchy. <br>
     *  - The actual policy setting is not resolved if requested.
     * 
     * @param policyId
     *            the policy id
     * @param resourceKindKey
     *            the {@link ResourceKindKey} identifying the resource kind of the policy (non-package policies only)
     * @param policyElementTypes
     *            must not be null
     * @return MapFirst level: key - resourceKindKey, Second level: key - the policy element type, value - policy
     *         setting of the type; <b>null</b> if the policyElementTypes is null or policyId is not valid.
     * @throws IllegalArgumentException
     *             if the policyElementTypes is null
     * @see Policy#getSettings()
     * @see PolicyElementType#POLICY_SETTING
     */
    Policy getPolicyElements(UUID policyId, ResourceKindKey resourceKindKey, Set<PolicyElementType> policyElementTypes);

    /**
     * Returns the policy and its parent policies for the requested policy elements of the specific resource kind
     * policy.{@link Policy#getSettings()} Map<{@link ResourceKindKey}, {@link Map}<{@link PolicyElementType},
     * {@link PolicyElementBase}>> <br>
     * <br>
     * key :c_vms value: { alert_severity : D property: vmEventCount-d }
     * <p>
     * Serve the most accurate resolved policy elements. The cached instances will be bypassed and never returned.
     * <p>
     * <b>Important:</b> <br>
     *  - The resolved policy elements are inherited properties based on the policy hierarchy. <br>
     *  - The actual policy setting is not resolved if requested.
     * 
     * @param policyId
     *            the policy id
     * @param resourceKindKey
     *            the {@link ResourceKindKey} identifying the resource kind of the policy (non-package policies only)
     * @param policyElementTypes
     *            must not be null
     * @return a cloned, {@link PolicyElementBase} with its parent attributes resolved if applicable; <b>null</b> if the
     *         policyElementTypes is null or policyId is not valid.
     * @throws IllegalArgumentException
     *             if one of policyId, resourceKindKey, or policyElementTypes is null. Or policyId does not exist.
     * @see Policy#getSettings()
     * @see PolicyElementType#POLICY_SETTING
     */
    Policy getPolicyElementsNoLock(UUID policyId,
            ResourceKindKey resourceKindKey,
            Set<PolicyElementType> policyElementTypes);
    
    /**
     * Same lookup as the three-argument overload, plus isHelperPolicyDuplicated. That flag has the
     * meaning documented on getPolicyPackageEntryCountInfo: whether a helper policy that already
     * exists is reused, or cloned again on each request.
     */
    Policy getPolicyElementsNoLock(UUID policyId,
            ResourceKindKey resourceKindKey,
            Set<PolicyElementType> policyElementTypes,
            boolean isHelperPolicyDuplicated);

    /**
     * Returns policy enabled state for requested resource kind keys and policy element types.
     * 
     * @param policyId
     * @param resourceKindKeys
     * @param policyElementTypes
     * @return key - resourceKindKey, value - the enabled policy element types
     */
    Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementsWithEnabledContainers(
        UUID policyId,
        Set<ResourceKindKey> resourceKindKeys,
        Set<PolicyElementType> policyElementTypes);

    /**
     * Returns the policy and its parent policies for the requested policy elements of the specific resource kind
     * policy.{@link Policy#getSettings()} Map<{@link ResourceKindKey}, {@link Map}<{@link PolicyElementType},
     * {@link PolicyElementBase}>> <br>
     * <br>
     * key :c_vms value: { alert_severity : D property: vmEventCount-d }
     * <p>
     * Reuse the provided <code>policySettings</code> for the redundant resolving. All the settings which requested and
     * cached is to be copied from <code>policySettings</code> to the returned {@link Policy#getSettings()}.
     * <p>
     * <b>Important:</b> <br>
     *  - The resolved policy elements are inherited properties based on the policy hierarchy. <br>
     *  - The actual policy setting is not resolved if requested.
     * 
     * @param policyId
     *            the policy id
     * @param resourceKindKey
     *            the {@link ResourceKindKey} identifying the resource kind of the policy (non-package policies only)
     * @param policyElementTypes
     *            must not be null
     * @return MapFirst level: key - resourceKindKey, Second level: key - the policy element type, value - policy
     *         setting of the type; <b>null</b> if the policyElementTypes is null or policyId is not valid.
     * @throws IllegalArgumentException
     *             if the policyElementTypes is null
     * @see Policy#getSettings()
     * @see PolicyElementType#POLICY_SETTING
     */
    Policy getPolicyElements(UUID policyId,ResourceKindKey resourceKindKeyPrior,
            Set<PolicyElementType> policyElementTypes,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings);

    /**
     * Returns the policy with selected policy elements
     * resolved for all its {@link ResourceKindKey resource kind keys}: critical metrics, policy setting, etc.
     * <p>
     * All the settings of the requested types cached inside {@link Policy#getSettings()} of the returned {@link Policy}.
     * If there is any map entry of non-package type being null in {@link Policy#getSettings()} after calling this
     * method, that means the requested policy element type or policyId is not valid.
     * 
     * <p>
     * <b>Important:</b> <br>
     *  - The resolved policy elements are inherited properties based on the policy hierarchy. <br>
     *  - The actual policy setting is not resolved if requested.
     * 
     * @param policyId
     * @param policyElementTypes
     *            must not be null
     * @return if there is any null-valued map entry being null in {@link Policy#getSettings()} after calling this
     *         method, that means the requested policy element type or policyId is not valid.
     * @throws IllegalArgumentException
     *             if the policyElementTypes is null
     * @see Policy#getSettings()
     * @see PolicyElementType#POLICY_SETTING
     */
    Policy getPolicyElements(UUID policyId, Set<PolicyElementType> policyElementTypes);

    /**
     * Returns the policy and its parent policies for the requested policy elements of package policy setting type
     * {@code policyElementTypes} in {@link Policy#getSettings()}<br>
     * <p>
     * Serve the most accurate resolved policy elements. If the cache contains all the requested policy elements, the
     * cached instances will be returned. Otherwise, the requested package policy elements will be served per requests
     * using the helper cache.
     * <p>
     * <b>Important:</b> The resolved policy elements are inherited properties based
     * on the policy hierarchy.
     * 
     * @param policyId
     *            the policy id
     * @param policyElementTypes
     *            must not be null
     * @return first level: key - resourceKindKey, second level: key - the policy element type, value - policy setting of
     *         the type; <b>null</b> if the policyElementTypes is null or policyId is not valid.
     * @throws IllegalArgumentException
     *             if the policyElementTypes is null
     * @see PolicyElementType#POLICY_SETTING
     * @see Policy#getSettings()
     */
    Policy getPackagePolicyElements(UUID policyId,
            Map<PolicyElementType, Set<ResourceKindKey>> policyElementTypes);

    /**
     * Get the ID of the system default policy.
     * 
     * @return the id of the system default policy.
     */
    UUID getDefaultPolicyId();

    /**
     * Returns the ID of the newest base policy. The base policy is the policy
     * which has without parent policy id.
     * Multiple base policies may exist, but we only track of the latest one.
     * 
     * @return ID of a policy without parent policy ID.
     */
    UUID getBasePolicyId();

    /**
     * Returns a collection of existing policy IDs.
     * 
     * @return a collection of existing policy IDs.
     */
    Collection<UUID> getAllPolicyIds();

    /**
     * Returns a map of effective group policy. The map key is the associated policy ID and
     * the corresponding value is the group policy.
     * 
     * @return a map of effective group policy.
     */
    Map<UUID, GroupPolicyInfo> getEffectiveGroupPolicy();

    /**
     * Register a listener on the policy cache update.
     * 
     * @param listener
     */
    void registerPolicyCacheUpdateListener(IPolicyCacheUpdateListener listener);

    /**
     * Unregister the previously registered listener
     * 
     * @param listener
     */
    void removePolicyCacheUpdateListener(IPolicyCacheUpdateListener listener);

    /**
     * Get the default symptom threshold information, including the base and the active threshold. For non-threshold
     * symptom, null will be returned instead.
     * 
     * @param policyId
     * @param resourceKindKey
     * @param symptomDefId
     * @return
     */
    SymptomThreshold getSymptomDefaultThreshold(UUID policyId, ResourceKindKey resourceKindKey, String symptomDefId);

    /**
     * Get policy package count information. These information includes:
     * <ol>
     * <li>For policy packages, in which resource kinds are disabled by policies, should be counted as 0.</li>
     * <li>Warning symptom definitions should be have the attached symptom definitions counted as well.</li>
     * <li>Total package count = Total disabled package count + total enabled package count.
     * <li><b>Important:</b> The package elements of one package type can be valid for several resource kinds, so the
     * total number of resource kinds with this package type should be calculated by adding the number of resource kinds
     * disabling this package type to the number of resource kinds enabling this package type. By this way, the resource
     * kinds that do not support this package type are ignored.
     * </ol>
     * The best practice to use this method:
     * <pre>
     * // init
     * policyId = 'adapter_default'
     * time = 123123123123L
     * policySettings = policyService.getPolicyElements(...)
     * isHelperPolicyReused = true
     * 
     * // get badge info result
     * policyPackageEntryCountResult = policyService.getPolicyPackageEntryCountInfo(policyId, time, policySettings, isHelperPolicyDuplicated);
     * 
     * // post handling
     * if (policySettings != null) {
     *   policySettings.clear();
     * }
     * </pre>
     * 
     * @param policyId the policy to be calculated
     * @param time the current time for searching the latest effective base version of policy.
     * @param policySettings the existing policy settings with any or no policy package element types populated.
     *            This map will NOT be cleared, but will be retrieved and populated with the missing package
     *            element types.<br>
     *            Make sure the policy settings do not cache any non-package elements, or data inconsistency will occur.
     * @param isHelperPolicyDuplicated <br>
     *            <b>True:</b> the helper policy will be cloned when it is applied to the build. So the policy settings
     *            can be retrieved directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}.
     *            The helper policy will NOT be cloned if it is already existing. So the policy settings can be retrieved
     *            directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}. <br>
     *            <br>
     *            <b>False:</b> the helper policy will be cloned when it is applied to the build. So the policy settings
     *            can be retrieved directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}. The helper
     *            policy will CLONE AGAIN if it is requested <b> per time and then it is already existing.</b> So the
     *            policy settings should be retrieved directly using {@code PolicyCacheManager.getPolicyElements(...)}
     *            <br>
     * @return map of package type count information. The key of the map is the
     *         {@link PolicyElementType}. The value of the map is package count information
     *         {@link PackageEntryCountType} and {@link Integer}
     * @see com.vmware.vcc.engine.common.alert.AlertMetadataUtil#augmentSymptomDefsWithAttachedSymptomDefs(Map)
     * @see com.vmware.vcops.platform.api.model.policy.PolicyElementType#PACKAGE_TYPES
     */
    Map<PolicyElementType, Map<PackageEntryCountType, Integer>> getPolicyPackageEntryCountInfo(UUID policyId,
            long time,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings,
            boolean isHelperPolicyDuplicated);

    /**
     * Lists, per resource kind, the element types the policy itself holds.
     */
    Map<ResourceKindKey, Set<PolicyElementType>> getPolicyElementTypeInfo(UUID policyId, long version,
            Set<ResourceKindKey> resourceKindKeys,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> unCommittedLocalChange, boolean isCreate);
    
    /**
     * Get the policy elements information for the all base resource kinds, indicating which policy elements are enabled
     * or disabled.
     * 
     * The rules of getting disabled policy elements are as below:
     * <ul>
     * <li>Package policy elements of the base resource kinds (disabled by the entire resource kind basewise or partial
     * package policy setting elements).</li>
     * <li>Warning symptom definitions should be have the attached symptom definitions counted as well.</li>
     * </ul>
     * 
     * The best practice to use this method:
     * 
     * <pre>
     * // init
     * policyId = 'adapter_default'
     * policySettings = policyService.getPolicyElements(...)
     * isHelperPolicyReused = true
     * 
     * // get badge info result
     * policyElementCountResult = policyService.getPolicyElementCountInfo(policyId, policySettings, isHelperPolicyDuplicated);
     * 
     * // post handling
     * if (policySettings != null) {
     *   policySettings.clear();
     * }
     * </pre>
     * 
     * @param policyId the policy to be calculated
     * @param policySettings the existing policy settings with any or no policy package element types populated.
     *            This map will NOT be cleared, but will be retrieved and populated with the missing package
     *            element types. <br>
     *            Make sure the policy settings do not cache any non-package elements, or data inconsistency will occur.
     * @param isHelperPolicyDuplicated <br>
     *            <b>True:</b> the helper policy will be cloned when it is applied to the build. So the policy settings
     *            can be retrieved directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}.
     *            The helper policy will NOT be cloned if it is already existing. So the policy settings can be retrieved
     *            directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}. <br>
     *            <br>
     *            <b>False:</b> the helper policy will be cloned when it is applied to the build. So the policy settings
     *            can be retrieved directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}. The helper
     *            policy will CLONE AGAIN if it is requested <b> per time and then it is already existing.</b> So the
     *            policy settings should be retrieved directly using {@code PolicyCacheManager.getPolicyElements(...)}
     *            <br>
     * @return map of package type count information. The key of the map is the
     *         {@link PolicyElementType}. The value of the map is package count information
     *         {@link PackageEntryCountType} and {@link Integer}
     * @see com.vmware.vcc.engine.common.alert.AlertMetadataUtil#augmentSymptomDefsWithAttachedSymptomDefs(Map)
     * @see com.vmware.vcops.platform.api.model.policy.PolicyElementType#BASE_ELEMENT_TYPES
     */
    Map<ResourceKindKey, Integer> getPolicyElementCountInfo(UUID policyId, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings, boolean isHelperPolicyDuplicated);

    /**
     * Get unconfigurable policy elements. Two modes are supported: RECURSIVE and DIRECTLY_REFERREING.
     * <ul>
     * <li>DIRECTLY_REFERREING: return unconfigurable elements, including:
     * <ol>
     * <li>disabled base resource kinds.</li>
     * <li>package types not supported by this resource kind.</li>
     * </ol>
     * </li>
     * <li>RECURSIVE: additional to DIRECTLY_REFERREING, also return unconfigurable elements, including:
     * <ol>
     * <li>disabled metrics and super metrics.</li>
     * <li>disabled metric/attr packages; disabled attributes inside configurable packages.</li>
     * <li>distributed super metrics, which have dependences on disabled metrics and super metrics.</li>
     * <li>alerts and symptoms: disabled alerts; other symptoms depended by diabled alerts or symptoms.</li>
     * <li>alert automation action instance, alert instance, alert group / scope, symptom, symptom_threshold, symptom_info</li>
     * </ol>
     * </ul>
     * @param policyId
     * @param resourceKindKey
     * @return
     */
    Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, ResourceKindKey resourceKindKey);

    /**
     * <b>Note:</b> Do not use it directly for the package element type. Use {@link #getPolicyElementCountInfo(UUID, Map, boolean)}.
     *
     * Get the unconfigurable or enabled policy elements information.
     *
     * The rules of getting unconfigurable policy elements are:
     * <ol>
     * <li><b>Policy base level:</b> disabled resource kinds are unconfigurable; alertDefs are only configurable for the
     * default setting; other settings are always configurable.
     * <li><b>Package level:</b> only configuration is allowed for the resource kinds built in the package policy.
     * <ul zlevel="2">
     * <li>Base level disabled resource kinds(total resource kinds) are always unconfigurable.</li>
     * <li>State level: resource kinds disabling package type are unconfigurable.</li>
     * <li>Entry level: resource kinds are unconfigurables if the attribute inside package disabled by any of AttribuePackageBean#xmlFileName.
     * If an attributekey is disabled after disabling or hidden attributePackage, then the identical AttributeKey disabled even though its XmlFileName are not disabled in other attributePackage</li>
     * </ol>
     * </ol>
     *
     * @param policyId
     * @param resourceKindKey
     * @param policySettings
     *            the existing policy settings with any or no policy package element types populated. This map will NOT
     *            be cleared, but will be retrieved and populated with the missing package element types. <br>
     *            Make sure the policy settings do not cache any non-package elements, or data inconsistency will occur.
     * @return first level: key - resourceKindKey; second level: if first level is base resource kind: key - the policy
     *         element type, value - policy element detail, which contains information of whether the selected policy
     *         element detail is unconfigurable. If the first level is not base resource kind, the second level contains
     *         the package type, key - the package element type; package item name; value - {@link Boolean}, <code>true</code> enabled; <code>false</code> disabled.
     * @see #getPolicyElementDetails(UUID, ResourceKindKey)
     * @see #getPolicyElementCountInfo(UUID, Map, boolean)
     */
    Map<PolicyElementType, PolicyElementDetail> getPolicyElementDetails(UUID policyId, ResourceKindKey resourceKindKey,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings, boolean isHelperPolicyDuplicated);

    /**
     * Per-element-type view across resource kinds: the result is keyed by ResourceKindKey, unlike
     * the per-resource-kind overloads, which key by PolicyElementType. This is the variant without
     * a caller-supplied policySettings map, so no partially resolved settings are shared between
     * calls.
     */
    Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId,
            PolicyElementType policyElementType);

    /**
     * Get the unconfigurable or enabled policy elements information.
     *
     * The rules of getting unconfigurable policy elements are:
     * <ol>
     * <li><b>Policy base level:</b> disabled resource kinds are unconfigurable; alertDefs are only configurable for the
     * default setting; other settings are always configurable.
     * <li><b>Package level:</b> only configuration is allowed for the resource kinds built in the package policy.
     * <ul zlevel="2">
     * <li>Base level disabled resource kinds(total resource kinds) are always unconfigurable.</li>
     * <li>State level: resource kinds disabling package type are unconfigurable.</li>
     * <li>Entry level: 1. if emove all metrics, metric attributes, and their corresponding supper metrics, from
     * unconfigurable.xml then resource kinds are unconfigurables if the attribute inside package disabled by any of
     * AttribuePackageBean#xmlFileName. 2. else, if the attributekey is disabled after disabling or hidden
     * attributePackage, then the identical AttributeKey disabled even though its XmlFileName are not disabled in other
     * attributePackage</li>
     * </ol>
     * </ol>
     * @param policyId
     * @param policyElementType
     *            the {@link PolicyElementType} to be calculated.
     * @param policySettings
     *            the existing policy settings with any or no policy package element types populated. This map will NOT
     *            be cleared, but will be retrieved and populated with the missing package element types. <br>
     *            Make sure the policy settings do not cache any non-package elements, or data inconsistency will occur.
     * @return first level: key - policy element detail key; value - {@link Boolean}, <code>true</code> enabled ; <code>false</code> disabled.
     * @see #getPolicyElementDetails(UUID, ResourceKindKey)
     * @see #getPolicyElementCountInfo(UUID, Map, boolean)
     */
    Map<ResourceKindKey, PolicyElementDetail> getPolicyElementDetails(UUID policyId,
            PolicyElementType policyElementType, Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings);

    /**
     * Returns the referring policy items which include referring ids and names as follow
     * 1. User Fitering definition id and user filtering definition name as value from Alert Filters by given policy Id and policyElementType, resourceKindKey, elementName as key
     * 2. Saved Symptom group id and saved symptom group name as value from Supermetrics or Symptoms by given policy Id and policyElementType, resourceKindKey, elementName as key
     * @param : policyId uuid.
     * @param : policyElementType.
     * @param resourceKindKey
     * @param elementName.
     * @return Map.
     * 
     */
    Map<String, String> getReferringObjects( UUID policyId, PolicyElementType policyElementType, ResourceKindKey resourceKindKey, String elementName);
    
    /**
     * Returns one page of package items of a single package element type, selected by searchParam.
     * time, policySettings and isHelperPolicyDuplicated follow the same rules as
     * getPolicyPackageEntryCountInfo. policySettings is filled in with missing package element
     * types rather than cleared, and must not hold non-package elements. isAlertAction is a
     * separate switch passed straight to the implementation.
     */
    List<PackageItem> getPaginatedPolicyPackageData(UUID policyId,
            long time,
            PolicyElementType policyElementType,
            PackageSearchParam searchParam,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings,
            boolean isHelperPolicyDuplicated,
            boolean isAlertAction);

    /**
     * Get symptoms for each of the requested badge types and the alert level.
     * The symptom is taken from the resource kind key which has the lowest
     * hierarchy level.
     *
     * @see com.vmware.vcc.engine.common.alert.AlertMetadataUtil#augmentSymptomsWithAttachedSymptomDefs(Map)
     * @param policyId
     * @param time
     * @param badgeTypes must not be null
     * @param policySettings
     *            the existing policy settings with any or no policy package
     *            element types populated. This map will NOT be cleared, but
     *            will be retrieved and populated with the missing package
     *            element types. <br>
     *            Make sure the policy settings do not cache any non-package
     *            elements, or data inconsistency will occur.
     * @param isHelperPolicyDuplicated <br>
     *            <b>True:</b> the helper policy will be cloned when it is
     *            applied to the build. So the policy settings can be retrieved
     *            directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}
     *            . The helper policy will NOT be cloned if it is already
     *            existing. So the policy settings can be retrieved directly
     *            using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}. <br>
     *            <br>
     *            <b>False:</b> the helper policy will be cloned when it is
     *            applied to the build. So the policy settings can be retrieved
     *            directly using {@code PolicyCacheManager.getPolicyElementsNoLock(...)}
     *            . The helper policy will CLONE AGAIN if it is requested
     *            <b> per time and then it is already existing.</b> So the
     *            policy settings should be retrieved directly using
     *            {@code PolicyCacheManager.getPolicyElements(...)} <br>
     * @return the symptoms of each badge type and the alert level. Note the
     *         value of the symptom map can be null.
     */
    Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, Symptom>> getBadgeSymptoms(
            UUID policyId,
            Long time,
            Set<ResourceKindBadge> badgeTypes,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policySettings,
            boolean isHelperPolicyDuplicated);

    /**
     * Filter the policy IDs that contains the passed enabled package type
     * information. The package item is not taken into account.
     * 
     * @param policyElementType the enabled package type
     * @param packageTypeName the enabled package type name
     * @return set of policy IDs that contains the passed enabled package type
     *         information.
     */
    Set<UUID> getPolicyIdsForEnabledPackageType(
            PolicyElementType policyElementType, String packageTypeName);

    /**
     * Single-ID form of getPolicyIdsForEnabledSuperMetrics; the result is a set of policy IDs.
     */
    Set<UUID> getPolicyIdsForEnabledSuperMetric(UUID superMetricId);
    
    /**
     * Batch form for many super metric IDs, so callers need one call instead of one per ID. Both
     * keys and set members are UUIDs, so the types alone do not tell super metric IDs from policy
     * IDs.
     */
    Map<UUID, Set<UUID>> getPolicyIdsForEnabledSuperMetrics(Set<UUID> superMetricIds);
    
    /**
     * Takes the same set of super metric IDs as getPolicyIdsForEnabledSuperMetrics, and returns
     * attribute IDs as strings grouped by UUID and then by resource kind.
     */
    Map<UUID, Map<ResourceKindKey, Set<String>>> getDtEnabledAttributeIds(
            Set<UUID> superMetricIds);
    
    /**
     * Wait for policy cache being initialized. After this method returns, the policy cache is ensured to be initialized.
     * 
     * @return <code>true</code> if policy cache is initialized at last.
     */
    boolean waitForPolicyCacheInitialized();

    /**
     * Wait for the policy cache ready. After this method is called, any cache update task, which conflicts on specified
     * policy, has completed. If more than one conflict cache updates are to be finished, this method will return after
     * the last cache update finishes.
     * 
     * @param policyId
     * @param timeoutMillis <code>0</code> for infinite timeout
     * @return <code>true</code> if the cache update is done at last.
     */
    boolean waitForCacheUpdate(UUID policyId, long timeoutMillis);

    /**
     * Returns {@code true} if the alert automation type is enabled for a specified resource kind for a policy
     * @param resourceKindKey 
     * @param alertAutomationType service - {@link AlertConstants#SERVICE_ALERT_AUTOMATION_TYPE} / datanode - {@link AlertConstants#DATANODE_ALERT_AUTOMATION_TYPE}
     */
    Boolean isAlertAutomationStateEnabled(UUID policyId, ResourceKindKey resourceKindKey, String alertAutomationType);

    /**
     * Returns {@code true} if the resourceKind is registered for compliance alerts for a specified resource kind for a policy
     * @param resourceKind 
     */
    boolean areComplianceAlertsEnabled( UUID policyId, ResourceKindKey resourceKind );
}
