/*
 * Answers policy lookups from a shared PolicyCache region. Cached policies are returned directly,
 * and missing ones are built on demand by a PolicyResolver over the region's cached and helper
 * policy maps. Each public lookup reads the region afresh. Lookups that need both maps take them
 * from one getPolicyAndHelperPolicyMapPair call, so one resolution sees a matching pair. Whether
 * an id is known depends on the helper map, and the default package policy id is left out of the
 * bulk results.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PolicyRetriever implements IPolicyRetriever {
	private static final Logger logger = Logger.getLogger(PolicyRetriever.class);

	/**
	 * Source of both the cached policy map and the helper policy map; it is read on every call
	 * rather than copied at construction.
	 */
	private final PolicyCache.PolicyRegion policyRegion;
	/**
	 * Passed through to every PolicyResolver built in this class.
	 */
	private final IUserDataService userDataService;

	public PolicyRetriever(PolicyCache.PolicyRegion policyRegion, IUserDataService userDataService) {
		this.policyRegion=policyRegion;
		this.userDataService=userDataService;
	}

	/**
	 * An id counts as valid when it is present in the helper map; a null id is rejected before any
	 * lookup.
	 */
	public boolean isValidPolicyId(UUID policyId) {
		return (policyId!=null && getHelperPolicy(policyId)!=null);
	}

	/**
	 * Any content in the region counts as initialized, so an empty region reads as not yet loaded.
	 */
	public boolean isCacheInitialized() {
		return !policyRegion.isEmpty();
	}

	/**
	 * Reports whether the cache has reached at least the given version. The helper policy must
	 * exist with a version no lower than the argument: helper version 4 against 5 gives false,
	 * while 5 or 6 pass.
	 */
	public boolean isPolicyUpdated(UUID policyId, long version) {
		Policy helperPolicy = getHelperPolicy(policyId);
		if(helperPolicy==null) {
			return false;
		}
		if (helperPolicy.getVersion() < version) {
			return false;
		}
		// Base and effective policies must also sit in the cached map at that version; any other
		// policy instead needs getBasePolicy to return non-null.
		if(helperPolicy.isBasePolicy() || helperPolicy.isEffectivePolicy()) {
			Policy cachedPolicy = policyRegion.getPolicies().get(policyId);
			if (cachedPolicy == null) {
				return false;
			}

			if (cachedPolicy.getVersion() < version) {
				return false;
			}
		} else {
			Policy basePolicy = getBasePolicy();
			if(basePolicy==null) {
				return false;
			}
		}
		return true;
	}

	public Policy getBasePolicy() {
		// Resolves from the cached map alone, with an empty helper map.
		PolicyResolver onDemandPolicyResolver = new PolicyResolver(policyRegion.getPolicies(), Collections.EMPTY_MAP, userDataService);
		return onDemandPolicyResolver.getBasePolicy();
	}

	public Policy getDefaultPolicy() {
		PolicyResolver onDemandPolicyResolver = new PolicyResolver(policyRegion.getPolicies(), Collections.EMPTY_MAP, userDataService);
		return onDemandPolicyResolver.getDefaultPolicy();
	}

	public Policy getPolicy(UUID policyId) {
		// Both maps come from a single pair, so the cache lookup and any on-demand resolution work
		// on the same pair of maps.
		Pair<Map<UUID, Policy>, Map<UUID, Policy>> policyAndHelperPolicyMapPair = policyRegion.getPolicyAndHelperPolicyMapPair();
		return getPolicy(policyId, policyAndHelperPolicyMapPair.getfirst(), policyAndHelperPolicyMapPair.getsecond());
	}

	public Map<UUID, Policy> getPolicies() {
		// Get the latest cached policy and helper policy maps.
		Map<UUID, Policy> policiesMapResult = new HashMap<UUID, Policy>();
		Pair<Map<UUID, Policy>, Map<UUID, Policy>> policyAndHelperPolicyMapPair = policyRegion.getPolicyAndHelperPolicyMapPair();
		Map<UUID, Policy> cachedPoliciesMap = policyAndHelperPolicyMapPair.getfirst();
		Map<UUID, Policy> helperPoliciesMap = policyAndHelperPolicyMapPair.getsecond();
		// Iterates the helper map so policies absent from the cache are still resolved. The base
		// policy and the default package policy are skipped, and ids that resolve to null are
		// dropped.
		for (Policy policy : helperPoliciesMap.values()) {
			UUID policyId = policy.getId();
			if (!policy.isBasePolicy() && !PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID.equals(policyId)) {
				Policy resPolicy = getPolicy(policyId, cachedPoliciesMap, helperPoliciesMap);
				if (resPolicy != null) {
					policiesMapResult.put(policyId, resPolicy);
				}
			}
		}
		return policiesMapResult;
	}

	public Policy getHelperPolicy(UUID policyId) {
		Map<UUID, Policy> policiesMap = policyRegion.getHelperPolicies();
		return policiesMap.get(policyId);
	}

	public Map<UUID, Policy> getHelperPolicies() {
		Map<UUID, Policy> resultMap = new HashMap<UUID, Policy>();
		resultMap.putAll(policyRegion.getHelperPolicies());
		// Removal happens on the fresh copy, so the region's own helper map keeps the default
		// package policy.
		resultMap.remove(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID);
		return resultMap;
	}

	/**
	 * A cache hit returns the cached object itself; on a miss, computePolicy is called with a null
	 * second argument.
	 */
	private Policy getPolicy(UUID policyId, Map<UUID, Policy> cachedPoliciesMap, Map<UUID, Policy> helperPoliciesMap) {
		Policy policy = cachedPoliciesMap.get(policyId);
		if(policy==null) {
			//Policy is not cached, so resolve it on demand from the cached and helper policies.
			PolicyResolver onDemandPolicyResolver = new PolicyResolver(cachedPoliciesMap, helperPoliciesMap, userDataService);
			policy = onDemandPolicyResolver.computePolicy(policyId, null);
		}
		return policy;
	}
}
