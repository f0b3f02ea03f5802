/*
 * Keeps a process-wide, per-policy copy of badge threshold settings, looked up by policy id and
 * then by adapter kind and resource kind. A lookup first reads the map under the read lock. On a
 * miss it asks PolicyBadgeSettingCache with no lock held, then takes the write lock, checks again
 * and stores the result in that policy's PolicyBadgeLocalInfo. updateLocalCache refreshes only
 * policies already held here, and removeLocalCache drops one, so a dropped policy is loaded again
 * by its next lookup.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeSettingLocalCache {
   static Logger logger = LoggerFactory.getLogger(PolicyBadgeSettingLocalCache.class);

   // instance
   private static PolicyBadgeSettingLocalCache instance = new PolicyBadgeSettingLocalCache();

   /**
    * Guards the plain HashMap below, which is not thread-safe: every read of it happens under the
    * read or write lock, and every change under the write lock.
    */
   private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

   // policy id -> local badge settings of that policy
   private Map<UUID, PolicyBadgeLocalInfo> policyBadgeSettingsLocalCache;

   /**
    * Private so that the single eagerly created instance is the only one.
    */
   private PolicyBadgeSettingLocalCache() {
      policyBadgeSettingsLocalCache = new HashMap<UUID, PolicyBadgeLocalInfo>();
   }

   /** instance factory */
   public static PolicyBadgeSettingLocalCache getInstance() {
      return instance;
   }

   /**
    * Returns the cached setting, or loads it. Returns null only when PolicyBadgeSettingCache has
    * nothing for the policy, and throws RuntimeException when the loaded info still lacks this
    * adapter and resource kind pair.
    */
   public BadgeThresholdSettingsWrapper getBadgeThresholdSetting(UUID policyId, String adapterKind, String resourceKind) {
      // Get from local cache.
      // get lock on local cache
      lock.readLock().lock();
      try {
         BadgeThresholdSettingsWrapper bts = getFromLocalCache(policyId, adapterKind, resourceKind);
         if (bts != null) {
            logger.debug("BTS found in local policy badge cache, returning it. policyId: " + policyId);
            return bts;
         }
         // if its null, we need to get it from the Region and add it to local cache
         logger.debug("BTS is null, we need to get from region. policyId: " + policyId);
      } finally {
         // The read lock must be released before the write lock is taken, since
         // ReentrantReadWriteLock does not upgrade a held read lock to a write lock.
         lock.readLock().unlock();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Getting policy badge setting from policy badge region. policyId: " + policyId + " ak: " + adapterKind
               + " rk: " + resourceKind);
      }

      // query region and construct info for the policyId
      PolicyBadgeRegionInfo policySettingFromRegion =
            PolicyBadgeSettingCache.getInstance().getBadgeThresholdSetting(policyId, adapterKind, resourceKind);
      // Nothing is cached on this path, so every later lookup for the same ids queries the region
      // again.
      if (policySettingFromRegion == null) {
         logger.error("Policy setting returned from region for policyId:" + policyId + " is null");
         return null;
      }

      lock.writeLock().lock();
      try {
         // Another thread may have stored this setting between the read unlock and the write lock,
         // so the map is checked again and that copy is returned instead of building a second one.
         BadgeThresholdSettingsWrapper bts = getFromLocalCache(policyId, adapterKind, resourceKind);
         if (bts != null) {
            return bts;
         }
         // add Policy data to local cache
         return addAndGetLocalSetting(policySettingFromRegion, policyId, adapterKind, resourceKind);
      } finally {
         lock.writeLock().unlock();
      }

   }

   private BadgeThresholdSettingsWrapper getFromLocalCache(UUID policyId, String adapterKind, String resourceKind) {
      PolicyBadgeLocalInfo policySetting = policyBadgeSettingsLocalCache.get(policyId);
      if (policySetting == null) {
         return null;
      }

      return policySetting.getSetting(adapterKind, resourceKind);
   }

   /**
    * Caller holds the write lock. Builds or extends the policy's entry, then reads the setting
    * back. A missing setting is a hard error, and the exception leaves getBadgeThresholdSetting
    * after its finally block has released the lock.
    */
   private BadgeThresholdSettingsWrapper addAndGetLocalSetting(PolicyBadgeRegionInfo policySettingFromRegion, UUID policyId,
         String adapterKind, String resourceKind) {
      PolicyBadgeLocalInfo policySetting =
            createPolicyBadgeInfo(policySettingFromRegion, policyId, adapterKind, resourceKind);

      BadgeThresholdSettingsWrapper bts = policySetting.getSetting(adapterKind, resourceKind);
      if (bts == null) {
         logger.error("addAndGetLocalSetting: BTS null.policyId:" + policyId + " ak:" + adapterKind + " rk:"
               + resourceKind);
         throw new RuntimeException("addAndGetLocalSetting: BTS null.policyId:" + policyId + " ak:"
               + adapterKind + " rk:" + resourceKind);
      }

      return bts;

   }

   /**
    * The policy's existing entry is reused, so settings already built for other adapter and
    * resource kinds of the same policy stay; only the first lookup for a policy creates a new
    * entry.
    */
   private PolicyBadgeLocalInfo createPolicyBadgeInfo(PolicyBadgeRegionInfo policySettingFromRegion,
         UUID policyId, String adapterKind, String resourceKind) {
      /*
       * This method is called after doing a lock on local cache, therefore we can return
       * object stored in the cache.
       */
      PolicyBadgeLocalInfo policySetting = policyBadgeSettingsLocalCache.get(policyId);
      if (policySetting == null) {
         policySetting = new PolicyBadgeLocalInfo(policyId);
         PolicyBadgeLocalInfo existingPolicySetting =
               policyBadgeSettingsLocalCache.put(policyId, policySetting);
         if (existingPolicySetting != null)
            policySetting = existingPolicySetting;
      }

      // Adds or refreshes the threshold for this one adapter and resource kind pair from the
      // region data.
      policySetting.createBadgeThreshold(policySettingFromRegion, adapterKind, resourceKind);
      return policySetting;
   }

   /**
    * Package-private. Returns false for null arguments or a policy not held locally, otherwise
    * whatever PolicyBadgeLocalInfo.update reports; it never adds a policy, so uncached policies
    * are only filled by a later lookup.
    */
   boolean updateLocalCache(UUID policyId, PolicyBadgeRegionInfo policySetting) {
      if (policyId == null) {
         logger.info("updateLocalCache: policyId is null");
         return false;
      }
      if (policySetting == null) {
         logger.info("updateLocalCache: policySetting is null. policyId:" + policyId);
         return false;
      }

      lock.writeLock().lock();
      try {
         PolicyBadgeLocalInfo oldPolicySetting = policyBadgeSettingsLocalCache.get(policyId);
         if (oldPolicySetting == null)
            return false;

         return oldPolicySetting.update(policySetting);
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * Returns true only when an entry for the policy was present and removed.
    */
   public boolean removeLocalCache(UUID policyId) {
      if (policyId == null) {
         logger.info("removeLocalCache: policyId is null");
         return false;
      }

      lock.writeLock().lock();
      try {
         PolicyBadgeLocalInfo oldPolicySetting = policyBadgeSettingsLocalCache.remove(policyId);
         if (oldPolicySetting != null)
            return true;
      } finally {
         lock.writeLock().unlock();
      }

      return false;
   }

}
