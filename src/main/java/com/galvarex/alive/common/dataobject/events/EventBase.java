package com.galvarex.alive.common.dataobject.events;

import java.io.Serializable;

import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * An event on a resource that can raise an alarm: its class and subclass, its times, criticality, the
 * wait cycles before it alarms or cancels, its message and, once saved, the ids of its alarm and symptom.
 */
public class EventBase implements Serializable {

    private static final long serialVersionUID = -3392826447906431318L;
    private int resId;
    private int eventClass;
    private int eventSubclass;
    private long startDate;
    private Long updateDate;
    private Long cancelDate;
    private int criticality;
    private int state;
    private int type;
    private int watchWaitCycle;
    private int cancelWaitCycle;
    private String notificationMessage;
    private boolean managedExternally;
    private boolean fingerprintCaptured;
    private boolean updated;
    private String symptomDefinitionId;
    private XDBDocumentID xAlarmID;
    private XDBDocumentID xSymptomID;

    public EventBase() {
    }

    public EventBase(int resId, int eventClass, int eventSubclass, long startDate) {
        this.resId = resId;
        this.eventClass = eventClass;
        this.eventSubclass = eventSubclass;
        this.startDate = startDate;
    }

    /** a copy of the other event */
    public EventBase(EventBase other) {
        this(other.resId, other.eventClass, other.eventSubclass, other.startDate);
        updateDate = other.updateDate;
        cancelDate = other.cancelDate;
        criticality = other.criticality;
        state = other.state;
        type = other.type;
        watchWaitCycle = other.watchWaitCycle;
        cancelWaitCycle = other.cancelWaitCycle;
        notificationMessage = other.notificationMessage;
        managedExternally = other.managedExternally;
        fingerprintCaptured = other.fingerprintCaptured;
        updated = other.updated;
        symptomDefinitionId = other.symptomDefinitionId;
        xAlarmID = other.xAlarmID;
        xSymptomID = other.xSymptomID;
    }

    /**
     * Takes the state of a newer report of the same event: its update time (its start time when it has
     * none), criticality, wait cycles, message, state, external flag and symptom definition (when it names
     * one), and marks this event updated.
     */
    public void updateEvent(EventBase newEvent) {
        updateDate = newEvent.updateDate != null ? newEvent.updateDate : Long.valueOf(newEvent.startDate);
        criticality = newEvent.criticality;
        cancelWaitCycle = newEvent.cancelWaitCycle;
        watchWaitCycle = newEvent.watchWaitCycle;
        notificationMessage = newEvent.notificationMessage;
        state = newEvent.state;
        managedExternally = newEvent.managedExternally;
        if (newEvent.symptomDefinitionId != null) {
            symptomDefinitionId = newEvent.symptomDefinitionId;
        }
        updated = true;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getEventClass() {
        return eventClass;
    }

    public void setEventClass(int eventClass) {
        this.eventClass = eventClass;
    }

    public int getEventSubclass() {
        return eventSubclass;
    }

    public void setEventSubclass(int eventSubclass) {
        this.eventSubclass = eventSubclass;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public Long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Long updateDate) {
        this.updateDate = updateDate;
    }

    /** null while the event is active */
    public Long getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Long cancelDate) {
        this.cancelDate = cancelDate;
    }

    public int getCriticality() {
        return criticality;
    }

    public void setCriticality(int criticality) {
        this.criticality = criticality;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** how many violating cycles in a row it takes before the event alarms */
    public int getWatchWaitCycle() {
        return watchWaitCycle;
    }

    public void setWatchWaitCycle(int watchWaitCycle) {
        this.watchWaitCycle = watchWaitCycle;
    }

    /** how many quiet cycles in a row it takes before the alarm is cancelled */
    public int getCancelWaitCycle() {
        return cancelWaitCycle;
    }

    public void setCancelWaitCycle(int cancelWaitCycle) {
        this.cancelWaitCycle = cancelWaitCycle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    /** the text of the event, as alarms and mails show it */
    public String getMessageInfo() {
        return notificationMessage;
    }

    public boolean isManagedExternally() {
        return managedExternally;
    }

    public void setManagedExternally(boolean managedExternally) {
        this.managedExternally = managedExternally;
    }

    public boolean isFingerprintCaptured() {
        return fingerprintCaptured;
    }

    public void setFingerprintCaptured(boolean fingerprintCaptured) {
        this.fingerprintCaptured = fingerprintCaptured;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getSymptomDefinitionId() {
        return symptomDefinitionId;
    }

    public void setSymptomDefinitionId(String symptomDefinitionId) {
        this.symptomDefinitionId = symptomDefinitionId;
    }

    /** the id of the saved alarm; null until the event is saved */
    public XDBDocumentID getxAlarmID() {
        return xAlarmID;
    }

    public void setxAlarmID(XDBDocumentID xAlarmID) {
        this.xAlarmID = xAlarmID;
    }

    public XDBDocumentID getxSymptomID() {
        return xSymptomID;
    }

    public void setxSymptomID(XDBDocumentID xSymptomID) {
        this.xSymptomID = xSymptomID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[resId=" + resId + ", class=" + eventClass + ", subclass=" + eventSubclass
                + ", start=" + startDate + ", update=" + updateDate + ", cancel=" + cancelDate + ", criticality="
                + criticality + ", alarm=" + xAlarmID + ", message=" + notificationMessage + "]";
    }
}
