package com.vmware.vcops.analytics.policy;

import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Interface to allow classes that have a dependency on the policy cache to register to get notified every time
 * the policy cache is modified.
 *
 */
public interface IPolicyCacheUpdateNotifier
{

	/*
	 * Method used to register an IPolicyCacheUpdateListener to get notified whenever the policy cache contents are modified.
	 *
	 *@param listener    The IPolicyCacheUpdateListener that will be notified when the policy cache is modified
	 */
	void registerListener(IPolicyCacheUpdateListener listener);

	/*
	 * Method used to remove an IPolicyCacheUpdateListener, since that listener will no longer be interested
	 * in getting notification updates about the policy cache.
	 *
	 *@param listener    The IPolicyCacheUpdateListener that will be removed from the notification list
	 */
	void removeListener(IPolicyCacheUpdateListener listener);

	/*
	 * Method used to notify the <b>registered</b> IPolicyCacheUpdateListeners of changes to the policy cache
	 * through their policyCacheContentChanged() method.
	 *
	 *@param update    The collection of changes to the policy cache stored in a data structure
	 */
	void sendPolicyCacheUpdateNotification(Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update, UUID updateId);

	/*
	 * Method used to notify the <b>registered</b> IPolicyCacheUpdateListeners through their
	 * effectiveGroupPolicyChanged() method.
	 */
	void sendEffectiveGroupPolicyChangedNotification(boolean isDefaultPolicyChanged);

	/*
	 * Method used to notify IPolicyCacheUpdateListeners through their
	 * effectiveResourcePolicyChanged() method.
	 */
	void sendEffectiveResourcePolicyChangedNotification(Set<Integer> effectiveResourcePolicyUpdatedResources, UUID updateId);

    /**
     * Inform listeners that a new default policy is processed.
     *
     * @param updateId The id of the update.
     */
    void sendDefaultPolicyChangedNotification(UUID updateId);

}
