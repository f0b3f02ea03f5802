/*
 * Keeps the settings held in local resource caches in step with workload policy changes. The
 * filter map tells the policy cache which two element types this listener wants. When a resource's
 * effective policy changes, each given id's local cache has its workload settings refreshed
 * whatever its kind. When a policy's content changes, the policy's resource UUIDs are turned into
 * integer ids and matched against the local primary caches. Those caches then get workload
 * settings and minimum-headroom thresholds reloaded. Exceptions are logged at warn level and not
 * rethrown.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateListener;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This class listens to the policy changes, determines if the updates apply
 * and invokes method to update the settings
 * for the resources that are impacted.
 */
public class WorkloadPolicyChangeListener implements IPolicyCacheUpdateListener {

   /** Logger */
   private static final Logger logger = Logger.getLogger(WorkloadPolicyChangeListener.class);
   /**
    * Maps each policy element type of interest to a set of resource kinds. WORKLOAD gets an empty
    * set and WORKLOAD_MINIMUM_HEADROOM gets the all-kinds key; the policy cache decides what those
    * sets mean. getPolicyContentFilter hands out this same map instance.
    */
   private final Map<PolicyElementType, Set<ResourceKindKey>> workloadSettingsFilter = new HashMap<PolicyElementType, Set<ResourceKindKey>>(1);

   public WorkloadPolicyChangeListener() {
      this.workloadSettingsFilter.put(PolicyElementType.WORKLOAD, Collections.EMPTY_SET);
      this.workloadSettingsFilter.put(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM, Collections.singleton(VMConstants.ALL_RESOURCE_KIND_KEY));
   }

   @Override
   public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter() {
      // We are interested in workload policy element change events
      return this.workloadSettingsFilter;
   }

   @Override
   public void effectiveResourcePolicyChanged(final Set<Integer> resourceIds, final UUID updateId) {
      // One try wraps the whole loop, so an exception from one resource abandons the ids after it
      // in this call.
      try {
         if (resourceIds == null || resourceIds.isEmpty()) {
            return;
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Effective policy changed for resource Ids " + resourceIds);
         }

         ResourceCache resourceCache = null;
         for (final Integer resourceId : resourceIds) {
            if (resourceId == null) {
               continue;
            }
            // Non-local resources yield no usable cache, and the refresh helper returns early on
            // null.
            resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
            // Passing null for the kinds skips the kind check, so every badge cache found here is
            // refreshed.
            refreshWorkloadSettingsIfLocalResource(resourceCache, null /*any resource kind*/);
         }
      } catch (final Exception e) {
         logger.warn("Caught exception while processing workload changes due to effective policy change", e);
      }
   }

   @Override
   public void effectiveGroupPolicyChanged(final boolean isDefaultPolicyChanged) {
      // Nothing to do
   }

   @Override
   public void policyCacheContentChanged(final Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update, final UUID updateId) {
      try {

         if (update == null || update.isEmpty()) {
            // Nothing to do
            return;
         }

         // Fetched once per call and shared by every policy entry in the update.
         final Map<Integer, ResourceCache> localResourceCaches = AnalyticsEngine.getLocalPrimaryResourceCachesWithIds();

         for (final Map.Entry<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> entry : update.entrySet()) {
            final UUID policyId = entry.getKey();
            if (policyId == null) {
               continue;
            }

            final Map<PolicyElementType, Set<ResourceKindKey>> policyContentChange = entry.getValue();
            if (policyContentChange == null || policyContentChange.isEmpty()) {
               logger.warn("Received null or empty workload change for policy id " + policyId);
               continue;
            }

            final Set<UUID> resourceUUIDs = AnalyticsEngine.getPolicyAssociatedResources(policyId);

            if (resourceUUIDs == null || resourceUUIDs.isEmpty()) {
               if (logger.isDebugEnabled()) {
                  logger.debug("No applicable resources were found for policy id " + policyId);
               }
               continue;
            }

            // A set, so a resource reached through several UUIDs is refreshed only once per
            // policy.
            final Set<ResourceCache> resourceCaches = new HashSet<ResourceCache>();
            for (final UUID resourceUuid : resourceUUIDs) {
               // Local caches are keyed by integer id, so each UUID is converted first. Resources
               // without a local primary cache are dropped, so only this node's own caches are
               // touched.
               final Integer resourceId = AnalyticsEngine.getIntegerIdFromUUId(resourceUuid);
               final ResourceCache resourceCache = localResourceCaches.get(resourceId);
               if (resourceCache != null) {
                  resourceCaches.add(resourceCache);
               }
            }

            // Both handlers get the same cache set. Each acts only if its own element type is a
            // key in the change, so an update naming only WORKLOAD skips the headroom reload.
            handleWorkloadUpdates(resourceCaches, policyContentChange);
            handleWorkloadMinimumHeadroomUpdates(resourceCaches, policyId, policyContentChange);
         }
      } catch (final Exception e) {
         logger.warn("Caught exception while processing workload changes due to policy content change", e);
      }
   }

   @Override
   public String getName() {
      return WorkloadPolicyChangeListener.class.getName();
   }

   @Override
   public boolean monitorEffectiveGroupPolicy() {
      return true;
   }

   @Override
   public boolean monitorEffectiveResourcePolicyChange() {
      return true;
   }

   private void handleWorkloadUpdates(final Set<ResourceCache> resourceCaches, final Map<PolicyElementType, Set<ResourceKindKey>> policyContentChanges) {
      // Null when the change does not mention WORKLOAD. For example, {WORKLOAD: {vm kind}} over
      // caches of a vm kind and a host kind refreshes the vm cache and skips the host cache.
      final Set<ResourceKindKey> workloadChangeResourceKinds = policyContentChanges.get(PolicyElementType.WORKLOAD);
      if (workloadChangeResourceKinds != null) {
         for (final ResourceCache resourceCache : resourceCaches) {
            refreshWorkloadSettingsIfLocalResource(resourceCache, workloadChangeResourceKinds);
         }
      }
   }

   private void refreshWorkloadSettingsIfLocalResource(final ResourceCache resourceCache, final Set<ResourceKindKey> affectedKinds) {
      if (resourceCache == null || !(resourceCache instanceof BadgeResourceCache)) {
         return;
      }
      // Only badge resource caches hold workload settings:
      if (resourceCache instanceof BadgeResourceCache) {
         final BadgeResourceCache badgeResourceCache = (BadgeResourceCache) resourceCache;
         final ResourceKindKey kind = badgeResourceCache.getResourceKindKey();
         // A cache with no kind is refreshed whatever the affected set holds. An empty affected
         // set skips every cache that has a kind.
         if (kind != null && affectedKinds != null && !affectedKinds.contains(kind)) {
            // Skip workloads whose kind has not been affected by the policy change.
            return;
         }
         badgeResourceCache.refreshWorkloadPolicySettings();
         if (logger.isDebugEnabled()) {
            logger.debug("Refreshed workload settings due to policy change for resource id " + resourceCache.getResourceUuid());
         }
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("Found non BadgeResourceCache for resource id " + resourceCache.getResourceUuid());
         }
      }
   }

   private void
           handleWorkloadMinimumHeadroomUpdates(final Set<ResourceCache> resourceCaches, final UUID policyId, final Map<PolicyElementType, Set<ResourceKindKey>> policyContentChanges) {
      // Only the key's presence matters; its kind set is ignored, and every placement container
      // cache reloads its threshold for this policy id.
      if (policyContentChanges.containsKey(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM)) {
         for (final ResourceCache resourceCache : resourceCaches) {
            if (resourceCache instanceof PlacementContainerResourceCache) {
               final PlacementContainerResourceCache placementContainerResourceCache = (PlacementContainerResourceCache) resourceCache;
               placementContainerResourceCache.loadClusterHeadroomPercentThreshold(policyId);
            }
         }
      }
   }

}
