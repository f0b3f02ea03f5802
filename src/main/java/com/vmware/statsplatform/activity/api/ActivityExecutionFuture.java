package com.vmware.statsplatform.activity.api;

/**
 * The handle of a submitted activity. The node waits on none: an activity that fails for good is
 * logged and removed from its queue.
 */
public class ActivityExecutionFuture {
}
