package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks FSDB which metrics of several resources have data in a time range (0 as the end for "up
 * to now"), as plain metric ids.
 */
public class ResourceAvailableMetricsRequest extends TimeRangeRequest {

    private static final long serialVersionUID = -1480617409713255206L;

    public final Priority priority;
    private final Set<Integer> resourceIds;

    public ResourceAvailableMetricsRequest(Set<Integer> resourceIds, Priority priority) {
        this.resourceIds = new HashSet<Integer>(resourceIds);
        this.priority = priority;
    }

    public Set<Integer> getResourceIds() {
        return resourceIds;
    }

    /**
     * The metric ids come without their data type mask.
     */
    public boolean isIdWithMask() {
        return false;
    }
}
