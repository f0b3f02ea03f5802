/*
 * Builds a computed policy from its helper policy: the helper is copied, given a fresh settings
 * map, and filled first by the package settings resolver and then by the non-package settings
 * resolver, both writing into that same map. Both resolvers are created with the same caches as
 * this class. Settings validation is handed to the package resolver.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

class PolicyResolver extends PolicyResolverBase
{
    private static final Logger logger = Logger.getLogger(PolicyResolver.class);
    /**
     * Computes the package settings of a policy.
     */
    private PackageSettingsPolicyResolver packageSettingsPolicyResolver;
    /**
     * Computes the non-package settings of a policy.
     */
    private NonPackageSettingsPolicyResolver nonPackageSettingsPolicyResolver;

    protected PolicyResolver(Map<UUID, Policy> policyCache, Map<UUID, Policy> policyHelperCache, final IUserDataService userDataService)
    {
        super(policyCache, policyHelperCache);
        packageSettingsPolicyResolver = new PackageSettingsPolicyResolver(policyCache, policyHelperCache, userDataService);
        nonPackageSettingsPolicyResolver = new NonPackageSettingsPolicyResolver(policyCache, policyHelperCache);
    }

    public Policy computePolicy(UUID policyId,
                                Map<ResourceKindKey, ? extends Collection<PolicyElementType>> resourceKindKeyPolicyElementTypesMap)
    {
        // Only the helper cache is read here; policyCache is not changed by this method.
        Policy helperPolicy = policyHelperCache.get(policyId);
        Policy policy = null;
        if (helperPolicy != null)
        {
            policy = new Policy(helperPolicy);
            Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings =
                new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>();
            policy.setSettings(settings);

            // Package element types are the ones listed under PACKAGE_RESOURCE_KIND_KEY. A null
            // request map sends null to both resolvers, and the non-package resolver receives
            // every requested resource kind, the package key included.
            Collection<PolicyElementType> packagePolicyElementTypes =
                resourceKindKeyPolicyElementTypesMap != null ? resourceKindKeyPolicyElementTypesMap
                    .get(VMConstants.PACKAGE_RESOURCE_KIND_KEY)
                    : null;
            packageSettingsPolicyResolver.computePackageSettings(policyId, packagePolicyElementTypes, settings);
            nonPackageSettingsPolicyResolver.computeNonPackageSettings(policyId, resourceKindKeyPolicyElementTypesMap != null ? resourceKindKeyPolicyElementTypesMap
                    .keySet() : null, settings);
        }
        else
        {
            // A missing helper policy is logged and null is returned, with no settings computed.
            logger.error("Policy not found in db, id: " + policyId);
        }

        return policy;
    }

    public void validateSettings(Collection<UUID> policyIds)
    {
        packageSettingsPolicyResolver.validateHelperPolicyPackageSettings(policyIds);
    }
}
