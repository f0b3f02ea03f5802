/*
 * Fills a caller's settings map with non-package policy elements for selected resource kinds by
 * walking from a policy up through its parents in the helper cache. The child policy is visited
 * first and entries are only added where none exist yet, so the nearest policy's element wins over
 * inherited ones. Values are deep-copied so the caller never shares helper cache objects. The
 * package resource kind is always skipped.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Resolves all non-package elements based on the package item level policy element type assuming the policy does not
 * have the entire package type disabled.
 * 
 */
public class NonPackageSettingsPolicyResolver extends PolicyResolverBase {
    
    public NonPackageSettingsPolicyResolver(Map<UUID, Policy> policyCache, Map<UUID, Policy> policyHelperCache) {
        super(policyCache, policyHelperCache);
    }

    /**
     * Get non-package policy elements.
     * 
     * @param policyId
     * @param resourceKindKeys 
     * @param settings the existing settings of the non-package resource kinds. If it contained the package resource kind, the package
     *                 settings will be NOT be populated.
     */
    public void computeNonPackageSettings(UUID policyId, Collection<ResourceKindKey> resourceKindKeys,
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings) {
        // With no kinds requested, every kind defined in the helper base policy's settings is
        // resolved.
        if (resourceKindKeys == null || resourceKindKeys.isEmpty()) {
            Policy basePolicy = getHelperBasePolicy();
            resourceKindKeys = new HashSet<ResourceKindKey>();
            resourceKindKeys.addAll(basePolicy.getSettings().keySet()); 
        }
        // This changes the passed collection, so it must be modifiable and the caller sees the
        // package kind removed.
        resourceKindKeys.remove(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        // Only the package kind was requested, so there is nothing to resolve.
        if (resourceKindKeys.isEmpty()) {
            return;
        }
        
        // The policyId is expected to be present in the helper cache; getSettings is called on the
        // result without a null check.
        Policy policy = policyHelperCache.get(policyId);
        Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> helperSettings = policy.getSettings();
        for (Map.Entry<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> helperResourceKindKeyPolicyElementTypeBaseMap : helperSettings
                .entrySet()) {
            ResourceKindKey resourceKindKey = helperResourceKindKeyPolicyElementTypeBaseMap.getKey();
            if (!resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            Map<PolicyElementType, PolicyElementBase> policyElementTypeBaseMap = settings.get(resourceKindKey);
            if (policyElementTypeBaseMap == null) {
                policyElementTypeBaseMap = new HashMap<PolicyElementType, PolicyElementBase>();
                settings.put(resourceKindKey, policyElementTypeBaseMap);
            }
            Map<PolicyElementType, PolicyElementBase> helperPolicyElementTypeBaseMap = helperSettings.get(resourceKindKey);
            for (Map.Entry<PolicyElementType, PolicyElementBase> helperPolicyElementTypeBase : helperPolicyElementTypeBaseMap
                    .entrySet()) {
                PolicyElementType policyElementType = helperPolicyElementTypeBase.getKey();
                // A missing or null entry is filled, but an entry already set by a child level is
                // kept: if the child and its parent both hold type X, the child's copy stays.
                if (policyElementTypeBaseMap.get(policyElementType) == null) {
                    policyElementTypeBaseMap.put(policyElementType, CopyUtil.deepCopy(helperPolicyElementTypeBase.getValue()));
                }
            }
        }
        // Recursing with the same settings and kinds lets each ancestor fill only the gaps that
        // remain, stopping at a base policy.
        if (!policy.isBasePolicy()) {
            computeNonPackageSettings(policy.getParentPolicyId(), resourceKindKeys, settings);
        }
    }
}
