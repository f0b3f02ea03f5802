package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.Map;
import java.util.UUID;

/**
 * Functions needed by other modules using effective policies.
 */
public interface IPolicyRetriever
{

    /**
     * Return true if the input Policy ID is valid in the latest policy cache.
     * 
     * @param policyId  Policy to check whether it exists in the cache.
     * @return True if the policy is valid; false otherwise
     */
    public boolean isValidPolicyId(UUID policyId);
	
	/**
	 * Return true if the policy cache is loaded and is waiting for policy updates and/or policy computation
	 * tasks.
	 * 
	 * @return True if the cache is loaded, false otherwise
	 */
	public boolean isCacheInitialized();
	
	/**
	 * Indicates whether the policy with the specified UUID have been updated since the specified timestamp.
	 * @param uuid The policy UUID
	 * @param updateTime The specified timestamp
	 * @return True if the policy have been updated since the specified timestamp, false otherwise
	 */
	public boolean isPolicyUpdated(UUID uuid, long updateTime); 

	/**
	 * Retrieve the Base System Policy from the cache	
	 * 
	 * @return Policy  The Base System Policy
	 */
	public Policy getBasePolicy();
	
	/**
	 * Retrieve the Default Policy from the cache
	 * 
	 * @return Policy  The default policy
	 */
	public Policy getDefaultPolicy();
	
	/**
	 * Retrieve a Policy from the cache using the policy UUID
	 * 
	 * @return Policy  The Policy that matches the UUID
	 */
	public Policy getPolicy(UUID policyId);
	
	/**
	 * Retrieve a collection of all policies from the cache
	 * 
	 * @return Map of UUIDs with Policies
	 */
	public Map<UUID,Policy> getPolicies();

	/**
	 * Retrieve a helper policy using the policy UUID
	 * 
	 * @param policyId The policy UUID
	 * @return The helper policy that matches the UUID
	 */
	public Policy getHelperPolicy(UUID policyId);
	
	/**
	 * Retrieve all helper policies
	 * 
	 * @return Map of UUIDs with helper policies
	 */
	public Map<UUID,Policy> getHelperPolicies();
}
