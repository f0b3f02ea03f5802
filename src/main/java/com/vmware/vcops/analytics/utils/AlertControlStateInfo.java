/*
 * Holds a serializable pair made of an alert control state and a suspend-until time. Both are set
 * in the constructor and can be replaced through setters. No value is checked, so a null state, or
 * a zero or negative time, is stored as given.
 */
package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.util.CommonConstants;

import java.io.Serializable;

public class AlertControlStateInfo implements Serializable {
    private CommonConstants.AlertStateEnum controlState;
    private long suspendUntilUTC;

    public AlertControlStateInfo(CommonConstants.AlertStateEnum controlState, long suspendUntilUTC) {
        this.controlState = controlState;
        this.suspendUntilUTC = suspendUntilUTC;
    }

    public CommonConstants.AlertStateEnum getControlState() {
        return controlState;
    }

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public long getSuspendUntilUTC() {
        return suspendUntilUTC;
    }

    public void setSuspendUntilUTC(long suspendUntilUTC) {
        this.suspendUntilUTC = suspendUntilUTC;
    }
}
