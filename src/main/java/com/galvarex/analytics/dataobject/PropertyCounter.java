/*
 * Standalone time-based cycle counter for property conditions. The increment methods restart a
 * cycle start time whenever the state flips between violation and inbound. Both cycle checks share
 * one test of how many monitoring intervals have passed since that start.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class PropertyCounter implements ViolationInboundCounter, Serializable {
    private long cycleTimestamp = -1L;
    private boolean active = false; 

    private static final long SECS_30 = TimeUnit.SECONDS.toMillis(30);
    
    private void setCycleTimestamp(long ts){
        cycleTimestamp = ts - SECS_30;
    }
    
    @Override
    public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
        return checkCycle(wc, currentTs, resourceId);
    }

    @Override
    public boolean checkCancelCyle(int cc, long currentTs, int resourceId){
        return checkCycle(cc, currentTs, resourceId);
    }

    /**
     * Passes once currentTs reaches the cycle start plus (cycle - 1) intervals, or at once when
     * cycle is 1 or less. If no cycle has been started, this first call starts one at currentTs
     * minus 30 s.
     */
    private boolean checkCycle(int cycle, long currentTs, int resourceId){
        if (cycleTimestamp == -1){
            setCycleTimestamp(currentTs);
        }
        int monitoringInterval = ThresholdObjectWrapper.getMonitoringInterval(resourceId);
        long ts = TimeUnit.MINUTES.toMillis(monitoringInterval * (cycle > 0 ? cycle - 1 : 0));
        if (currentTs >= cycleTimestamp + ts){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void incrementViolationCounter(long timestamp) {
        // Returns right after the first start, so the flip test below runs only on later calls.
        if (cycleTimestamp == -1){
            setCycleTimestamp(timestamp);
            active = true;
            return;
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
            return;
        }
        if (active){
            setCycleTimestamp(timestamp);
            active = false;
        }
    }
    
    @Override
    public void resetCounters() {
        cycleTimestamp = -1L;
    }

    @Override
    public String printViolationCounters() {
    	return "PropertyCounters [cycleTimestamp=" + cycleTimestamp + "]";
    }
}
