/*
 * Holds three arrays of per-resource violation values, one for each of the 30, 60 and 90 day
 * windows, together with the time they were computed. It sets them once in the constructor, and
 * only the getters read them.
 */
package com.vmware.statsplatform.persistence;

import java.io.Serializable;

/**
 * The violation indexes of the resources over 30, 60 and 90 days, with the time they were made.
 */
public class ResourceViolationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ResourceViolationValue[] interval30Res;
    private final ResourceViolationValue[] interval60Res;
    private final ResourceViolationValue[] interval90Res;
    private final long updateTimestamp;

    public ResourceViolationInfo(ResourceViolationValue[] interval30Res, ResourceViolationValue[] interval60Res,
            ResourceViolationValue[] interval90Res, long updateTimestamp) {
        // The arrays are stored and handed out by reference, not copied, so a change made to an
        // array through a getter is seen by every holder of this object.
        this.interval30Res = interval30Res;
        this.interval60Res = interval60Res;
        this.interval90Res = interval90Res;
        this.updateTimestamp = updateTimestamp;
    }

    public ResourceViolationValue[] getInterval30Res() {
        return interval30Res;
    }

    public ResourceViolationValue[] getInterval60Res() {
        return interval60Res;
    }

    public ResourceViolationValue[] getInterval90Res() {
        return interval90Res;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }
}
