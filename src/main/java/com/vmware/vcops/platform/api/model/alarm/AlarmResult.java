/*
 * A platform result that also collects alarms. The list is final and is only cleared or appended
 * to, and merge appends the other member's alarms after the base merge of errors and trace.
 */
package com.vmware.vcops.platform.api.model.alarm;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alarm;

import java.util.ArrayList;
import java.util.List;

/** The alarms a call found or changed. */
public class AlarmResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final List<Alarm> alarms = new ArrayList<Alarm>();

    public AlarmResult() {
    }

    /**
     * createErrorResult picks this (String, PlatformTracer) constructor for this type and passes
     * the error's message.
     */
    public AlarmResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }

    /** Replaces the alarms with the given ones. */
    public void setAlarms(List<Alarm> newAlarms) {
        // Cleared in place rather than replaced, so a list taken earlier from getAlarms sees the
        // new content; a null argument just empties it.
        alarms.clear();
        addAlarms(newAlarms);
    }

    public void addAlarms(List<Alarm> moreAlarms) {
        if (moreAlarms != null) {
            alarms.addAll(moreAlarms);
        }
    }

    /** Takes in the alarms of another member's result too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        if (other instanceof AlarmResult && other != this) {
            // Alarms are appended with no duplicate check; merging a result into itself is skipped
            // so its list is not doubled.
            addAlarms(((AlarmResult) other).alarms);
        }
    }
}
