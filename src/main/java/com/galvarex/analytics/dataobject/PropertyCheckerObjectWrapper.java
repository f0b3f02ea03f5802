/*
 * Detects violations of a string condition on a property and decides when to raise or cancel them
 * by elapsed time rather than by counting samples. checkForViolation compares the observed string
 * with the condition and fills in a violation event. The increment methods restart one cycle start
 * time only when the state flips between violating and inbound. checkWaitCycle and checkCancelCyle
 * then report whether enough monitoring intervals have passed since that start. The cycle start
 * and the active flag are the only state these methods share.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.StringCondition;

import java.util.concurrent.TimeUnit;

public class PropertyCheckerObjectWrapper extends StringThresholdObjectWrapper {

    private static final long serialVersionUID = -1500650527201043682L;
    
    private long   cycleTimestamp = -1L;
    /**
     * True during a violation cycle and false during an inbound one; only a flip of this flag
     * restarts the cycle.
     */
    private boolean active = false; 

    private static final long SECS_30 = TimeUnit.SECONDS.toMillis(30);

    public PropertyCheckerObjectWrapper(SymptomConditionInfo conditionInfo, boolean isKpi) {
        super(conditionInfo, isKpi);
    }

    /**
     * Returns null when the string comparison finds no violation or when no event is built.
     */
    @Override
    protected ValueEvent checkForViolation(long timestamp, String observedValue, int attributeId) {
        SymptomConditionInfo conditionInfo = getConditionInfo();
        Condition condition = conditionInfo.getCondition();
        // The assert runs only when assertions are enabled; otherwise a non-string condition fails
        // at the cast below with ClassCastException.
        assert (condition instanceof StringCondition);
        StringCondition scondition = (StringCondition) conditionInfo.getCondition();
        
        Integer eventSubClass = ViolationChecker.checkForStringViolation(observedValue, condition.getOperator(),
                scondition.getStringValue());
        if (eventSubClass == null) {
            return null;
        }

        ValueEvent newEvent = buildOrUpdateViolationEvent(14, eventSubClass);
        if (newEvent == null) {
            return null;
        }

        // The invalid attribute id is passed on as null rather than as a number.
        newEvent.setStringViolation(observedValue, condition.getOperator(),
                scondition.getStringValue(),
                attributeId == CommonConstants.invalidAttrKeyId.intValue() ? null : Integer.valueOf(attributeId),
                condition.getKey());
        return newEvent;
    }

    /**
     * Does nothing; the cycle state changes only through the counter methods below.
     */
    @Override
    protected void onCancel(ValueEvent event, long timestamp, ObservationList abnormalityData) {

    }

    @Override
    protected void onInbound(){
    }

    @Override
    protected void onOutbound() {
    }
    
    private void setCycleTimestamp(long ts){
        // Backdating the start by 30 s lets a check made up to 30 s before an exact interval
        // boundary still pass.
        cycleTimestamp = ts - SECS_30;
    }
    
    /**
     * With wc of 1 or less the required span is zero, so the check passes at once. With a 5 minute
     * interval and wc = 3 the span is 600000 ms, so the check passes 9.5 min after the timestamp
     * that started the cycle.
     */
    @Override
    public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
        if (cycleTimestamp == -1){
            setCycleTimestamp(currentTs);
        }
        int monitoringInterval = getMonitoringInterval(resourceId);
        long ts = TimeUnit.MINUTES.toMillis(monitoringInterval * (wc > 0 ? wc - 1 : 0));
        if (currentTs >= cycleTimestamp + ts){
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Same test as checkWaitCycle, except that a cc of zero or below is used as it is rather than
     * as 0.
     */
    @Override
    public boolean checkCancelCyle(int cc, long currentTs, int resourceId){
        if (cycleTimestamp == -1){
            setCycleTimestamp(currentTs); 
        }
        int monitoringInterval = getMonitoringInterval(resourceId);
        long ts = TimeUnit.MINUTES.toMillis(monitoringInterval * (cc > 0 ? cc - 1 : cc));
        if (currentTs >= cycleTimestamp + ts){
            return true;
        }else {
            return false;
        }
    }
    

    /**
     * The first call, or the first call after inbound samples, restarts the cycle here; a run of
     * violations leaves the start unchanged.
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

    /**
     * Mirrors incrementViolationCounter: the cycle restarts only from the unset state or after
     * violations.
     */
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
     * Leaves active as it was; the next increment call sees -1 and sets both fields again.
     */
    @Override
    public void resetCounters() {
        cycleTimestamp = -1L;
    }
}
