/*
 * Builds one API alarm per stored alarm, in the same order; a null input list gives an empty list.
 */
package com.vmware.vcops.controller.retriever;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alarm;

/**
 * Turns stored alarms into the alarms of the API.
 */
public class AlarmService {

    public List<Alarm> createAlarms(List<AlarmData> alarmDatas) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (AlarmData data : alarmDatas == null ? new ArrayList<AlarmData>() : alarmDatas) {
            // Ids are parsed from their UUID strings; a missing resource gives a null resource
            // UUID, and a missing cancel time gives 0.
            alarms.add(new Alarm(UUID.fromString(data.getId().getUUID()),
                    data.getResourceId() == null ? null : UUID.fromString(data.getResourceId().getUUID()), data.getStartTimeUTC(),
                    data.getCancelTimeUTC() == null ? 0L : data.getCancelTimeUTC(), data.getMessageInfo()));
        }
        return alarms;
    }
}
