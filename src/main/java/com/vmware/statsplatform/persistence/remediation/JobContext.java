/*
 * Pairs a remediation job id with its RemediationState in a serializable holder. Both are fixed at
 * construction, so recording a new state means building a new JobContext.
 */
package com.vmware.statsplatform.persistence.remediation;

import java.io.Serializable;

/**
 * A remediation job and its state.
 */
public class JobContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jobId;
    private final RemediationState jobState;

    public JobContext(String jobId, RemediationState jobState) {
        this.jobId = jobId;
        this.jobState = jobState;
    }

    public String getJobId() {
        return jobId;
    }

    public RemediationState getJobState() {
        return jobState;
    }
}
