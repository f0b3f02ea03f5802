/*
 * Mirrors changes in the shared policy badge region into PolicyBadgeSettingLocalCache. Creates and
 * updates pass the new value for the policy id, and destroys remove that id.
 */
package com.vmware.vcops.analytics.symptomdef;

import java.util.UUID;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeSettingCacheListener extends CacheListenerAdapter<UUID, PolicyBadgeRegionInfo>{

    static Logger logger = LoggerFactory.getLogger(PolicyBadgeSettingCacheListener.class);

    /**
     * Failures are logged and swallowed, so one bad entry does not break event delivery; updates
     * reuse this path because they carry the full new value.
     */
    @Override
    public void afterCreate(EntryEvent<UUID, PolicyBadgeRegionInfo> entry) {
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("Symptom condition cache: " + entry.getKey() + " val:" + entry.getNewValue());
            }
            boolean changed = PolicyBadgeSettingLocalCache.getInstance().updateLocalCache(entry.getKey(), entry.getNewValue());
            if(logger.isDebugEnabled()) {
                logger.debug("Updated policy badge setting local cache for symptomId:" + entry.getKey() + " = " + changed);
            }
        } catch (Exception e) {
            logger.error("Failed to update the local symptom condition cache", e);
        }
    }

    @Override
    public void afterUpdate(EntryEvent<UUID, PolicyBadgeRegionInfo> event) {
        afterCreate(event);
    }
    
    /**
     * Unlike create and update, an exception from removing the local copy is not caught here and
     * goes back to the caller of the listener.
     */
    @Override
    public void afterDestroy(EntryEvent<UUID, PolicyBadgeRegionInfo> entry) {
        if(logger.isDebugEnabled()) {
            logger.debug("Policy badge setting region deleted:: plicyId: " + entry.getKey() + " val:" + entry.getNewValue());
        }
        boolean changed = PolicyBadgeSettingLocalCache.getInstance().removeLocalCache(entry.getKey());
        if(logger.isDebugEnabled()) {
            logger.debug("Deleted Policy badge setting local cache for policyId:" + entry.getKey() + " = " + changed);
        }
    }
}
