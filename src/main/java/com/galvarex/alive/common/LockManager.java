package com.galvarex.alive.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Per-resource mutual exclusion inside this process. A thread that holds the lock of a resource may take it
 * again. The lock of a resource is dropped from the table when its last holder or waiter leaves.
 */
public class LockManager {
    private static final Logger logger = Logger.getLogger(LockManager.class);

    /** how long {@link #lockResource(Object)} waits for the lock, in ms */
    public static final long DEFAULT_LOCK_TIMEOUT = 30000L;

    private static final Map<Object, Entry> locks = new HashMap<Object, Entry>();

    private static class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    /**
     * Waits at most {@link #DEFAULT_LOCK_TIMEOUT} ms for the lock of the resource.
     * @return the held lock, or null when the wait timed out
     */
    public static <T> Lock<T> lockResource(T resource) {
        return lockResource(resource, DEFAULT_LOCK_TIMEOUT);
    }

    /**
     * Waits at most timeout ms for the lock of the resource.
     * @return the held lock, or null when the wait timed out or was interrupted
     */
    public static <T> Lock<T> lockResource(T resource, long timeout) {
        Entry entry;
        synchronized (locks) {
            entry = locks.get(resource);
            if (entry == null) {
                entry = new Entry();
                locks.put(resource, entry);
            }
            entry.users++;
        }
        boolean acquired = false;
        try {
            acquired = entry.lock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (acquired) {
            return new Lock<T>(resource, entry.lock);
        }
        leave(resource);
        logger.warn("Unable to lock resource " + resource + " within " + timeout + " ms");
        return null;
    }

    /** Releases a lock taken by lockResource; a null or already released lock is ignored. */
    public static <T> void unlockResource(Lock<T> lock) {
        if (lock != null && lock.release()) {
            leave(lock.getResource());
        }
    }

    private static void leave(Object resource) {
        synchronized (locks) {
            Entry entry = locks.get(resource);
            if (entry != null && --entry.users == 0) {
                locks.remove(resource);
            }
        }
    }
}
