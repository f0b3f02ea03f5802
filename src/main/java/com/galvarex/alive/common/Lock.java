package com.galvarex.alive.common;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Handle of a lock that {@link LockManager#lockResource} granted on one resource. It stays locked until
 * {@link LockManager#unlockResource} releases it.
 */
public class Lock<T> {
    private final T resource;
    private final ReentrantLock lock;
    private volatile boolean locked = true;

    Lock(T resource, ReentrantLock lock) {
        this.resource = resource;
        this.lock = lock;
    }

    public boolean isLocked() {
        return locked;
    }

    T getResource() {
        return resource;
    }

    /** Releases the held lock once; returns false when it was already released. */
    boolean release() {
        if (!locked) {
            return false;
        }
        locked = false;
        lock.unlock();
        return true;
    }
}
