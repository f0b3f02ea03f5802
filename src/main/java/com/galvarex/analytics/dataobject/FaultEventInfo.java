/*
 * Holds one fault event's data as a ProblemEventInfo for the alert code: severity, start time,
 * alarm ID, resource, symptom definition IDs, fault class and fault state. It follows EventInfo
 * but carries no metric key and no cancel time, so getMetricKey and getCancelTime always return
 * null. Equality and hashing use only the alarm ID.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class FaultEventInfo implements ProblemEventInfo, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private int eventSeverity; //referred to as symptom severity by alert engine code
    private long eventStartTime; // start date for this alarm/event
    private final XDBDocumentID alarmID; // actual Alarm ID (internal)
    private List<String> symptomDefIds; // symptom def IDs that this alarm/event triggered
    private String faultState;
    private String faultEvent;// fault class
    private int resourceId; // resource that the event was raised on
    
    public FaultEventInfo(FaultEvent fe, Collection<String> symptomIds) {
        eventSeverity = fe.getCriticality();
        eventStartTime = fe.getStartDate();
        alarmID = fe.getxAlarmID();
        // The symptom IDs are copied into a new list, so the list is detached from the caller's
        // collection.
        symptomDefIds = new ArrayList<String>(symptomIds);
        faultEvent =  fe.getFaultClass();
        faultState = fe.getFaultState();
        resourceId = fe.getResId();
    }
    
    /**
     * Unlike EventInfo's copy constructor, this one has no null check, so a null source throws
     * NullPointerException on the first field read. The alarm ID and the symptom list are fresh
     * copies.
     */
    public FaultEventInfo(FaultEventInfo source) {
        eventSeverity = source.eventSeverity;
        eventStartTime = source.eventStartTime;
        alarmID = new XDBDocumentID(source.alarmID);
        
        assert source.symptomDefIds != null;
        symptomDefIds = new ArrayList<String>(source.symptomDefIds);
        faultEvent = source.faultEvent;
        faultState = source.faultState;
        resourceId = source.resourceId;
    }

    @Override
    public MetricKey getMetricKey() {
    	return null;
    }
    
    @Override
    public int getSymptomSeverity() {
        return eventSeverity;
    }
    
    @Override
    public int getResourceId(){
    	return resourceId;
    }

    @Override
    public long getStartTime() {
        return eventStartTime;
    }

    @Override
    public XDBDocumentID getAlarmID() {
        return alarmID;
    }

    @Override
    public String getAlertInfo() {
        // alarmID must be non-null here; fault state and fault class print as null when unset.
        return "(ResourceId:" + resourceId + ", AlarmId:" + alarmID.getUUID() + ", Fault state:" + faultState + ", Fault event:" + faultEvent + ", Severity:" + eventSeverity + ", eventStartTime:" + eventStartTime + ")";
    }

    public String getFaultState() {
        return faultState;
    }
    
    public String getFaultEvent() {
        return faultEvent;
    }    

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The seeds differ from EventInfo's, but the hash still depends on the alarm ID alone.
        return new HashCodeBuilder(55, 197)
            .append(alarmID)
            .toHashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An EventInfo with the same alarm ID is never equal to this, because each class accepts
        // only its own type.
        if (!(obj instanceof FaultEventInfo)) {
            return false;
        }
        final FaultEventInfo o = (FaultEventInfo) obj;
        return new EqualsBuilder()
            .append(alarmID, o.alarmID)
            .isEquals();
    }

    @Override
    public Long getCancelTime() {
        // for fault events, they only have an active state
        return null;
    }

    @Override
    public List<String> getSymptomDefIds() {
        return symptomDefIds;
    }

    @Override
    public boolean isTriggered() {
        return true;
    }

    @Override
    public void setSymptomSeverity(int severity) {
        // Changes the severity that getSymptomSeverity and getAlertInfo report, without affecting
        // equality.
        eventSeverity = severity;
    }

    @Override
    public ProblemEventInfo copy() {
        return new FaultEventInfo(this);
    }
}
