package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks FSDB for the last data point of attributes of several resources (resource id to attribute
 * ids) within a time range.
 */
public class LastDataPointRequest extends TimeRangeRequest {

    private static final long serialVersionUID = -8573606413954427105L;

    public final Priority priority;
    public final Map<Integer, Collection<Integer>> mapResIdToMetricId;

    public LastDataPointRequest(Priority priority, Map<Integer, ? extends Collection<Integer>> mapResIdToMetricId) {
        this.priority = priority;
        this.mapResIdToMetricId = new HashMap<Integer, Collection<Integer>>(mapResIdToMetricId);
    }

    public LastDataPointRequest(Map<Integer, ? extends Collection<Integer>> mapResIdToMetricId) {
        this(Priority.High, mapResIdToMetricId);
    }
}
