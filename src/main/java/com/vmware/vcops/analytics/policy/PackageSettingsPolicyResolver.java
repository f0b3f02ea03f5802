package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Responsible to get resolved package policy elements of the policy, including PROBLEM, SYMPTOM, METRIC_ATTRIBUTE,
 * SUPER_METRIC_ATTRIBUTE, CUSTOM_PROFILE.
 * 
 */
public class PackageSettingsPolicyResolver extends PolicyResolverBase {
    
    private static final Logger logger = Logger.getLogger(PackageSettingsPolicyResolver.class);
    
    /** @see PolicyElementType#PACKAGE_TYPES */
    private static final List<PolicyElementType> PACKAGE_TYPES = Arrays.asList(PolicyElementType.PROBLEM, 
            PolicyElementType.SYMPTOM, 
            PolicyElementType.METRIC_ATTRIBUTE, 
            PolicyElementType.SUPER_METRIC_ATTRIBUTE, 
            PolicyElementType.CUSTOM_PROFILE);
    
    private final PolicyPackageSettingsReferenceResolver policyPackageSettingsReferenceResolver;
    
    private Map<PolicyElementType, PolicyElementBase> computedParentPackageElementTypeBaseMap;
    
    /**
     * The reference map is the base policy's package settings when one exists. Otherwise it is
     * the default package policy's settings.
     */
    public PackageSettingsPolicyResolver(Map<UUID, Policy> policyCache,  Map<UUID, Policy> policyHelperCache, IUserDataService userDataService) {
        super(policyCache, policyHelperCache);
        policyPackageSettingsReferenceResolver = new PolicyPackageSettingsReferenceResolver(userDataService);
        Policy basePolicy = getBasePolicy();
        if (basePolicy != null) {
            computedParentPackageElementTypeBaseMap = basePolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        } else {
            Policy defaultPolicy = policyHelperCache.get(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID);
            computedParentPackageElementTypeBaseMap = defaultPolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            // Cloned before convertToInheritedStates because that call rewrites states in place.
            // Without the clone, the default policy's helper-cache entry would be turned into
            // inherited states.
            computedParentPackageElementTypeBaseMap = clonePackageElementTypeBaseMap(computedParentPackageElementTypeBaseMap);
            convertToInheritedStates(computedParentPackageElementTypeBaseMap);
        }
    }

    /**
     * Get package policy elements.
     * 
     * <p>
     * <b>The rule to compute the states:</b><br>
     * The purpose of the algorithm:<br>
     * <ul>
     * <li>The policy builder should only store the intended policy elements which will increase the code maintenance. The child policy elements will be
     * computed based on its parent policies. The computed policy elements should not be stored in the database</li>
     * <li>When a parent policy is marked as disabled/hidden, it's child custom ones will not be overwritten.</li>
     * <li>When a parent policy is marked as disabled/hidden and enabled or visible again, it should respect the previously customized child policy.</li>
     * <li>When parent package or its importance is changed, or template changed that use this package, these changes will inherit down to the children policy.
     * But importance change of this package will never be inherit down, similar data such like BadgePackageEntry data because this data is needed
     * to be reset when importance of its resource kind changed.</li>
     * <li>AckDetails change will not be inherit down. Templates change will be inherit or reindexed, its setting will be change when child policy has same
     * SeedValue entry for this change, or its index will change.</li>
     * <li>For policy package settings, BadgePackage entry does not need to inherit from parents. If there is no such attribute in child policy it must not
     * exist in its parent.</li>
     * <li>States should be inherited from Parent policy.</li>
     * </ul>
     * <b>The rules of deciding item state:</b>
     * <ol>
     * <li>If any parent item is disabled, then current child is disabled. i.e. leaf state disabled.</li>
     * <li>Otherwise, if the item state is not inherited, then returns it. i.e. custom leaf state. The disabled or visible state maybe inherited from the
     * disabled parent item.</li>
     * <li>Otherwise, compute the inherited value.
     * <ul>
     * <li>Value should be same as parent value if there is no change to the parent value. i.e. If leaf state is disabled and if all of its parents are
     * disabled, the current leaf state should be disabled.</li>
     * <li>Value will be same as current root if current root is modified. i.e. current root state is disabled but its parents is enabled, then current root
     * keeps its disabled state in UI. If current root state is enabled but its parents is disabled, then current root keeps its state default in UI and
     * default disabled state in database, but is enabled if compute on validHierarchy.</li>
     * <li>Value will be the parent's value if parent item is modified. i.e. the parent package is visible but its attribute is hidden, then current root
     * state should be hidden</li>
     * <li>Value will be same as child's item recursively from the leaf value to root value.</li>
     * </ul>
     * </ol>
     * From the above computing rules, BadgePackageEntry state should be disabled once its parent attribute is hidden, its parent State is hidden etc. The
     * computed disabled BadgePackageEntry state should be update before database update (setBadgePackageEntryStateCritical) to let importance of attribute
     * works fine.
     * </p>
     * 
     * @param policyId the policy ID
     * @param packagePolicyElementTypes <b>null</b> for all of the package types
     * @param settings to store the package policy elements
     * @see PolicyElementType#PACKAGE_TYPES
     */
    public void computePackageSettings(UUID policyId, Collection<PolicyElementType> packagePolicyElementTypes,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings) {
        // Apply the package types scope restrictions.
        if (packagePolicyElementTypes == null || packagePolicyElementTypes.isEmpty()) {
            // Null or empty means all five package types listed in PACKAGE_TYPES. So the
            // collection used below is never empty, and isComputedPolicyElements cannot return
            // true just because nothing was requested.
            packagePolicyElementTypes = PACKAGE_TYPES;
        }
        
        // Get the effective package items of the specific package policy element type and the parents
        Policy helperPolicy = policyHelperCache.get(policyId);
        // The order of the following steps matters. The helper map is cloned so later steps can
        // add and change entries without touching the helper cache. Parent settings are merged
        // before cross references are resolved, so references see inherited states. The API
        // conversion replaces the working map before state counts are taken.
        UUID parentPolicyId = helperPolicy.getParentPolicyId();
        Map<PolicyElementType, PolicyElementBase> helperPackageElementTypeBaseMap = helperPolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap = clonePackageElementTypeBaseMap(helperPackageElementTypeBaseMap);
        calculateComputedPackageElementsCount(packageElementTypeBaseMap, computedParentPackageElementTypeBaseMap);
        applyParentPackageSettings(parentPolicyId, packagePolicyElementTypes, packageElementTypeBaseMap);
        policyPackageSettingsReferenceResolver.resolveCrossReference(packageElementTypeBaseMap, computedParentPackageElementTypeBaseMap);
        packageElementTypeBaseMap = getApiPackageElementTypeBaseMap(packageElementTypeBaseMap);
        // Every requested type is present in the API map here: applyParentPackageSettings either
        // returned early because all of them existed, or added the missing ones.
        calculatePackageEntriesStateCount(packageElementTypeBaseMap, packagePolicyElementTypes);
        settings.put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageElementTypeBaseMap);
    }

    /**
     * Removes from the package settings of the helper policies the resource kinds and package entries that do not
     * exist in the computed parent package settings. The default package policy is left unchanged.
     * 
     * @param policyIds
     *     The list of policies to validate
     */
    public void validateHelperPolicyPackageSettings(Collection<UUID> policyIds) {
        // The default package policy is the root of the comparison and is left as is. Every other
        // policy's package map is trimmed in place inside the helper cache.
        for (UUID policyId : policyIds) {        	
            // Check the keys, base default policy should not be updated
        	if(!PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID.equals(policyId)){
        		// Get the effective package items of the specific package policy element type and the parents
        		Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap = policyHelperCache.get(policyId).getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        		
        		for(Map.Entry<PolicyElementType, PolicyElementBase> entry: packageElementTypeBaseMap.entrySet()){
        			PolicyElementType policyElementType = entry.getKey();
        			PackageSettings packageSettings = (PackageSettings) entry.getValue();
        			// Every package type in the helper map must also exist in the computed parent
        			// map; otherwise defaultPackageSettings is null and the next lines throw.
        			PackageSettings defaultPackageSettings = (PackageSettings)computedParentPackageElementTypeBaseMap.get(policyElementType);        			
        			Map<ResourceKindKey, PackageElement> resourceKindKeyPackageElementMap = packageSettings.getSettings();
        			Map<ResourceKindKey, PackageElement> defaultResourceKindKeyPackageElementMap = defaultPackageSettings.getSettings();
        			
        			// simply remove the extra ResourceKind keys found
        			resourceKindKeyPackageElementMap.keySet().retainAll(defaultResourceKindKeyPackageElementMap.keySet());
        			
        			// simply remove the extra Resource entry keys found	
        			for(Map.Entry<ResourceKindKey, PackageElement> resourceKindKeyPackageElementEntry: resourceKindKeyPackageElementMap.entrySet()){
        				ResourceKindKey resourceKindKey = resourceKindKeyPackageElementEntry.getKey();
        				PackageElement packageElement = resourceKindKeyPackageElementEntry.getValue();
        				// Never null: retainAll above kept only resource kinds that the default
        				// map contains.
        				PackageElement defaultPackageElement = defaultResourceKindKeyPackageElementMap.get(resourceKindKey);
        				
        				packageElement.getSettings().keySet().retainAll(defaultPackageElement.getSettings().keySet());       				
        			}
            	}
        	}
        }
    }

    /**
     * The returned map is new and each value is replaced by its clone(), so adding or replacing
     * entries in the copy leaves the source map untouched. Every value must be a PackageSettings,
     * or a ClassCastException is thrown.
     */
    public static Map<PolicyElementType, PolicyElementBase> clonePackageElementTypeBaseMap(
            Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap) {
        Map<PolicyElementType, PolicyElementBase> cloneMap = new HashMap<PolicyElementType, PolicyElementBase>(
                PackageSettings.hashMapInitialSize(packageElementTypeBaseMap.size()));
        for (Map.Entry<PolicyElementType, PolicyElementBase> entry : packageElementTypeBaseMap.entrySet()) {
            PackageSettings packageSettings = (PackageSettings) entry.getValue();
            cloneMap.put(entry.getKey(), packageSettings.clone());
        }
        return cloneMap;
    }

    /**
     * Changes the given settings in place; pass a clone when the source belongs to a cache.
     */
    public static void convertToInheritedStates(Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap) {
        for (PolicyElementBase policyElementBase : packageElementTypeBaseMap.values()) {
            ((PackageSettings) policyElementBase).convertStatesToInherited();
        }
    }
    
    /**
     * Updates the package settings map with all the parents (except the traversal from the default policy).
     * 
     * @param parentPolicyId the id of the parent policy whose package settings are applied.
     *        If it is null, the computed parent package settings are used.
     */
    private void applyParentPackageSettings(UUID parentPolicyId, Collection<PolicyElementType> packagePolicyElementTypes,  
            Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap) {
        // Also ends the upward recursion: once every requested type is present and computed
        // against the reference map, no ancestor is visited.
        if (isComputedPolicyElements(packageElementTypeBaseMap, packagePolicyElementTypes)) {
            // All the requested package element types are computed. So no more computation is needed.
            return;
        }
        
        // Get the parent package settings.
        Policy parentPolicy = null;
        Map<PolicyElementType, PolicyElementBase> parentPackageElementTypeBaseMap = null;
        // There are three parent sources. A cached parent's map is used directly. A helper-only
        // parent's map is cloned. A null parent ID means the top of the chain is reached, so the
        // computed reference map stands in for the parent.
        if (parentPolicyId != null) {
            parentPolicy = policyCache.get(parentPolicyId);
            if (parentPolicy != null) {
                // get the cached parent data.
                parentPackageElementTypeBaseMap = parentPolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            } else {
                // Not cached: use a copy of the package items of the helper policy
                parentPolicy = policyHelperCache.get(parentPolicyId);
                // A parent ID found in neither cache ends in a NullPointerException here.
                parentPackageElementTypeBaseMap = clonePackageElementTypeBaseMap(parentPolicy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY));
            }
        } else {
            parentPackageElementTypeBaseMap = computedParentPackageElementTypeBaseMap;
        }
 
        // Calculate package item states for all package types
        for (PolicyElementType policyElementType : packagePolicyElementTypes) {
            PolicyElementBase packagePolicyElementBase = packageElementTypeBaseMap.get(policyElementType);
            PolicyElementBase parentPackagePolicyElementBase = parentPackageElementTypeBaseMap.get(policyElementType);
            PackageSettings computedParentPackageSettings = (PackageSettings) computedParentPackageElementTypeBaseMap.get(policyElementType);
            assert packagePolicyElementBase == null || packagePolicyElementBase instanceof PackageSettings;
            PackageSettings packageSettings = null;
            if (packagePolicyElementBase instanceof PackageSettings) {
                packageSettings = (PackageSettings) packagePolicyElementBase;
            } else {
                // A requested type missing from the child gets an empty PackageSettings sized to
                // the reference settings. It is stored in the map so the next level up and the
                // later counting step find it.
                packageSettings = new PackageSettings(computedParentPackageSettings.getSettings().size(), 0L, 0); 
                packageElementTypeBaseMap.put(policyElementType, packageSettings);
            }
            PackageSettings parentPackageSettings = (PackageSettings) parentPackagePolicyElementBase;
            packageSettings.applyParentPackageSettings(parentPackageSettings, computedParentPackageSettings);
        }
        
        // parentPolicy stays null only when parentPolicyId was null, so the walk stops right after
        // the pass that used the reference map.
        if (parentPolicy != null) {
            applyParentPackageSettings(parentPolicy.getParentPolicyId(), packagePolicyElementTypes, packageElementTypeBaseMap);
        }
    }
    
    /**
     * Builds a new map; every entry is converted against the reference settings of its own type.
     */
    private Map<PolicyElementType, PolicyElementBase> getApiPackageElementTypeBaseMap(
            Map<PolicyElementType, PolicyElementBase> dataPackageElementTypeBaseMap) {
        Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap = new HashMap<PolicyElementType, PolicyElementBase>(
                PackageSettings.hashMapInitialSize(dataPackageElementTypeBaseMap.size()));        
        for (Map.Entry<PolicyElementType, PolicyElementBase> entry : dataPackageElementTypeBaseMap.entrySet()) {
            PolicyElementType policyElementType = entry.getKey();
            PackageSettings dataPackageSettings = (PackageSettings) entry.getValue();
            PackageSettings defaultPackageSettings = (PackageSettings) computedParentPackageElementTypeBaseMap.get(policyElementType);
            PackageSettings apiPackageSettings = dataPackageSettings.getApiPackageSettings(defaultPackageSettings);
            packageElementTypeBaseMap.put(policyElementType, apiPackageSettings);
        }
        return packageElementTypeBaseMap;
    }
    
    private void calculateComputedPackageElementsCount(Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap,
            Map<PolicyElementType, PolicyElementBase> computedPackageElementTypeBaseMap) {
        for (Map.Entry<PolicyElementType, PolicyElementBase> entry : packageElementTypeBaseMap.entrySet()) {
            PolicyElementType policyElementType = entry.getKey();
            PackageSettings packageSettings = (PackageSettings) entry.getValue();
            PackageSettings computedPackageSettings = (PackageSettings) computedPackageElementTypeBaseMap.get(policyElementType);
            packageSettings.calculateComputedPackageElementsCount(computedPackageSettings);
        }
    }
    
    /**
     * Each requested type must be present in the map, or calculatePackageEntryStateCount is called
     * on null.
     */
    private void calculatePackageEntriesStateCount(Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap,
            Collection<PolicyElementType> packagePolicyElementTypes) {
        for (PolicyElementType policyElementType : packagePolicyElementTypes) {
            PackageSettings packageSettings = (PackageSettings) packageElementTypeBaseMap.get(policyElementType);
            packageSettings.calculatePackageEntryStateCount();
        }
    }
    
    /**
     * Returns false on the first requested type that is absent or not yet computed against the
     * reference map.
     */
    private boolean isComputedPolicyElements(Map<PolicyElementType, PolicyElementBase> packageElementTypeBaseMap,
            Collection<PolicyElementType> packagePolicyElementTypes) {
        for (PolicyElementType policyElementType : packagePolicyElementTypes) {
            PackageSettings defaultPackageSettings = (PackageSettings) computedParentPackageElementTypeBaseMap.get(policyElementType);
            PolicyElementBase packagePolicyElementBase = packageElementTypeBaseMap.get(policyElementType);
            if (packagePolicyElementBase == null) {
                // The cached policy element type is filtered out. So no matter if the policy element type is computed, it needs to be computed and returned.
                return false;
            }
            assert packagePolicyElementBase instanceof PackageSettings;
            PackageSettings packageSettings = (PackageSettings) packagePolicyElementBase;
            if (!packageSettings.isComputed(defaultPackageSettings)) {
                return false;
            }
        }
        return true;
    }
}
