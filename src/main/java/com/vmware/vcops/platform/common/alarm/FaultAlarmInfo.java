/*
 * Mutable, serializable holder of a fault event's fields, filled through its setters; it defines
 * no equals or hashCode, so instances compare by identity.
 */
package com.vmware.vcops.platform.common.alarm;

import java.io.Serializable;

/**
 * What a fault alarm keeps of the fault event that raised it. The fault score stays null unless the
 * adapter computed one.
 */
public class FaultAlarmInfo implements Serializable {

    private static final long serialVersionUID = -7514230945371622910L;

    /**
     * The setters store values as given, without checks, so any string field may be null.
     */
    private String faultState;
    private String faultClass;
    private String eventSource;
    private String eventObjectName;
    private String eventName;
    private String eventStatus;
    /**
     * A primitive, so it reads 0 until set and can never be absent, unlike faultScore.
     */
    private int rollup;
    /**
     * Boxed so that null can stand for no score; code unboxing it must check for null first.
     */
    private Integer faultScore;

    public String getFaultState() {
        return faultState;
    }

    public void setFaultState(String faultState) {
        this.faultState = faultState;
    }

    public String getFaultClass() {
        return faultClass;
    }

    public void setFaultClass(String faultClass) {
        this.faultClass = faultClass;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getEventObjectName() {
        return eventObjectName;
    }

    public void setEventObjectName(String eventObjectName) {
        this.eventObjectName = eventObjectName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public int getRollup() {
        return rollup;
    }

    public void setRollup(int rollup) {
        this.rollup = rollup;
    }

    public Integer getFaultScore() {
        return faultScore;
    }

    public void setFaultScore(Integer faultScore) {
        this.faultScore = faultScore;
    }
}
