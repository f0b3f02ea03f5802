package com.vmware.vcops.platform.api.model.alarm.query;

/** The fields an alert query filters and sorts by. */
public enum AlertField {
    owner
}
