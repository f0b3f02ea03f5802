package com.vmware.statsplatform.persistence.alert;

import com.galvarex.alive.common.util.CommonConstants;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A period in which an alert had one control state (owner, suspension).
 */
public class ControlStateData implements Serializable, Comparable<ControlStateData> {

    private static final long serialVersionUID = 1L;

    /** The end time changes while a state is in a sorted history, so it takes no part. */
    private static final Comparator<ControlStateData> ORDER =
            Comparator.comparingLong((ControlStateData c) -> c.startTimeUTC)
                    .thenComparing(c -> c.controlState, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(c -> c.userID, Comparator.nullsFirst(Comparator.naturalOrder()));

    private CommonConstants.AlertStateEnum controlState;
    private String userID;
    private String notes;
    private long startTimeUTC;
    private long endTimeUTC;

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStartTimeUTC(long startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    public long getEndTimeUTC() {
        return endTimeUTC;
    }

    public void setEndTimeUTC(long endTimeUTC) {
        this.endTimeUTC = endTimeUTC;
    }

    /** By start time; states that start at the same time by state and user. */
    @Override
    public int compareTo(ControlStateData other) {
        return ORDER.compare(this, other);
    }
}
