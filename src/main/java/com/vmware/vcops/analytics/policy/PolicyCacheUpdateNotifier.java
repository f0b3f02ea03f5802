/*
 * Keeps a concurrent set of policy cache listeners and fans notifications out to them on a shared
 * pool of five threads. For content updates, each listener's filter trims the per-policy map of
 * element types to resource kind keys before a task is queued. Listeners with a null filter or an
 * empty trimmed result get nothing. Effective group and resource policy changes go only to
 * listeners whose monitor flag is set. Deliveries to different listeners can overlap and finish in
 * any order, and a listener's exception is only logged.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.util.CopyUtil;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class PolicyCacheUpdateNotifier implements IPolicyCacheUpdateNotifier {
    private final static Logger logger = Logger.getLogger(PolicyCacheUpdateNotifier.class);
    private final static int THREAD_POOL_COUNT = 5;

    /**
     * Used as a concurrent set: the Boolean value is ignored, and registering the same listener
     * twice keeps one entry. Iteration during a send is weakly consistent, so a listener added or
     * removed meanwhile may or may not be notified.
     */
    private final Map<IPolicyCacheUpdateListener, Boolean> listeners = new ConcurrentHashMap<IPolicyCacheUpdateListener, Boolean>();

    /**
     * All notification kinds share this pool, so at most five listener calls run at once and the
     * rest wait in its queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_COUNT);

    @Override
    public void registerListener(IPolicyCacheUpdateListener listener) {
        // Null is ignored here and in removeListener because ConcurrentHashMap rejects null keys.
        if (listener != null) {
            listeners.put(listener, true);
        }
    }

    @Override
    public void removeListener(IPolicyCacheUpdateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void sendPolicyCacheUpdateNotification(Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyCacheUpdates,
                                                  final UUID updateId) {
        Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> listenerUpdates;
        for (final IPolicyCacheUpdateListener listener : listeners.keySet()) {
            // An empty filter map means every update. Otherwise each key is an element type, and
            // its value lists the wanted resource kind keys, where an empty set means all keys of
            // that type.
            Map<PolicyElementType, Set<ResourceKindKey>> filter = listener.getPolicyContentFilter();
            if (filter == null) {
                // listener is not interested in policy content updates.
                continue;
            }
            listenerUpdates = getFilteredPolicyCacheUpdate(policyCacheUpdates, filter);
            if (!listenerUpdates.isEmpty()) {
                // A final reference is needed because listenerUpdates is reassigned on each pass,
                // and an anonymous class can only capture final locals.
                final Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> finalListenerUpdates = listenerUpdates;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Catching here keeps one listener's failure from reaching the pool thread
                        // or affecting the tasks of other listeners.
                        try {
                            listener.policyCacheContentChanged(finalListenerUpdates, updateId);
                        } catch (Exception e) {
                            logger.error("Failed to send policy cache update notification, listener " + listener.getName() + " error:" +
                                         e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }

    private Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> getFilteredPolicyCacheUpdate
            (Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyCacheUpdates,
             Map<PolicyElementType, Set<ResourceKindKey>> filter) {
        // A listener with an empty filter gets a deep copy of the whole input.
        if (filter.isEmpty()) {
            return (Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>>) CopyUtil.deepCopy(policyCacheUpdates);
        }
        Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> newPolicyCacheUpdates = new HashMap<UUID,
                Map<PolicyElementType, Set<ResourceKindKey>>>();
        for (Map.Entry<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> policyUpdateEntry : policyCacheUpdates.entrySet()) {
            UUID policyId = policyUpdateEntry.getKey();
            Map<PolicyElementType, Set<ResourceKindKey>> cacheUpdates = policyUpdateEntry.getValue();
            // A null or empty element map is kept as it is, whatever the filter says, so every
            // listener with a non-null filter still hears about such reloads or removals.
            if (cacheUpdates == null || cacheUpdates.isEmpty()) {
                newPolicyCacheUpdates.put(policyId, cacheUpdates);
                logger.info("Reload or remove policy, id=" + policyId);
            } else {
                Map<PolicyElementType, Set<ResourceKindKey>> updates = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
                // Example: with input {P1: {A: {k1,k2}}} and filter {A: {k2,k3}}, only k2 reaches
                // addUpdatedPolicyElement. With filter {B: {}} nothing matches, updates stays
                // empty and P1 is dropped.
                for (Map.Entry<PolicyElementType, Set<ResourceKindKey>> wantedUpdates : filter.entrySet()) {
                    PolicyElementType policyElementType = wantedUpdates.getKey();
                    Set<ResourceKindKey> cacheResourceKindKeys = cacheUpdates.get(policyElementType);
                    if (cacheResourceKindKeys != null) {
                        Set<ResourceKindKey> wantedResourceKindKeys = wantedUpdates.getValue();
                        // A null wanted set adds nothing for this element type.
                        if (wantedResourceKindKeys == null) {
                            logger.warn("Wanted resourceKindKey is null");
                        } else if (wantedResourceKindKeys.isEmpty()) {
                            // An empty wanted set takes every key the update has for this type.
                            updates.put(policyElementType, (Set<ResourceKindKey>) CopyUtil.deepCopy(cacheResourceKindKeys));
                        } else {
                            for (ResourceKindKey wantedResourceKindKey : wantedResourceKindKeys) {
                                if (cacheResourceKindKeys.contains(wantedResourceKindKey)) {
                                    PolicyContentUpdateResolver.addUpdatedPolicyElement(policyElementType, wantedResourceKindKey, updates);
                                }
                            }
                        }
                    }
                }
                // Leaving out policies that match nothing is what lets the caller skip a listener
                // when the whole result is empty.
                if (!updates.isEmpty()) {
                    newPolicyCacheUpdates.put(policyId, updates);
                }
            }
        }
        return newPolicyCacheUpdates;
    }

    @Override
    public void sendEffectiveGroupPolicyChangedNotification(final boolean isDefaultPolicyChanged) {
        for (final IPolicyCacheUpdateListener listener : listeners.keySet()) {
            if (listener.monitorEffectiveGroupPolicy()) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.effectiveGroupPolicyChanged(isDefaultPolicyChanged);
                        } catch (Exception e) {
                            logger.error("Failed to send effective group policy changed notification, listener " + listener.getName() + " error:" +
                                         e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void sendEffectiveResourcePolicyChangedNotification(final Set<Integer> resourceUuids, final UUID updateId) {
        for (final IPolicyCacheUpdateListener listener : listeners.keySet()) {
            if (listener.monitorEffectiveResourcePolicyChange()) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.effectiveResourcePolicyChanged(resourceUuids, updateId);
                        } catch (Exception e) {
                            logger.error("Failed to send effective Resource policy changed notification, listener " + listener.getName() + " error:" +
                                         e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void sendDefaultPolicyChangedNotification(UUID defaultPolicyId) {
        // This notification reaches no listener. It runs on the caller's thread and only records
        // the new default policy id on AnalyticsEngine.
        AnalyticsEngine.setDefaultPolicyId(defaultPolicyId);
    }
}
