package com.galvarex.alive.common.util;

/**
 * A unit of work run by a ThreadPool. The pool marks the item scheduled when it is queued and
 * unscheduled when it has run (or was dropped by shutdownNow), so subclasses can count queued or
 * running items by overriding setScheduled.
 */
public abstract class WorkItem implements Runnable {

    protected boolean scheduled;

    public synchronized void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
