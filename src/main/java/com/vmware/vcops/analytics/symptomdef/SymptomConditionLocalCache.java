/*
 * Keeps a process-wide, per-policy copy of symptom conditions, filled lazily from
 * SymptomConditionCache. A lookup first searches under the read lock; on a miss it deep-copies the
 * condition from SymptomConditionCache with no lock held, then takes the write lock, searches
 * again, and only then stores the copy in the policy's PolicySymptomCondition, creating that
 * holder on first use. One ReentrantReadWriteLock guards the plain HashMap and every holder in it,
 * and updates and removals take the write lock.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.util.CopyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. This cache hold the SymptomConditions per policy
 */
public class SymptomConditionLocalCache {

    static Logger logger = LoggerFactory.getLogger(SymptomConditionLocalCache.class);
    /**
     * Created eagerly at class load; the private constructor makes getInstance the only access
     * point.
     */
    private static SymptomConditionLocalCache instance = new SymptomConditionLocalCache();

    private ReentrantReadWriteLock lock;
    /**
     * A plain HashMap, so each read or write of it, and of the holders it contains, must happen
     * while holding lock.
     */
    private Map<UUID, PolicySymptomCondition> symptomConditionLocalCache;

    private SymptomConditionLocalCache() {
        lock = new ReentrantReadWriteLock();
        symptomConditionLocalCache = new HashMap<UUID, PolicySymptomCondition>();
    }

    public static SymptomConditionLocalCache getInstance() {
        return instance;
    }

    /**
     * 1. Read the SymptomCondition from local cache. 2. If the SymptomCondition is not found then get it from
     * SymptomConditionCache 4. Hold the write lock and insert the new SymptomConditionInfo in
     * SymptomCondition
     */
    public SymptomConditionInfo getSymptomCondition(final String symptomId, final UUID policyId) {
        // Null ids produce an error log and a null result, not an exception.
        if (policyId == null) {
            logger.error("Policy id cannot be null");
            return null;
        }
        if (symptomId == null) {
            logger.error("Symptom id cannot be null");
            return null;
        }

        // try to get from local cache
        lock.readLock().lock();
        try {
            final SymptomConditionInfo cachedCondition = getSymptomConditionInfo(policyId, symptomId);
            if (cachedCondition != null) {
                return cachedCondition;
            }
        } finally {
            lock.readLock().unlock();
        }

        // couldn't find it in the local cache; take a deep copy from the SymptomConditionCache
        final SymptomConditionInfo newCondition = getConditionFromRegion(policyId, symptomId);
        // Null means the source cache had no such condition or the copy failed; nothing is stored,
        // so a later call tries again.
        if (newCondition == null) {
            return null;
        }

        lock.writeLock().lock();
        try {
            // check again if the someother thead made an entry while we were waiting for write lock
            final SymptomConditionInfo cachedCondition = getSymptomConditionInfo(policyId, symptomId);
            if (cachedCondition != null) {
                return cachedCondition;
            }

            PolicySymptomCondition policySympConditions = symptomConditionLocalCache.get(policyId);
            if (policySympConditions == null) {
                policySympConditions = new PolicySymptomCondition();
                symptomConditionLocalCache.put(policyId, policySympConditions);
            }
            // The holder for the policy is created on the first condition stored for it.
            return policySympConditions.addCondition(policyId, symptomId, newCondition);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The caller must already hold the read or write lock.
     */
    private SymptomConditionInfo getSymptomConditionInfo(final UUID policyId, final String symptomId) {
        final PolicySymptomCondition policySympConditions = symptomConditionLocalCache.get(policyId);
        if (policySympConditions == null) {
            return null;
        }
        return policySympConditions.getCondition(symptomId);
    }

    private SymptomConditionInfo getConditionFromRegion(final UUID policyId, final String symptomId) {
        try {
            final SymptomConditionInfo conditionFromRegion =
                    SymptomConditionCache.getInstance().getSymptomCondition(symptomId, policyId);
            if (conditionFromRegion == null) {
                return null;
            }
            // Deep copy, so changes to the local entry, such as setCondition, do not reach the
            // object held by SymptomConditionCache.
            return (SymptomConditionInfo) CopyUtil.deepCopy(conditionFromRegion);
        } catch (final Exception e) {
            logger.error("Error while doing a deep copy of Symptom condition. symptomId: " + symptomId, e);
            return null;
        }
    }

    /**
     * Merges only into a policy already loaded here; an unknown policy returns false and is not
     * added, leaving it to be loaded lazily by getSymptomCondition. Otherwise the result comes
     * from PolicySymptomCondition.update.
     */
    public boolean updateLocalCache(final UUID policyId, final PolicySymptomCondition policySymptomCondition) {
        if (policyId == null) {
            logger.info("policyId is null");
            return false;
        }
        if (policySymptomCondition == null) {
            logger.info("policySymptomCondition is null, policyId: " + policyId);
            return false;
        }

        lock.writeLock().lock();
        try {
            final PolicySymptomCondition oldPolicySymptomCondition = symptomConditionLocalCache.get(policyId);
            if (oldPolicySymptomCondition == null) {
                return false;
            }
            return oldPolicySymptomCondition.update(policySymptomCondition);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns true only when an entry existed; the next lookup for that policy reloads from
     * SymptomConditionCache.
     */
    public boolean removeLocalCache(final UUID policyId) {
        if (policyId == null) {
            logger.info("policyId is null");
            return false;
        }
        lock.writeLock().lock();
        try {
            final PolicySymptomCondition oldPolicySymptomCondition = symptomConditionLocalCache.remove(policyId);
            if (oldPolicySymptomCondition != null) {
                return true;
            }
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

}
