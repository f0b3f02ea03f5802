/*
 * Result for one action job, built from its JobContext on success or, on failure, from an error
 * message and tracer passed to PlatformResult.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.statsplatform.persistence.remediation.JobContext;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The detailed status of an action job.
 */
public class ActionStatusDetailResult extends PlatformResult {

    private static final long serialVersionUID = -2780334410245061977L;

    private JobContext jobContext;

    public ActionStatusDetailResult(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    /**
     * Leaves jobContext null, so getJobContext returns null for an error result.
     */
    public ActionStatusDetailResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public JobContext getJobContext() {
        return jobContext;
    }
}
