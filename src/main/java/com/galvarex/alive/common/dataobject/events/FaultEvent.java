package com.galvarex.alive.common.dataobject.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A fault that an adapter reports on a resource: its fault state (the group it belongs to), the fault class,
 * the source, name, object and status of the underlying event, its rollup and score, and the devices it
 * concerns.
 */
public class FaultEvent extends EventBase {

    private static final long serialVersionUID = 5276403315286710329L;
    private String faultState;
    private String faultClass;
    private final String eventSource;
    private String eventName;
    private final String eventObjectName;
    private String eventStatus;
    private int rollup;
    private int faultScore;
    private boolean adapterComputed;
    private boolean updatable;
    private boolean updateDevices;
    private Map<String, String> deviceKeyToDescription;

    public FaultEvent(int resId, int eventClass, int eventSubclass, long startDate, String faultState, String faultClass,
            String eventSource, String eventName, String eventObjectName, String eventStatus, int rollup,
            boolean managedExternally, Map<String, String> deviceKeyToDescription) {
        super(resId, eventClass, eventSubclass, startDate);
        this.faultState = faultState;
        this.faultClass = faultClass;
        this.eventSource = eventSource;
        this.eventName = eventName;
        this.eventObjectName = eventObjectName;
        this.eventStatus = eventStatus;
        this.rollup = rollup;
        setManagedExternally(managedExternally);
        this.deviceKeyToDescription = deviceKeyToDescription;
    }

    /** a copy of the other fault; the device map is copied too */
    public FaultEvent(FaultEvent other) {
        super(other);
        faultState = other.faultState;
        faultClass = other.faultClass;
        eventSource = other.eventSource;
        eventName = other.eventName;
        eventObjectName = other.eventObjectName;
        eventStatus = other.eventStatus;
        rollup = other.rollup;
        faultScore = other.faultScore;
        adapterComputed = other.adapterComputed;
        updatable = other.updatable;
        updateDevices = other.updateDevices;
        deviceKeyToDescription = other.deviceKeyToDescription == null ? null
                : new HashMap<String, String>(other.deviceKeyToDescription);
    }

    /**
     * Takes the event fields of a newer report of the fault and its name, class, status, rollup and score;
     * the fault state, source, object name and devices stay.
     */
    @Override
    public void updateEvent(EventBase newEvent) {
        super.updateEvent(newEvent);
        if (newEvent instanceof FaultEvent) {
            FaultEvent fault = (FaultEvent) newEvent;
            eventName = fault.eventName;
            faultClass = fault.faultClass;
            eventStatus = fault.eventStatus;
            rollup = fault.rollup;
            faultScore = fault.faultScore;
        }
    }

    public String getFaultState() {
        return faultState;
    }

    public void setFaultState(String faultState) {
        this.faultState = faultState;
    }

    public String getFaultClass() {
        return faultClass;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventObjectName() {
        return eventObjectName;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    /** 0 cancels the other faults of the group; above 0 a fault alarms, and several may share the group */
    public int getRollup() {
        return rollup;
    }

    public void setRollup(int rollup) {
        this.rollup = rollup;
    }

    public int getFaultScore() {
        return faultScore;
    }

    public void setFaultScore(int faultScore) {
        this.faultScore = faultScore;
    }

    /** whether the adapter computed the score */
    public boolean isAdapterComputed() {
        return adapterComputed;
    }

    public void setAdapterComputed(boolean adapterComputed) {
        this.adapterComputed = adapterComputed;
    }

    /** whether a new report updates the existing alarm of the group instead of raising another */
    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    /** whether the report carries a new device set for the existing alarm */
    public boolean isUpdateDevices() {
        return updateDevices;
    }

    public void setUpdateDevices(boolean updateDevices) {
        this.updateDevices = updateDevices;
    }

    public Map<String, String> getDeviceKeyToDescription() {
        return deviceKeyToDescription;
    }

    public void setDeviceKeyToDescription(Map<String, String> deviceKeyToDescription) {
        this.deviceKeyToDescription = deviceKeyToDescription;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FaultEvent)) {
            return false;
        }
        FaultEvent other = (FaultEvent) obj;
        return getResId() == other.getResId() && getEventClass() == other.getEventClass()
                && getEventSubclass() == other.getEventSubclass() && getStartDate() == other.getStartDate()
                && Objects.equals(getCancelDate(), other.getCancelDate())
                && getCriticality() == other.getCriticality()
                && Objects.equals(getNotificationMessage(), other.getNotificationMessage())
                && Objects.equals(faultState, other.faultState) && Objects.equals(faultClass, other.faultClass)
                && Objects.equals(eventSource, other.eventSource) && Objects.equals(eventName, other.eventName)
                && Objects.equals(eventObjectName, other.eventObjectName)
                && Objects.equals(eventStatus, other.eventStatus) && rollup == other.rollup
                && faultScore == other.faultScore
                && Objects.equals(deviceKeyToDescription, other.deviceKeyToDescription);
    }

    /** from the fields that stay while the fault is held in a set */
    @Override
    public int hashCode() {
        return Objects.hash(getResId(), getStartDate(), faultState, eventSource, eventObjectName);
    }
}
