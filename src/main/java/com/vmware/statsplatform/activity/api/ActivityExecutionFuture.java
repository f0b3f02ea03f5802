package com.vmware.statsplatform.activity.api;

public class ActivityExecutionFuture {
}
