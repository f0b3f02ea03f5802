package com.galvarex.alive.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An event that threads wait for. A manual-reset event stays set until resetEvent(); an
 * auto-reset event is cleared by the wait that sees it. Events built on a caller's lock can be
 * waited for while the caller holds that lock.
 */
public class SyncEvent {

    private final boolean manualReset;
    private final Lock lock;
    private final Condition signalled;
    private boolean set;

    public SyncEvent(boolean manualReset) {
        this(manualReset, new ReentrantLock());
    }

    public SyncEvent(boolean manualReset, Lock lock) {
        this.manualReset = manualReset;
        this.lock = lock;
        this.signalled = lock.newCondition();
    }

    public void setEvent() {
        lock.lock();
        try {
            set = true;
            signalled.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void resetEvent() {
        lock.lock();
        try {
            set = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Whether the event is set, without waiting and without resetting it.
     */
    public boolean checkEvent() {
        lock.lock();
        try {
            return set;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits up to timeoutMillis for the event. Returns true when it was set; an auto-reset event
     * is cleared then. An interrupt ends the wait and is consumed by it, so that later waits wait
     * again.
     */
    public boolean waitForEvent(long timeoutMillis) {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            while (!set && nanos > 0) {
                nanos = signalled.awaitNanos(nanos);
            }
            boolean result = set;
            if (result && !manualReset) {
                set = false;
            }
            return result;
        } catch (InterruptedException e) {
            return false;
        } finally {
            lock.unlock();
        }
    }
}
