package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Resolve the policies that need to be updated, i.e. policies that are created, deleted or updated.
 */
public class PolicyContentUpdateResolver {
	private static final Logger logger = Logger.getLogger(PolicyContentUpdateResolver.class);
	private UUID basePolicyId;
	
	private final Map<UUID, Policy> oldPolicyCache; // cache of old policies with policy ids as keys
	private final Map<UUID, Policy> oldPolicyHelperCache; // cache of old policy helpers with policy ids as keys
	private final Map<UUID, Policy> newPolicyCache; // cache of new policies with policy ids as keys
	private final Map<UUID, Policy> newPolicyHelperCache; // cache of new policy helpers with policy ids as keys
	
	/**
	 * Map containing the information which policies are updated. 
	 */
	private UpdateInfo updateInfo;

	public PolicyContentUpdateResolver(UUID basePolicyId, Map<UUID, Policy> oldPolicyCache,
	        Map<UUID, Policy> oldPolicyHelperCache, Map<UUID, Policy> newPolicyCache,
	        Map<UUID, Policy> newPolicyHelperCache) {
		this.basePolicyId = basePolicyId;
		this.oldPolicyCache = oldPolicyCache;
		this.oldPolicyHelperCache = oldPolicyHelperCache;
		this.newPolicyCache = newPolicyCache;
		this.newPolicyHelperCache = newPolicyHelperCache;
		// The update info is built only when getUpdateInfo is called.
		this.updateInfo = new UpdateInfo(newPolicyCache.size());
	}

	/**
	 * Get the map containing the information which policies are updated.
	 * 
	 * The key in the map is the policy id of the updated policies. The value in the map is another map 
	 * containing the keys as PolicyElementType and the value as the set of Resource Kind Keys that are updated.
	 *  
	 * Here are the examples for different cases: 
	 * 1) Policy with id Policy1 is completely updated (created or deleted). 
	 * The map entry will look like <Policy1, Map<PolicyElementType, Set<ResourceKindKeys>> with empty map.
	 * 
	 * 2) Only some settings in Policy1 are updated.
	 * The map entry would be <Policy1, Map<PolicyElementType1, Set<ResourceKindKey1>>>
	 * 
	 * The base policy and the default package policy are excluded from the result.
	 */

	public Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> getUpdateInfo() {
		// The base and default package policies are removed only after all updates are computed,
		// so their changes still reach their child policies first.
		initUpdateInfo();
		updateInfo.filterOutBasePolicyAndDefaultPackagePolicies();
	    return updateInfo.updateInfo;
	}
	
	private void initUpdateInfo() {
		initDeletedPoliciesUpdateInfo();
		initNewlyCreatedPoliciesUpdateInfo();
	    
		Map<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> updatesCheckMap = getUpdatesCheckMap(basePolicyId);
		for (UUID policyId : newPolicyHelperCache.keySet()) {
			// update UpdateInfo only if policy is not yet updated
			if (!updateInfo.isUpdated(policyId)) {
				List<UUID> policyParentHierarchy = new ArrayList<UUID>();
				// The list runs from the base policy down to this policy, so each parent's element
				// updates are recorded before its child reads them in isPolicyElementUpdated.
				initPolicyParentHierarchy(policyId, policyParentHierarchy);
			    assert !policyParentHierarchy.isEmpty();
			    for (UUID id : policyParentHierarchy) {
			    	updatePolicyUpdateInfo(id, updatesCheckMap);
			    }
			}
		}
		// This runs last so it can skip package elements that the timestamp comparison has already
		// marked.
		updateReferencePackageStatesUpdateInfo();
    }
	
	/**
	 * Initialize deleted policies in update info.
	 */
	private void initDeletedPoliciesUpdateInfo() {
		for (UUID oldPolicyId : oldPolicyHelperCache.keySet()) {
			// Whether a policy was created or deleted is decided only by the helper caches.
			if (!newPolicyHelperCache.containsKey(oldPolicyId)) {
				// policy is deleted
				updateInfo.update(oldPolicyId);
			}
		}
    }
	
	/**
	 * Initialize newly created policies in update info.
	 */
	private void initNewlyCreatedPoliciesUpdateInfo() {
		for (UUID policyId : newPolicyHelperCache.keySet()) {
			if (!oldPolicyHelperCache.containsKey(policyId)) {
				// policy is newly created
				updateInfo.update(policyId);
			}
		}
    }
	
	/**
	 * Update UpdateInfo for the policy. 
	 *  
	 * @param policyId
	 * @param updateCheckMap
	 */
	private void updatePolicyUpdateInfo(UUID policyId, 
										Map<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> updateCheckMap) {
		// the base policy is taken from the policy cache, all others from the helper cache
		Policy helperPolicy = policyId.equals(basePolicyId) ? newPolicyCache.get(policyId) : newPolicyHelperCache.get(policyId);
		// This is null when the policy has no old counterpart; every element present in the new
		// policy then counts as added.
		Policy oldHelperPolicy = policyId.equals(basePolicyId) ? oldPolicyCache.get(policyId) : oldPolicyHelperCache.get(policyId);
		UUID parentPolicyId = helperPolicy.getParentPolicyId();
		
		Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> helperSettings = helperPolicy.getSettings();
		Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> oldHelperSettings = oldHelperPolicy != null
		        ? oldHelperPolicy.getSettings() : null;

		for (Entry<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> entry : updateCheckMap.entrySet()) {
			ResourceKindKey resourceKindKey = entry.getKey();
			Map<PolicyElementType, Set<ResourceKindKey>> policyElementTypeBaseCheckMap = entry.getValue();
			Map<PolicyElementType, PolicyElementBase> helperPolicyElementTypeBaseMap = helperSettings.get(resourceKindKey);
			Map<PolicyElementType, PolicyElementBase> oldHelperPolicyElementTypeBaseMap = oldHelperSettings != null
			        ? oldHelperSettings.get(resourceKindKey) : null;
			for (Entry<PolicyElementType, Set<ResourceKindKey>> policyElementTypeResourceKindKeysMap : 
				policyElementTypeBaseCheckMap.entrySet()) {
				PolicyElementType policyElementType = policyElementTypeResourceKindKeysMap.getKey();
				Set<ResourceKindKey> policyElementTypeResourceKinds = policyElementTypeResourceKindKeysMap.getValue();
				
				// Set the policy elements for comparing.
				PolicyElementBase helperPolicyElementBase = helperPolicyElementTypeBaseMap != null 
						? helperPolicyElementTypeBaseMap.get(policyElementType) : null;
				PolicyElementBase oldHelperPolicyElementBase = oldHelperPolicyElementTypeBaseMap != null 
						? oldHelperPolicyElementTypeBaseMap.get(policyElementType) : null;
				
				// A non-empty set appears only under the package resource kind key, and it holds
				// the package resource kind keys to compare one by one.
				if(policyElementTypeResourceKinds != null && !policyElementTypeResourceKinds.isEmpty()) {
					// package specific element types
					assert resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
					PackageSettings helperPackageSettings = (PackageSettings)helperPolicyElementBase;
					PackageSettings oldHelperPackageSettings = (PackageSettings)oldHelperPolicyElementBase;
					
					for (ResourceKindKey packageResourceKindKey : policyElementTypeResourceKinds) {
						PackageElement helperPackageElement = helperPackageSettings != null 
								? helperPackageSettings.getPackageElement(packageResourceKindKey) : null;
						PackageElement oldHelperPackageElement = oldHelperPackageSettings != null 
								? oldHelperPackageSettings.getPackageElement(packageResourceKindKey) : null;
				
						if(isPolicyElementUpdated(parentPolicyId, policyElementType, packageResourceKindKey, helperPackageElement, oldHelperPackageElement)) {
							updateInfo.update(policyId, policyElementType, packageResourceKindKey);
						}
					}
				} else {
					if(isPolicyElementUpdated(parentPolicyId, policyElementType, resourceKindKey, helperPolicyElementBase, oldHelperPolicyElementBase)) {
						updateInfo.update(policyId, policyElementType, resourceKindKey);
					}
				}
			}
		}
    }
	
	/**
	 * Check whether the policy element is updated.
	 * 
	 * @param parentPolicyId
	 * @param policyElementType
	 * @param resourceKindKey
	 * @param helperPolicyElement
	 * @param oldHelperPolicyElement
	 * @return true if the element was added, removed or modified, or inherits an updated element from the parent
	 */
	private boolean isPolicyElementUpdated(UUID parentPolicyId, PolicyElementType policyElementType, 
										   ResourceKindKey resourceKindKey, PolicyElementBase helperPolicyElement, 
										   PolicyElementBase oldHelperPolicyElement) {
		if (helperPolicyElement != null) {
			if (oldHelperPolicyElement == null
			        || (helperPolicyElement.getLastModifiedTime() > oldHelperPolicyElement.getLastModifiedTime())) {
				return true;
			} else if (helperPolicyElement instanceof PackageElement) {
				// a package element is also updated if the same element of the parent policy was updated
				if (updateInfo.isUpdated(parentPolicyId, policyElementType, resourceKindKey)) {
					return true;
				}
			}
		} else {
			if (oldHelperPolicyElement != null) {
				return true;
			} else if (updateInfo.isUpdated(parentPolicyId, policyElementType, resourceKindKey)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursively collects the parent hierarchy of the policy into the passed list,
	 * with the base policy at the start of the list and the given policy at the end.
	 * 
	 * @param policyId the policy id of the current node in the hierarchy
	 * @param policyParentHierarchy the list that is filled
	 */
	private void initPolicyParentHierarchy(UUID policyId, List<UUID> policyParentHierarchy) {
		Policy policy = newPolicyHelperCache.get(policyId);
	    // The recursion stops only at a base policy, so every parent in the chain must be in
	    // newPolicyHelperCache.
	    if (!policy.isBasePolicy()) {
	    	UUID parentPolicyId = policy.getParentPolicyId();
	    	initPolicyParentHierarchy(parentPolicyId, policyParentHierarchy);
	    }
	    policyParentHierarchy.add(policyId);
    }
	
	private void updateReferencePackageStatesUpdateInfo() {
		for (Entry<UUID, Policy> entry : newPolicyCache.entrySet()) {
			UUID policyId = entry.getKey();
			Policy oldPolicy = oldPolicyCache.get(policyId);
			
			if(oldPolicy == null) {
                continue;
            }
			
			Policy policy = entry.getValue();
			Map<PolicyElementType, PolicyElementBase> packagePolicyElementTypeBaseMap = policy.getSettings()
			        .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
			Map<PolicyElementType, PolicyElementBase> oldPackagePolicyElementTypeBaseMap = oldPolicy.getSettings()
			        .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
            // Every policy that also exists in the old cache must have package settings.
            for (Entry<PolicyElementType, PolicyElementBase> policyElementTypeBaseEntry : packagePolicyElementTypeBaseMap.entrySet()) {
            	PolicyElementType policyElementType = policyElementTypeBaseEntry.getKey();
            	// PROBLEM and CUSTOM_PROFILE package settings are left out of the reference-count
            	// comparison.
            	if (policyElementType == PolicyElementType.PROBLEM 
            			|| policyElementType == PolicyElementType.CUSTOM_PROFILE) {
            		continue;
            	}
            	PackageSettings packageSettings = (PackageSettings)policyElementTypeBaseEntry.getValue();
            	// The old policy must hold package settings for this element type and for every
            	// package resource kind key present in the new policy.
            	PackageSettings oldPackageSettings = (PackageSettings)oldPackagePolicyElementTypeBaseMap.get(policyElementType);
            	
            	for (Entry<ResourceKindKey, PackageElement> resourceKindKeyPackageElementEntry : packageSettings.getSettings().entrySet()) {
            		ResourceKindKey packageResourceKindKey = resourceKindKeyPackageElementEntry.getKey();
            		
            		PackageElement packageElement = resourceKindKeyPackageElementEntry.getValue();
            		PackageElement oldPackageElement = oldPackageSettings.getSettings().get(packageResourceKindKey);
            		// Elements that are already marked are skipped, as are elements with no
            		// reference-enabled entries on either side.
            		if(updateInfo.isUpdated(policyId, policyElementType, packageResourceKindKey)
                    		|| !(packageElement.hasReferenceEnabledEntries()
                             || oldPackageElement.hasReferenceEnabledEntries())) {
	            		continue;
	            	} else  if(packageElement.getRefEnabledCount() != oldPackageElement.getRefEnabledCount() 
	            			|| packageElement.getRefEnabledKpiCount() != oldPackageElement.getRefEnabledKpiCount()
	            				|| packageElement.getRefEnabledDtCount() != oldPackageElement.getRefEnabledDtCount()) {
	            		
	            		updateInfo.update(policyId, policyElementType, packageResourceKindKey);
    				} else if(!packageElement.equals(oldPackageElement)) {
    					updateInfo.update(policyId, policyElementType, packageResourceKindKey);
	            	}
            	}
            }
		}
	}
	
	/**
	 * Get the settings of the basePolicy which need to be checked if they have been updated (both the new and
	 * the old base policy settings are taken into account).
	 * 
	 * @param basePolicyId
	 * @return map of resource kind keys to element types and, for packages, the package resource kind keys
	 */
	private Map<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> getUpdatesCheckMap(UUID basePolicyId) {
		Policy basePolicy = newPolicyCache.get(basePolicyId);
	    Policy oldBasePolicy = oldPolicyCache.get(basePolicyId);
	    
		Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> baseSettings = basePolicy.getSettings();
		Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> oldBaseSettings = oldBasePolicy != null ? 
				oldBasePolicy.getSettings() : null;
	    Map<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> updateCheckMap =
	    		new HashMap<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>>();

	    updateUpdatesCheckMap(baseSettings, updateCheckMap);
	    // Merging the old base settings as well means that settings removed from the base policy
	    // are still checked.
	    updateUpdatesCheckMap(oldBaseSettings, updateCheckMap);
	    
	    return updateCheckMap;
	}
	
	/**
	 * Adds the resource kinds and element types of the given settings to the check map.
	 * 
	 * @param baseSettings the base policy settings, may be null
	 * @param updateCheckMap the map that is filled
	 */
	private void updateUpdatesCheckMap(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> baseSettings, 
									   Map<ResourceKindKey, Map<PolicyElementType, Set<ResourceKindKey>>> updateCheckMap) {
		if(baseSettings == null) {
			return;
		}
		for (Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> entry : baseSettings.entrySet()) {
			ResourceKindKey resourceKindKey = entry.getKey();
			Map<PolicyElementType, PolicyElementBase> basePolicyElementTypeBaseMap = entry.getValue();
			
			Map<PolicyElementType, Set<ResourceKindKey>> policyElementTypeUpdateMap = updateCheckMap.get(resourceKindKey);
			if (policyElementTypeUpdateMap == null) {
				policyElementTypeUpdateMap = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
				updateCheckMap.put(resourceKindKey, policyElementTypeUpdateMap);
			}
			
			boolean isPackage = resourceKindKey.equals(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
			for (Entry<PolicyElementType, PolicyElementBase> policyElTypeBaseEntry : basePolicyElementTypeBaseMap.entrySet()) {
				PolicyElementType policyElementType = policyElTypeBaseEntry.getKey();
				PolicyElementBase policyElementBase = policyElTypeBaseEntry.getValue();
				
				// non-package element types get an empty set
				Set<ResourceKindKey> policyElementTypeResourceKindKeys = policyElementTypeUpdateMap.get(policyElementType);
				if(policyElementTypeResourceKindKeys == null) {
					// Non-package element types share the immutable empty set. Keys are added only
					// for the package resource kind, so the two never mix under one resource kind
					// key.
					policyElementTypeResourceKindKeys = isPackage ? new HashSet<ResourceKindKey>() : Collections.EMPTY_SET;
					policyElementTypeUpdateMap.put(policyElementType, policyElementTypeResourceKindKeys);
				}
				
				if (isPackage) {
					// populate the policyElementTypeResourceKindKeys
					PackageSettings packageSettings = (PackageSettings) policyElementBase;
					for (ResourceKindKey packageResourceKindKey : packageSettings.getSettings().keySet()) {
						if (!policyElementTypeResourceKindKeys.contains(packageResourceKindKey)) {
							policyElementTypeResourceKindKeys.add(packageResourceKindKey);
						}
					}
				}
			}
		}
    }
	
	/**
	 * Inner class to hold the update info.
	 */
	private class UpdateInfo {
		private Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> updateInfo;
		
		public UpdateInfo(int size) {
	        // The map is sized from the number of new policies.
	        this.updateInfo = new HashMap<UUID, Map<PolicyElementType, Set<ResourceKindKey>>>(
	                PackageSettings.hashMapInitialSize(size));
        }
		
		public void update(UUID policyId) {
			// The shared immutable empty map marks the whole policy as created or deleted.
			updateInfo.put(policyId, Collections.EMPTY_MAP);
		}
		
		public void update(UUID policyId, PolicyElementType policyElementType, ResourceKindKey resourceKindKey) {
			Map<PolicyElementType, Set<ResourceKindKey>> policyElementTypeResKindKeysUpdateInfo = updateInfo.get(policyId);
			if (policyElementTypeResKindKeysUpdateInfo != null && policyElementTypeResKindKeysUpdateInfo.isEmpty()) {
				// the whole policy is already marked as created or deleted
				return;
			}
			if (policyElementTypeResKindKeysUpdateInfo == null) {
				policyElementTypeResKindKeysUpdateInfo = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
				updateInfo.put(policyId, policyElementTypeResKindKeysUpdateInfo);
			}
			
			Set<ResourceKindKey> resourceKindKeys = policyElementTypeResKindKeysUpdateInfo.get(policyElementType);
			if(resourceKindKeys == null) {
				resourceKindKeys = new HashSet<ResourceKindKey>();
				policyElementTypeResKindKeysUpdateInfo.put(policyElementType, resourceKindKeys);
			}
			resourceKindKeys.add(resourceKindKey);
		}
		
		public boolean isUpdated(UUID policyId) {
			return updateInfo.containsKey(policyId);
		}
		
		public boolean isUpdated(UUID policyId, PolicyElementType policyElementType, ResourceKindKey resourceKindKey) {
			// A whole-policy entry holds an empty map, so this element-level check returns false
			// for it.
			Map<PolicyElementType, Set<ResourceKindKey>> elementTypeResKindKeysMap = updateInfo.get(policyId);
			if (elementTypeResKindKeysMap != null && !elementTypeResKindKeysMap.isEmpty()) {
				Set<ResourceKindKey> resourceKindKeys = elementTypeResKindKeysMap.get(policyElementType);
				if (resourceKindKeys != null && !resourceKindKeys.isEmpty()) {
					return resourceKindKeys.contains(resourceKindKey);
				}
			}
			return false;
		}
		
		/**
		 * Filter out updateInfo for
		 * 1. Base policy.
		 * 2. Default package policy.
		 */
		private void filterOutBasePolicyAndDefaultPackagePolicies() {
			updateInfo.remove(basePolicyId);
			updateInfo.remove(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID);
		}
	}
	
	/**
	 * Adds the resource kind key under the element type in the given map, creating the set on
	 * first use.
	 */
	protected static void addUpdatedPolicyElement(PolicyElementType policyElementType, 
												  ResourceKindKey resourceKindKey, 
												  Map<PolicyElementType, Set<ResourceKindKey>> updateInfo) {
		Set<ResourceKindKey> resourceKindKeys = updateInfo.get(policyElementType);
		if (resourceKindKeys == null) {
			resourceKindKeys = new HashSet<ResourceKindKey>();
			updateInfo.put(policyElementType, resourceKindKeys);
		}
		resourceKindKeys.add(resourceKindKey);
	}
}
