/*
 * Serializable value that pairs the policy map with the helper policy map so both are stored as
 * one region entry. A null argument becomes an immutable empty map, so neither getter returns
 * null.
 */
package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.Policy;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PolicyCacheHolder implements Serializable {
    private static final long serialVersionUID = 7594012844091896656L;
    /**
     * The constructor always reassigns both fields, so these initial maps are replaced.
     */
    private Map<UUID, Policy> policies = new HashMap<UUID, Policy>();
    private Map<UUID, Policy> helperPolicies = new HashMap<UUID, Policy>();

    public PolicyCacheHolder(Map<UUID, Policy> policies, Map<UUID, Policy> helperPolicies) {
        this.policies = policies != null ? policies : Collections.<UUID, Policy> emptyMap();
        this.helperPolicies =
                helperPolicies != null ? helperPolicies : Collections.<UUID, Policy> emptyMap();
    }

    public Map<UUID, Policy> getPolicies() {
        return policies;
    }

    public Map<UUID, Policy> getHelperPolicies() {
        return helperPolicies;
    }
}
