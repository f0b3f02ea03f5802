/*
 * Adds time-based wait and cancel cycles to the HTObjectWrapper condition check, and leaves
 * violation detection to the parent. Violation and inbound calls restart one shared cycle start
 * time only when the state flips. The two checks compare the current time with that start plus
 * (count - 1) monitoring intervals.
 */
package com.galvarex.analytics.dataobject;

import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PropertyHTObjectWrapper extends HTObjectWrapper {

    private static final Logger logger = Logger.getLogger(PropertyHTObjectWrapper.class);
    private long cycleTimestamp = -1L;
    private boolean active = false; 

    private static final long SECS_30 = TimeUnit.SECONDS.toMillis(30);
    
    public PropertyHTObjectWrapper(SymptomConditionInfo conditionInfo, boolean isKpi) {
        super(conditionInfo, isKpi);
    }
    private void setCycleTimestamp(long ts){
        // Backdating by 30 s lets a check that arrives slightly early at an interval boundary
        // still pass.
        cycleTimestamp = ts - SECS_30;
    }
    @Override
    public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
        if (cycleTimestamp == -1){
            setCycleTimestamp(currentTs);
        }
        int monitoringInterval = getMonitoringInterval(resourceId);
        // Example: a 10 minute interval with wc = 2 needs 600000 ms past the cycle start; a wc of
        // 0 or 1 needs none.
        long ts = TimeUnit.MINUTES.toMillis(monitoringInterval * (wc > 0 ? wc - 1 : 0));
        if (currentTs >= cycleTimestamp + ts){
            return true;
        }else {
            return false;
        }
    }
    @Override
    public boolean checkCancelCyle(int cc, long currentTs, int resourceId){
        if (cycleTimestamp == -1){
            setCycleTimestamp(currentTs); 
        }
        int monitoringInterval = getMonitoringInterval(resourceId);
        long ts = TimeUnit.MINUTES.toMillis(monitoringInterval * (cc > 0 ? cc - 1 : 0));
        if (currentTs >= cycleTimestamp + ts){
            return true;
        }else {
            return false;
        }
    }
    

    /**
     * Only the first call or a switch from inbound restarts the cycle; a run of violations keeps
     * the original start.
     */
    @Override
    public void incrementViolationCounter(long timestamp) {
        if (cycleTimestamp == -1){
            setCycleTimestamp(timestamp);
            active = true;
        }
        // switching from inbound to violation restarts the cycle
        if (!active){
            setCycleTimestamp(timestamp);
            active = true;
        }
    }

    @Override
    public void incrementInboundCounter(long timestamp) {        
        if (cycleTimestamp == -1){
            setCycleTimestamp(timestamp);
            active = false;
        }
        if (active){
            setCycleTimestamp(timestamp);
            active = false;
        }
    }
    @Override
    public String printViolationCounters() {
        return "PropertyCounters [cycleTimestamp=" + cycleTimestamp + "]";
    }
    /**
     * Clears only the start time; active stays as it was until the next increment call.
     */
    @Override
    public void resetCounters() {
        cycleTimestamp = -1L;
    }
}
