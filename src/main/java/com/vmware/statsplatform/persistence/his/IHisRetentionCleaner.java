package com.vmware.statsplatform.persistence.his;

/**
 * Deletes, in the background, the history older than its retention.
 */
public interface IHisRetentionCleaner {

    void start();

    /** Stops the cleaner and waits for it, at most timeout ms (0 for no limit). */
    void stopAndWait(long timeout);
}
