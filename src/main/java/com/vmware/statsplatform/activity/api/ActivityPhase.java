package com.vmware.statsplatform.activity.api;

/**
 * One step of an activity. It returns the id of the phase that follows, or null when the activity
 * is done; when it fails, the activity asks it whether and when to run it again.
 */
public interface ActivityPhase {

    String getId();

    String execute(ActivityExecutionContext context) throws Exception;

    boolean shouldRetry(ActivityExecutionContext context, int retryCount, Exception e);

    /** the wait before the next try, in ms */
    long getRetryDelay(ActivityExecutionContext context, int retryCount, Exception e);
}
