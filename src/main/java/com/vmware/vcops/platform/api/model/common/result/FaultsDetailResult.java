/*
 * Gathers the fault alarms of a resource as a flat list of immutable detail records; merge appends
 * the other result's records after this one's, keeping both orders and any repeats. Each record
 * carries the alarm UUID, the event source, start time, object name, event name and status, a
 * rollup number and the descriptions of the affected devices.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The active fault alarms of a resource, with their events and devices.
 */
public class FaultsDetailResult extends PlatformResult {

    private static final long serialVersionUID = -3660917730165280953L;

    /**
     * Owned by this result; the list constructor copies the given entries into it, and a null list
     * is not accepted there.
     */
    private final List<FaultDetailResult> faults = new ArrayList<FaultDetailResult>();

    public FaultsDetailResult() {
    }

    public FaultsDetailResult(List<FaultDetailResult> faults) {
        this.faults.addAll(faults);
    }

    public List<FaultDetailResult> getFaults() {
        return faults;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof FaultsDetailResult) {
            // Appends even when the other result holds the same alarms; nothing compares alarm
            // UUIDs.
            faults.addAll(((FaultsDetailResult) other).faults);
        }
        super.merge(other);
    }

    public static class FaultDetailResult implements Serializable {

        private static final long serialVersionUID = 8735001267793624308L;

        public final UUID alarmUuid;

        public final String eventSource;

        public final long startTime;

        public final String eventObjectName;

        public final String eventName;

        public final String eventStatus;

        public final int rollup;

        /**
         * Stored as given, not copied, so the final field does not stop the list's contents from
         * changing.
         */
        public final List<String> deviceDescriptions;

        public FaultDetailResult(UUID alarmUuid, String eventSource, long startTime, String eventObjectName, String eventName,
                String eventStatus, int rollup, List<String> deviceDescriptions) {
            this.alarmUuid = alarmUuid;
            this.eventSource = eventSource;
            this.startTime = startTime;
            this.eventObjectName = eventObjectName;
            this.eventName = eventName;
            this.eventStatus = eventStatus;
            this.rollup = rollup;
            this.deviceDescriptions = deviceDescriptions;
        }
    }
}
