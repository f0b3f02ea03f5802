package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

/**
 * Asks FSDB which metrics of a resource have data in a time range (0 as the end for "up to now"),
 * as plain metric ids or, with idWithMask, with their data type mask kept.
 */
public class AvailableMetricsRequest extends TimeRangeRequest {

    private static final long serialVersionUID = 3907724196140371855L;

    public final Priority priority;
    public final int resourceId;
    private boolean idWithMask;

    public AvailableMetricsRequest(int resourceId) {
        this.priority = Priority.High;
        this.resourceId = resourceId;
    }

    public boolean isIdWithMask() {
        return idWithMask;
    }

    public void setIdWithMask(boolean idWithMask) {
        this.idWithMask = idWithMask;
    }
}
