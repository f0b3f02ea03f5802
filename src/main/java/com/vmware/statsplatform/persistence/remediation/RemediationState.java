package com.vmware.statsplatform.persistence.remediation;

/**
 * The state of a remediation job.
 */
public enum RemediationState {
    UNKNOWN, NO_DISPATCH, COMPLETED_SUCCESSFULLY, PARTIAL_SUCCESS, FAILED, CANCELLED, TIME_OUT
}
