/*
 * Carries one stored alarm as a mutable bean: what resource and symptom it belongs to, when it
 * started, was last updated and was cancelled, its kind and level, and an optional violation,
 * payload and set of fault devices. The setters and getters only store and return references, with
 * no checks or copies. isActive is the single place that reads the cancel time to decide whether
 * the alarm is still running.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;

import java.io.Serializable;
import java.util.Set;

/**
 * A stored alarm (symptom occurrence) of a resource. A cancel time of 0 or null means active.
 */
public class AlarmData implements Serializable {

    /**
     * Java serialization needs every non-null field's runtime object to be serializable too, or
     * writing the alarm throws NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    private XDBDocumentID id;
    private XDBDocumentID resourceId;
    /**
     * A primitive long, so an unset start time reads as 0 rather than null.
     */
    private long startTimeUTC;
    /**
     * Boxed, so null means no update time was set, as distinct from 0.
     */
    private Long updateTimeUTC;
    /**
     * Both null and 0 mean not cancelled; any other value is the cancel time, and isActive depends
     * on this rule.
     */
    private Long cancelTimeUTC;
    private XDBDocumentID symptomId;
    private SymptomTypeData symptomType;
    private String symptomDefinitionId;
    private String messageInfo;
    private int alarmType;
    private EventConstants.AlertCriticalityEnum alarmLevel;
    private CommonConstants.EventTypes type;
    private Integer originType;
    private boolean kpi;
    /**
     * Boxed Boolean may be null, so using isLocal or isExternal directly in a boolean condition
     * throws NullPointerException when the value was never set.
     */
    private Boolean local;
    private Boolean external;
    private boolean fingerprintCaptured;
    private Violation violation;
    /**
     * Any serializable payload; readers must know its concrete type to cast it.
     */
    private Serializable alarmInfo;
    /**
     * The set passed to the setter is kept as it is, so later changes to it show up in this alarm.
     */
    private Set<FaultAlarmDevice> faultDevices;

    public XDBDocumentID getId() {
        return id;
    }

    public void setId(XDBDocumentID id) {
        this.id = id;
    }

    public XDBDocumentID getResourceId() {
        return resourceId;
    }

    public void setResourceId(XDBDocumentID resourceId) {
        this.resourceId = resourceId;
    }

    public long getStartTimeUTC() {
        return startTimeUTC;
    }

    public void setStartTimeUTC(long startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    public Long getUpdateTimeUTC() {
        return updateTimeUTC;
    }

    public void setUpdateTimeUTC(Long updateTimeUTC) {
        this.updateTimeUTC = updateTimeUTC;
    }

    public Long getCancelTimeUTC() {
        return cancelTimeUTC;
    }

    public void setCancelTimeUTC(Long cancelTimeUTC) {
        this.cancelTimeUTC = cancelTimeUTC;
    }

    public XDBDocumentID getSymptomId() {
        return symptomId;
    }

    public void setSymptomId(XDBDocumentID symptomId) {
        this.symptomId = symptomId;
    }

    public SymptomTypeData getSymptomType() {
        return symptomType;
    }

    public void setSymptomType(SymptomTypeData symptomType) {
        this.symptomType = symptomType;
    }

    public String getSymptomDefinitionId() {
        return symptomDefinitionId;
    }

    public void setSymptomDefinitionId(String symptomDefinitionId) {
        this.symptomDefinitionId = symptomDefinitionId;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public EventConstants.AlertCriticalityEnum getAlarmLevel() {
        return alarmLevel;
    }

    public void setAlarmLevel(EventConstants.AlertCriticalityEnum alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public CommonConstants.EventTypes getType() {
        return type;
    }

    public void setType(CommonConstants.EventTypes type) {
        this.type = type;
    }

    public Integer getOriginType() {
        return originType;
    }

    public void setOriginType(Integer originType) {
        this.originType = originType;
    }

    public boolean isKpi() {
        return kpi;
    }

    public void setKpi(boolean kpi) {
        this.kpi = kpi;
    }

    public Boolean isLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }

    public Boolean isExternal() {
        return external;
    }

    public void setExternal(Boolean external) {
        this.external = external;
    }

    public boolean isFingerprintCaptured() {
        return fingerprintCaptured;
    }

    public void setFingerprintCaptured(boolean fingerprintCaptured) {
        this.fingerprintCaptured = fingerprintCaptured;
    }

    public Violation getViolation() {
        return violation;
    }

    public void setViolation(Violation violation) {
        this.violation = violation;
    }

    public Serializable getAlarmInfo() {
        return alarmInfo;
    }

    public void setAlarmInfo(Serializable alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    public Set<FaultAlarmDevice> getFaultDevices() {
        return faultDevices;
    }

    public void setFaultDevices(Set<FaultAlarmDevice> faultDevices) {
        this.faultDevices = faultDevices;
    }

    /** Whether the alarm is still active: it has no cancel time. */
    public boolean isActive() {
        // The null check comes first so the unboxing in the comparison with 0 never sees null.
        // Example: null gives true, 0 gives true, 5000 gives false.
        return cancelTimeUTC == null || cancelTimeUTC == 0;
    }

    @Override
    public String toString() {
        // Shows only the identifying fields and times; level, message and payload are left out.
        return "AlarmData[" + id + ", resource=" + resourceId + ", symptom=" + symptomId + ", type=" + type + ", start="
                + startTimeUTC + ", cancel=" + cancelTimeUTC + "]";
    }
}
