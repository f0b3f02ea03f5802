package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Interface to be implemented by classes that have a dependency on the policy cache.
 * Classes requiring such a dependency get notified by the IPolicyCacheUpdateNotifier class whenever
 * the policy cache is modified.
 *
 */
public interface IPolicyCacheUpdateListener
{
	/*
	 * Method used to notify an IPolicyCacheUpdateListener whenever the policy cache contents are modified.
	 * The "update" parameter is a map where the policy UUID is the key, and the value represents
	 * an update for a policy. Each policy update entry is structured as a map with a key representing a
	 * policy element type, and with a value representing the set of resource kinds associated to that
	 * policy element type.
	 *
	 *@param update    A collection of changes to the policy cache
	 */
	void policyCacheContentChanged(Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update,
                                   UUID updateId);

	/*
	 * Function used to get the filters associated to a specific policy element type provided
	 * as a key in an update instance.
	 *
	 * @return    Filtering map with policy element types as keys and resource kind type sets as values
	 */
	public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter();

	/*
	 * Function used to notify an IPolicyCacheUpdateListener that the effective assignment of a policy to a
	 * certain group has changed.
	 */
	void effectiveGroupPolicyChanged(boolean isDefaultPolicyChanged);

	/*
	 * Function used to check if a certain listener wants to be notified if the effective group policy
	 * assignment has changed.
	 */
	boolean monitorEffectiveGroupPolicy();

	/*
	 * Function used to check if a certain listener wants to be notified if the effective resource policy assignment
	 * has changed.
	 */
	boolean monitorEffectiveResourcePolicyChange();

	/*
	 * Function used to notify an IPolicyCacheUpdateListener that the effective assignment of a policy to a
	 * certain resource has changed.
	 */
	void effectiveResourcePolicyChanged(Set<Integer> effectivePolicyUpdatedResources, UUID updateId);

	/*
	 * Function used to get the name of an IPolicyCacheUpdateListener for debug purposes
	 */
	String getName();
}
