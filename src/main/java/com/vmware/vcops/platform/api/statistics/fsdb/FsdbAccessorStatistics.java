package com.vmware.vcops.platform.api.statistics.fsdb;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the FSDB accessor: how many metric values and resources it saved since the last
 * reset. The accessor counts into live counters and hands out copies.
 */
public class FsdbAccessorStatistics implements Serializable {

    private static final long serialVersionUID = -2716403374912284391L;

    public final AtomicLong numberOfSavedMetrics = new AtomicLong();
    public final AtomicLong numberOfSavedResources = new AtomicLong();

    public FsdbAccessorStatistics() {
    }

    /**
     * A snapshot of the counters of other.
     */
    public FsdbAccessorStatistics(FsdbAccessorStatistics other) {
        numberOfSavedMetrics.set(other.numberOfSavedMetrics.get());
        numberOfSavedResources.set(other.numberOfSavedResources.get());
    }

    public void reset() {
        numberOfSavedMetrics.set(0);
        numberOfSavedResources.set(0);
    }

    public long getNumberOfStoredMetrics() {
        return numberOfSavedMetrics.get();
    }

    public long getNumberOfStoredResources() {
        return numberOfSavedResources.get();
    }
}
