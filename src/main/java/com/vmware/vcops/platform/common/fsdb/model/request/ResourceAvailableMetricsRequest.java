package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks FSDB which metrics of several resources have data in a time range (all of it by default).
 */
public class ResourceAvailableMetricsRequest implements Serializable {

    private static final long serialVersionUID = -1480617409713255206L;

    public final Priority priority;
    private final Set<Integer> resourceIds;
    private long startTime;
    private long endTime;
    private boolean idWithMask;

    public ResourceAvailableMetricsRequest(Set<Integer> resourceIds, Priority priority) {
        this.resourceIds = new HashSet<Integer>(resourceIds);
        this.priority = priority;
    }

    public Set<Integer> getResourceIds() {
        return resourceIds;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isIdWithMask() {
        return idWithMask;
    }
}
