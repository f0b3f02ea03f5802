/*
 * Serializable bean holding one free-form details string, set and read through its accessor pair.
 */
package com.vmware.vcops.platform.common.alarm;

import java.io.Serializable;

/**
 * The details a notification alarm keeps of its notification event.
 */
public class NotificationAlarmInfo implements Serializable {

    private static final long serialVersionUID = 5902386112097538810L;

    private String details;

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        // Null details print as "null" inside the brackets.
        return "NotificationAlarmInfo[" + details + "]";
    }
}
