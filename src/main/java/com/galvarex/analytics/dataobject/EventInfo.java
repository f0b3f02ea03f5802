/*
 * Holds one event's data as a ProblemEventInfo for the alert code: severity, start and cancel
 * times, alarm ID, resource, symptom definition IDs and, for value events, a metric key. The
 * metric key is resolved through MetricKeyReferences at construction and again after
 * deserialization. Identity rests on the alarm ID alone: equals and hashCode ignore every other
 * field, so a change made through setSymptomSeverity does not affect equality.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * POJO for holding data related to a problem event.
 *
 */
public class EventInfo implements ProblemEventInfo, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private int eventSeverity; //referred to as symptom severity by alert engine code
    private long eventStartTime; // start date for this alarm/event
    private final XDBDocumentID alarmID; // actual Alarm ID (internal)
    private int resourceId; // resource that the alarm/event was raised on
    private List<String> symptomDefIds; // symptom def IDs that this alarm/event triggered
    private Long cancelTime = null; // cancel date for this alarm/event
    private MetricKey metricKey = null;
    
    public EventInfo(EventBase event, Collection<String> symptomIds) {
        // Severity comes from the event's criticality; EventAlertDefinitionObjectWrapper copies it
        // into the alert and maps zero to one there.
        eventSeverity = event.getCriticality();
        eventStartTime = event.getStartDate();
        alarmID = event.getxAlarmID();
        resourceId = event.getResId();
        // The symptom IDs are copied into a new list, so later changes to the caller's collection
        // do not reach this object.
        symptomDefIds = new ArrayList<>(symptomIds);
        cancelTime = event.getCancelDate();
        if(event instanceof ValueEvent) {
        	MetricKey metricKey = ((ValueEvent)event).getMetricKey();
        	// For value events the key is first looked up through MetricKeyReferences. Only when
        	// that gives null is it fetched by attribute ID from the metric key data service, and
        	// that fetch is skipped when the ID is null or -1.
        	this.metricKey = MetricKeyReferences.getMetricKey(metricKey);
        	if(this.metricKey == null) {
        		Integer metricId = ((ValueEvent)event).getAttrId32();
        		if(metricId != null && metricId.intValue() != -1) {
        	    	IMetricKeyDataService metricKeyDS = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
        	    	this.metricKey = metricKeyDS.getMetricKeyById(metricId);
        		}
        	}       	
        }
    }
    
    /**
     * After default deserialization, the metric key that was read is passed through
     * MetricKeyReferences again, and the result replaces the field, as in the constructor.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	this.metricKey = MetricKeyReferences.getMetricKey(metricKey);
    }
    
    /**
     * Makes fresh copies of the alarm ID and the symptom list but shares the metric key reference;
     * the assert checks only when assertions are enabled.
     */
    public EventInfo(EventInfo source) {
        if(source == null) {
            throw new IllegalArgumentException("source object cannot be null");
        }
        eventSeverity = source.eventSeverity;
        eventStartTime = source.eventStartTime;
        alarmID = new XDBDocumentID(source.alarmID);
        resourceId = source.resourceId;
        
        assert source.symptomDefIds != null;
        symptomDefIds = new ArrayList<>(source.symptomDefIds);
        cancelTime = source.cancelTime;
        metricKey = source.metricKey;
    }

    @Override
    public MetricKey getMetricKey() {
    	return metricKey;
    }
    
    @Override
    public int getSymptomSeverity() {
        return eventSeverity;
    }
    
    @Override
    public int getResourceId() {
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
    public List<String> getSymptomDefIds() {
        return symptomDefIds;
    }

    @Override
    public String getAlertInfo() {
        // A null symptom list prints as an empty string; alarmID must be non-null here, whereas
        // toString allows null.
        return "(ResourceId:" + resourceId + ", AlarmId:" + alarmID.getUUID() + ", SymptomDefIds:" + (symptomDefIds != null ? symptomDefIds : "") + ", Severity:" + eventSeverity + ", eventStartTime:" + eventStartTime + ")";
    }

    @Override
    public Long getCancelTime() {
        return cancelTime;
    }

    @Override
    public boolean isTriggered() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(31, 41)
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
        // instanceof admits subclasses, but a FaultEventInfo with the same alarm ID is not equal.
        if (!(obj instanceof EventInfo)) {
            return false;
        }
        final EventInfo o = (EventInfo) obj;
        return new EqualsBuilder()
            .append(alarmID, o.alarmID)
            .isEquals();
    }

    @Override
    public String toString() {
        return "EventInfo [alarmID=" + (alarmID == null? null : alarmID.getUUID()) + ", resourceId=" + resourceId + ", symptomDefIds=" + symptomDefIds + ", metricKey=" + metricKey + "]";
    }

    @Override
    public void setSymptomSeverity(int severity) {
        eventSeverity = severity;
    }

    @Override
    public ProblemEventInfo copy() {
        return new EventInfo(this);
    }
}
