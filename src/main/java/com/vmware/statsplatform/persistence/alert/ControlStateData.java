package com.vmware.statsplatform.persistence.alert;

import com.galvarex.alive.common.util.CommonConstants;

import java.io.Serializable;

/**
 * A period in which an alert had one control state (owner, suspension); sorts by start time.
 */
public class ControlStateData implements Serializable, Comparable<ControlStateData> {

    private static final long serialVersionUID = 1L;

    private CommonConstants.AlertStateEnum controlState;
    private String userID;
    private String notes;
    private long startTimeUTC;
    private long endTimeUTC;

    public CommonConstants.AlertStateEnum getControlState() {
        return controlState;
    }

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getStartTimeUTC() {
        return startTimeUTC;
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

    @Override
    public int compareTo(ControlStateData other) {
        return Long.compare(startTimeUTC, other.startTimeUTC);
    }
}
