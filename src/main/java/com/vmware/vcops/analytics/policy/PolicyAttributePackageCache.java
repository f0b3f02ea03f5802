package com.vmware.vcops.analytics.policy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe cache shared by policies inner-class.<br>
 * The cache will be loaded if it is requested and it does not exist.<br>
 * Remember to handle the external hanging old object.
 *
 * @param <K>
 *            - key class
 * @param <V>
 *            - value class
 */
public abstract class PolicyAttributePackageCache<K, V> {
    /**
     * A read lock cannot be upgraded to a write lock in ReentrantReadWriteLock. So get and remove
     * release the read lock before taking the write lock, and then check again.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * A plain HashMap: every access must hold the lock. Null keys and values are never stored, so
     * a null from cache.get always means absent.
     */
    protected Map<K, V> cache = new HashMap<K, V>();

    /**
     * Load and get the value from the database or helper cache.
     *
     * @param key
     * @return the value loaded; <b>null</b> if it cannot be loaded.
     */
    abstract V loadValue(K key);

    /**
     * Get the value of the key.
     *
     * @param key
     * @return the value if it exists in the cache or can be loaded.
     */
    V get(K key) {
        return get(key, true);
    }

    /**
     * Get the value of the key and decide whether to load the value if it does not exist in the cache.
     *
     * @param key
     * @return the value if it exists in the cache or can be loaded.
     */
    V get(K key, boolean loadValueIfNeeded) {
        // Null keys are never cached (put rejects them), so there is nothing to look up or load.
        if (key == null) {
            return null;
        }

        // Read
        lock.readLock().lock();
        // A hit on this read-locked path does not block other readers.
        try {
            V value = cache.get(key);
            if (value != null) {
                return value;
            } else if (!loadValueIfNeeded) {
                return null;
            }
        } finally {
            lock.readLock().unlock();
        }

        // Lazy update
        lock.writeLock().lock();
        try {
            // Double check
            V value = cache.get(key);
            if (value != null) {
                return value;
            }

            // Load the value
            value = loadValue(key);
            if (value != null) {
                cache.put(key, value);
                return value;
            }
        } finally {
            lock.writeLock().unlock();
        }
        return null;
    }

    /**
     * Put the value to the cache mapping the key; replace it if there is an existing value associated with the key.
     *
     * @param key
     * @param value
     * @return the old value being replaced; <b>null</b> if the key or value is null or there is no existing mapping for
     *         the key.
     */
    V put(K key, V value) {
        // Ignoring nulls keeps the rule that a null value from the map means absent.
        if (key == null || value == null) {
            return null;
        }

        lock.writeLock().lock();
        try {
            return cache.put(key, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Remove the cached value of the key.
     *
     * @param key
     * @return the old value being removed; null if the key is not mapped in the cached map; null if the key is not
     *         found.
     */
    V remove(K key) {
        if (key == null) {
            return null;
        }

        // The read-locked check avoids taking the exclusive lock for absent keys. If the key
        // vanishes before the write lock is held, cache.remove still returns null.
        lock.readLock().lock();
        try {
            if (!cache.containsKey(key)) {
                return null;
            }
        } finally {
            lock.readLock().unlock();
        }

        lock.writeLock().lock();
        try {
            return cache.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Check if a key exist in the cache.
     *
     * @param key
     *            the possible key
     * @return <b>true</b> if this map contains a mapping for the key
     */
    boolean contains(K key) {
        if (key == null) {
            return false;
        }
        lock.readLock().lock();
        try {
            return cache.containsKey(key);
        } finally {
            lock.readLock().unlock();
        }
    }

}
