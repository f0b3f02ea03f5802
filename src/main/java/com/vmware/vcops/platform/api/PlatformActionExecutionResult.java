package com.vmware.vcops.platform.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Outcome of starting an action: how far the execution got and the correlation ids under which
 * the status of its tasks can be followed.
 */
public class PlatformActionExecutionResult extends PlatformResult {

    private static final long serialVersionUID = -4586097346913358431L;

    public enum ExecutionState {
        /** nothing is known of the execution */
        UNKNOWN,
        /** the action started and runs */
        ACTION_STARTED,
        /** the action was never started */
        ACTION_NEVER_STARTED,
        /** the executor did not answer in time */
        ACTION_RESPONSE_TIMEOUT
    }

    private final ExecutionState executionState;
    private final List<String> correlationIds = new ArrayList<String>();

    public PlatformActionExecutionResult(ExecutionState executionState, Collection<String> correlationIds) {
        this.executionState = executionState;
        if (correlationIds != null) {
            this.correlationIds.addAll(correlationIds);
        }
    }

    public PlatformActionExecutionResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.executionState = ExecutionState.UNKNOWN;
    }

    public ExecutionState getExecutionState() {
        return executionState;
    }

    public Collection<String> getCorrelationIds() {
        return correlationIds;
    }
}
