/*
 * Wraps a single time range as a platform result; on merge it keeps the first non-null range met,
 * then lets the base class merge the rest.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.TimeRange;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The time range in which a metric has data.
 */
public class TimeRangeResult extends PlatformResult {

    private static final long serialVersionUID = 7790417813628051436L;

    private TimeRange timeRange;

    public TimeRangeResult(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public TimeRangeResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public TimeRangeResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public void merge(PlatformResult other) {
        // A range already held is kept, so merging A then B keeps A; only an empty result takes
        // the other's range, which may itself be null.
        if (other instanceof TimeRangeResult && timeRange == null) {
            timeRange = ((TimeRangeResult) other).timeRange;
        }
        super.merge(other);
    }
}
