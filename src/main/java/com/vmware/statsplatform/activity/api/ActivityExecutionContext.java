package com.vmware.statsplatform.activity.api;

/**
 * What a phase of an activity sees of it: its arguments.
 */
public class ActivityExecutionContext {

    private final ActivityExecutionArguments arguments;

    public ActivityExecutionContext(ActivityExecutionArguments arguments) {
        this.arguments = arguments;
    }

    public ActivityExecutionArguments getArguments() {
        return arguments;
    }
}
