/*
 * Holds a serializable request naming one metric id and the priority FSDB serves it with.
 */
package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.io.Serializable;

/**
 * Asks FSDB for the time range in which a metric has data.
 */
public class AvailableTimeRangeRequest implements Serializable {

    private static final long serialVersionUID = 8812240750353012634L;

    public final Priority priority;
    public final long metricId;

    public AvailableTimeRangeRequest(Priority priority, long metricId) {
        this.priority = priority;
        this.metricId = metricId;
    }

    public AvailableTimeRangeRequest(long metricId) {
        // Defaults to High, which comes second in the Priority order after Immediate.
        this(Priority.High, metricId);
    }
}
