package com.vmware.vcops.platform.api.model.action;

import com.vmware.vcops.platform.api.model.schedule.ScheduleBaseResult;

import java.util.List;
import java.util.Set;

/** The store of the action schedules. */
public interface IActionScheduleService {

    ScheduleBaseResult<ActionSchedule> getAllSchedules();

    /** The schedules among these whose context resource no longer exists or cannot be reached. */
    Set<ActionSchedule> filterActionScheduleWithNonAccessibleResource(List<ActionSchedule> actionSchedules);

    /** Deletes the schedules with these ids, stored under keys with this prefix. */
    void deleteSchedules(String keyPrefix, Set<String> scheduleIds);

    /** Stores the run times and count of the schedule, without the checks of a user's update. */
    void updateScheduleInternal(ActionSchedule actionSchedule);
}
