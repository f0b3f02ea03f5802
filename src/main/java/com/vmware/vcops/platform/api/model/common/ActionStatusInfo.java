/*
 * Pairs a job id with the date its action run completed; both are set once by the constructor.
 */
package com.vmware.vcops.platform.api.model.common;

import java.io.Serializable;
import java.util.Date;

/**
 * The status of one action run of a job.
 */
public class ActionStatusInfo implements Serializable {

    private static final long serialVersionUID = -4464036914937260081L;

    private final String jobId;

    /**
     * The Date object is stored and returned as passed, so changing it elsewhere changes this
     * value.
     */
    private final Date completedDate;

    public ActionStatusInfo(String jobId, Date completedDate) {
        this.jobId = jobId;
        this.completedDate = completedDate;
    }

    public String getJobId() {
        return jobId;
    }

    public Date getCompletedDate() {
        return completedDate;
    }
}
