package com.galvarex.alive.common.util;

import org.apache.log4j.Logger;

/**
 * Base of the node's long-running threads. A subclass's run() polls checkStopEvent() or sleeps in
 * waitForStopEvent(); signalStopAndWait() sets the stop event and waits for run() to return.
 */
public abstract class BaseThread extends Thread {

    private static final Logger logger = Logger.getLogger(BaseThread.class);

    private final SyncEvent stopEvent = new SyncEvent(true);

    public BaseThread() {
        super();
    }

    public BaseThread(String name) {
        super(name);
    }

    /**
     * True once a stop was signalled.
     */
    protected boolean checkStopEvent() {
        return stopEvent.checkEvent();
    }

    /**
     * Sleeps up to timeoutMillis; returns true at once when a stop is signalled.
     */
    protected boolean waitForStopEvent(long timeoutMillis) {
        return stopEvent.waitForEvent(timeoutMillis);
    }

    /**
     * Signals the stop, interrupts a run() that sleeps or waits otherwise, and waits until the
     * thread has finished.
     */
    public void signalStopAndWait() {
        stopEvent.setEvent();
        if (Thread.currentThread() == this || !isAlive()) {
            return;
        }
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for " + getName() + " to stop");
            Thread.currentThread().interrupt();
        }
    }
}
