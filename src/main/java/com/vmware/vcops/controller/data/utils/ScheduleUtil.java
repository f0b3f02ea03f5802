package com.vmware.vcops.controller.data.utils;

import com.vmware.vcops.platform.api.model.action.ActionSchedule;

/**
 * Launch times of the action schedules.
 */
public final class ScheduleUtil {

    private ScheduleUtil() {
    }

    /**
     * The next launch of the schedule after lastAwake. A schedule holds one launch time and no
     * recurrence, so it launches again only while that time lies ahead; else -1 (no further launch).
     */
    public static long getNextLaunchTime(ActionSchedule schedule, long lastAwake) {
        return schedule.getNextRunAt() > lastAwake ? schedule.getNextRunAt() : -1;
    }
}
