package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.Map;
import java.util.UUID;

abstract class PolicyResolverBase
{
    /**
     * Contain all computed policy. Must not be null.
     */
    protected Map<UUID, Policy> policyCache = null;
    /**
     * Contain all helper policies. Must not be null.
     */
    protected Map<UUID, Policy> policyHelperCache = null;

    protected PolicyResolverBase(Map<UUID, Policy> policyCache, Map<UUID, Policy> policyHelperCache)
    {
        this.policyCache = policyCache;
        this.policyHelperCache = policyHelperCache;
    }

    /**
     * Only support single base policy; the default package policy is skipped.
     *
     * @return The base policy.
     */
    public Policy getHelperBasePolicy()
    {
        // Returns the first qualifying policy in the cache's iteration order, or null when none
        // qualifies.
        for (Policy policy : policyHelperCache.values())
        {
            if (!policy.getId().equals(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID)
                && policy.isBasePolicy())
            {
                return policy;
            }
        }

        return null;
    }

    /**
     * Only support single base policy.
     *
     * @return The base policy.
     */
    public Policy getBasePolicy()
    {
        // Unlike the helper lookup, this does not skip the default package policy. Returns null
        // when the cache has no base policy.
        for (Policy policy : policyCache.values())
        {
            if (policy.isBasePolicy())
            {
                return policy;
            }
        }

        return null;
    }

    /**
     * Only support single default policy.
     *
     * @return The default policy.
     */
    public Policy getDefaultPolicy()
    {
        // Returns the first default policy the cache yields, or null when there is none.
        for (Policy policy : policyCache.values())
        {
            if (policy.isDefaultPolicy())
            {
                return policy;
            }
        }

        return null;
    }
}
