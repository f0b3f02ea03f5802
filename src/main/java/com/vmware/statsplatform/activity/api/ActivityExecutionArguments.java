/*
 * Holds an activity's named Serializable arguments in its own HashMap copy, so they serialize with
 * the activity and phases read them by name.
 */
package com.vmware.statsplatform.activity.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The named arguments of an activity, kept with it until it is done.
 */
public class ActivityExecutionArguments implements Serializable {

    private static final long serialVersionUID = 4520163384079922750L;

    private final HashMap<String, Serializable> arguments;

    public ActivityExecutionArguments(Map<String, Serializable> arguments) {
        this.arguments = new HashMap<String, Serializable>(arguments);
    }

    public Serializable get(String name) {
        return arguments.get(name);
    }

    /**
     * The map returned is the internal copy, so changes to it change these arguments.
     */
    public Map<String, Serializable> asMap() {
        return arguments;
    }
}
