/*
 * Wraps a list of schedules in a platform result. The constructor copies the given list into its
 * own, and a null argument gives an empty list.
 */
package com.vmware.vcops.platform.api.model.schedule;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.ArrayList;
import java.util.List;

/** The schedules a call returns. */
public class ScheduleBaseResult<T> extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final List<T> schedules = new ArrayList<T>();

    public ScheduleBaseResult(List<T> schedules) {
        if (schedules != null) {
            this.schedules.addAll(schedules);
        }
    }

    public List<T> getSchedules() {
        // Returns the internal list itself, so a caller's changes to it change this result.
        return schedules;
    }
}
