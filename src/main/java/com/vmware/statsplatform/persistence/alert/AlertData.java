/*
 * Holds one stored alert of a resource and turns it into the analytics AlertBase form. The alert
 * carries its fields, an ordered history of control states and its contributing alarms grouped by
 * symptom set. addControlState and addContributingAlarm create and fill those collections.
 * alertFromAlertData reads them when it flattens the symptom sets into one active-alarm entry per
 * alarm. A cancel time of null and one of 0 both count as active, through getCancelTimeUTC.
 */
package com.vmware.statsplatform.persistence.alert;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A stored alert of a resource with its contributing alarms and its control state history. A cancel
 * time of null or 0 means active.
 */
public class AlertData implements Serializable {

    private static final long serialVersionUID = 1L;

    private XDBDocumentID id;
    private XDBDocumentID resourceID;
    private Integer attributeKeyID;
    private String alertDefinitionId;
    private EventConstants.AlertStatusEnum status;
    private EventConstants.AlertCriticalityEnum alertLevel;
    private CommonConstants.AlertTypeEnum typeEnum;
    private int subType;
    private String info;
    private String impact;
    private long startTimeUTC;
    private long updateTimeUTC;
    /**
     * Kept as a Long, so null and 0 both mean not cancelled; getCancelTimeUTC and isActive fold
     * null into 0, but alertFromAlertData and toString pass the raw value on, null included.
     */
    private Long cancelTimeUTC;
    private CommonConstants.AlertStateEnum controlState;
    private long suspendUntilUTC;
    private String userAccountID;
    /**
     * Stays null until the first addControlState, which creates it as a TreeSet ordered by
     * ControlStateData.compareTo, so callers of the getter must allow for null.
     */
    private SortedSet<ControlStateData> controlStateHistory;
    /**
     * Starts as an empty list and only the setter can replace it; addContributingAlarm and
     * alertFromAlertData both iterate it, so it must not be set to null.
     */
    private List<SymptomSetContributingAlarm> symptomSetContributingAlarms = new ArrayList<SymptomSetContributingAlarm>();

    public XDBDocumentID getId() {
        return id;
    }

    public void setId(XDBDocumentID id) {
        this.id = id;
    }

    public XDBDocumentID getResourceID() {
        return resourceID;
    }

    public void setResourceID(XDBDocumentID resourceID) {
        this.resourceID = resourceID;
    }

    public Integer getAttributeKeyID() {
        return attributeKeyID;
    }

    public void setAttributeKeyID(Integer attributeKeyID) {
        this.attributeKeyID = attributeKeyID;
    }

    public String getAlertDefinitionId() {
        return alertDefinitionId;
    }

    public void setAlertDefinitionId(String alertDefinitionId) {
        this.alertDefinitionId = alertDefinitionId;
    }

    public EventConstants.AlertStatusEnum getStatus() {
        return status;
    }

    public void setStatus(EventConstants.AlertStatusEnum status) {
        this.status = status;
    }

    public EventConstants.AlertCriticalityEnum getAlertLevel() {
        return alertLevel;
    }

    public void setAlertLevel(EventConstants.AlertCriticalityEnum alertLevel) {
        this.alertLevel = alertLevel;
    }

    public CommonConstants.AlertTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setType(CommonConstants.AlertTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getImpact() {
        return impact;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public long getStartTimeUTC() {
        return startTimeUTC;
    }

    public void setStartTimeUTC(long startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    public long getUpdateTimeUTC() {
        return updateTimeUTC;
    }

    public void setUpdateTimeUTC(long updateTimeUTC) {
        this.updateTimeUTC = updateTimeUTC;
    }

    /** The cancel time, 0 when the alert is not cancelled. */
    public long getCancelTimeUTC() {
        return cancelTimeUTC == null ? 0 : cancelTimeUTC;
    }

    public void setCancelTimeUTC(Long cancelTimeUTC) {
        this.cancelTimeUTC = cancelTimeUTC;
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

    public String getUserAccountID() {
        return userAccountID;
    }

    public void setUserAccountID(String userAccountID) {
        this.userAccountID = userAccountID;
    }

    /** The control states of the alert in order, null while it has none. */
    public SortedSet<ControlStateData> getControlStateHistory() {
        return controlStateHistory;
    }

    public List<SymptomSetContributingAlarm> getSymptomSetContributingAlarms() {
        return symptomSetContributingAlarms;
    }

    public void setSymptomSetContributingAlarms(List<SymptomSetContributingAlarm> symptomSetContributingAlarms) {
        this.symptomSetContributingAlarms = symptomSetContributingAlarms;
    }

    /** The alert type as its number, -1 when it has none. */
    public int getType() {
        // An alert with a type enum whose getType() is 3 yields 3, and one with no type yields -1,
        // which alertFromAlertData passes on as the type.
        return typeEnum == null ? -1 : typeEnum.getType();
    }

    public void addControlState(ControlStateData controlStateData) {
        // The history is created on the first call, so an alert that never had a control state
        // keeps a null history.
        if (controlStateHistory == null) {
            controlStateHistory = new TreeSet<ControlStateData>();
        }
        // TreeSet.add drops a state that compares equal to one already held (same start time,
        // state and user), even when its end time or notes differ.
        controlStateHistory.add(controlStateData);
    }

    /**
     * Adds the alarm to the symptom set of that UUID, which is made when the alert has none.
     */
    public void addContributingAlarm(String symptomSetUUID, ContributingAlarmData alarm) {
        SymptomSetContributingAlarm symptomSet = null;
        // The loop has no break, so when two symptom sets share the UUID the last one in the list
        // receives the alarm; the UUID must not be null, since equals is called on it.
        for (SymptomSetContributingAlarm candidate : symptomSetContributingAlarms) {
            if (symptomSetUUID.equals(candidate.getSymptomSetUUID())) {
                symptomSet = candidate;
            }
        }
        if (symptomSet == null) {
            symptomSet = new SymptomSetContributingAlarm();
            symptomSet.setSymptomSetUUID(symptomSetUUID);
            // A HashSet over a class without equals keeps distinct instances apart, so adding the
            // same instance twice stores it once, but two separate instances with equal fields are
            // both kept.
            symptomSet.setContributingAlarms(new HashSet<ContributingAlarmData>());
            symptomSetContributingAlarms.add(symptomSet);
        }
        symptomSet.getContributingAlarms().add(alarm);
    }

    /** Whether the alert is still active: it has no cancel time. */
    public boolean isActive() {
        return getCancelTimeUTC() == 0;
    }

    /**
     * The analytics form of the stored alert, with the alarms of its symptom sets.
     */
    public static AlertBase alertFromAlertData(AlertData data) {
        // resourceID, status and alertLevel are dereferenced here and must be set; id,
        // cancelTimeUTC and the other fields are copied over as they are, nulls included.
        AlertBase alert = new AlertBase();
        alert.setAlertID(data.id);
        alert.setResourceId(data.resourceID.getInternalId());
        alert.setAttributeKeyId(data.attributeKeyID);
        alert.setAlertDefinitionId(data.alertDefinitionId);
        alert.setStatus(data.status.getStatus());
        alert.setCriticality(data.alertLevel.getLevel());
        alert.setType(data.getType());
        alert.setSubtype(data.subType);
        alert.setInfo(data.info);
        alert.setImpact(data.impact);
        alert.setStartDate(data.startTimeUTC);
        alert.setUpdateDate(data.updateTimeUTC);
        alert.setCancelDate(data.cancelTimeUTC);
        alert.setControlState(data.controlState);
        alert.setSuspendUntilUTC(data.suspendUntilUTC);
        for (SymptomSetContributingAlarm symptomSet : data.symptomSetContributingAlarms) {
            // A symptom set with no alarm set adds nothing, because its UUID, activity and
            // statistics travel only with the alarms.
            if (symptomSet.getContributingAlarms() == null) {
                continue;
            }
            for (ContributingAlarmData alarm : symptomSet.getContributingAlarms()) {
                // Each alarm becomes its own entry carrying its set's UUID, activity and
                // statistics, so a set with three alarms adds three entries that share those
                // values.
                alert.addActiveAlarm(symptomSet.getSymptomSetUUID(), symptomSet.isActive(), symptomSet.getStatistics(),
                        alarm.getAlarmID(), alarm.getSymptomDefIds(), alarm.getResourceId());
                // When more than one alarm is marked as trigger, the last one met wins, and the
                // order comes from iterating each alarm set.
                if (alarm.isTrigger()) {
                    alert.setTriggerAlarmID(alarm.getAlarmID());
                }
            }
        }
        return alert;
    }

    @Override
    public String toString() {
        return "AlertData[" + id + ", resource=" + resourceID + ", definition=" + alertDefinitionId + ", start="
                + startTimeUTC + ", cancel=" + cancelTimeUTC + "]";
    }
}
