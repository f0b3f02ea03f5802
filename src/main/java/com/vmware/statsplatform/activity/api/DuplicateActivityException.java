package com.vmware.statsplatform.activity.api;

/**
 * Thrown when an activity of the name is registered already.
 */
public class DuplicateActivityException extends Exception {

    private static final long serialVersionUID = 2279841032651460137L;

    public DuplicateActivityException(String activityName) {
        super("Activity " + activityName + " is registered already");
    }
}
