package com.galvarex.alive.common.dataobject.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * An alert on a resource, raised by an alert definition: its type, criticality, state and times, the
 * badges it impacts and, per symptom set of the definition, the symptoms (alarms) that took part.
 */
public class AlertBase implements Serializable {

    private static final long serialVersionUID = 6623919574713282062L;

    /** a symptom of an alert: a triggered one with its alarm, or a symptom definition that did not trigger */
    public static class AlarmSymptomDef implements Serializable {
        private static final long serialVersionUID = -7781432890914653212L;
        private final XDBDocumentID alarmId;
        private final List<String> symptomDefIds;
        private final Integer resourceId;
        private final MetricKey metricKey;
        private final boolean triggered;

        public AlarmSymptomDef(XDBDocumentID alarmId, List<String> symptomDefIds, Integer resourceId, MetricKey metricKey,
                boolean triggered) {
            this.alarmId = alarmId;
            this.symptomDefIds = symptomDefIds;
            this.resourceId = resourceId;
            this.metricKey = metricKey;
            this.triggered = triggered;
        }

        /** null for a symptom that did not trigger */
        public XDBDocumentID getAlarmId() {
            return alarmId;
        }

        public List<String> getSymptomDefIds() {
            return symptomDefIds;
        }

        public Integer getResourceId() {
            return resourceId;
        }

        public MetricKey getMetricKey() {
            return metricKey;
        }

        public boolean isTriggered() {
            return triggered;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AlarmSymptomDef)) {
                return false;
            }
            AlarmSymptomDef other = (AlarmSymptomDef) obj;
            return triggered == other.triggered && Objects.equals(alarmId, other.alarmId)
                    && Objects.equals(symptomDefIds, other.symptomDefIds) && Objects.equals(resourceId, other.resourceId)
                    && Objects.equals(metricKey, other.metricKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(alarmId, symptomDefIds, resourceId, metricKey, triggered);
        }
    }

    /** the symptoms of one symptom set of the definition, with its evaluation result and statistics */
    public static class SymptomSetAlarmSymptomDef implements Serializable {
        private static final long serialVersionUID = 3369236385130569540L;
        private final boolean evalResult;
        private final Statistics statistics;
        private final Set<AlarmSymptomDef> alarmSymptoms = new LinkedHashSet<AlarmSymptomDef>();

        public SymptomSetAlarmSymptomDef(boolean evalResult, Statistics statistics) {
            this.evalResult = evalResult;
            this.statistics = statistics;
        }

        public boolean isEvalResult() {
            return evalResult;
        }

        public Statistics getStatistics() {
            return statistics;
        }

        public Set<AlarmSymptomDef> getAlarmSymptoms() {
            return alarmSymptoms;
        }

        /** equal when they hold the same symptoms with the same result */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SymptomSetAlarmSymptomDef)) {
                return false;
            }
            SymptomSetAlarmSymptomDef other = (SymptomSetAlarmSymptomDef) obj;
            return evalResult == other.evalResult && alarmSymptoms.equals(other.alarmSymptoms);
        }

        @Override
        public int hashCode() {
            return Objects.hash(evalResult, alarmSymptoms);
        }
    }

    private XDBDocumentID alertID;
    private XDBDocumentID triggerAlarmID;
    private XDBDocumentID rootCauseID;
    private String alertDefinitionId;
    private Integer resourceId;
    private Integer resourceType;
    private Integer attributeKeyId;
    private int type;
    private Integer subtype;
    private int criticality;
    private int status;
    private CommonConstants.AlertStateEnum controlState;
    private Long suspendUntilUTC;
    private long startDate;
    private Long updateDate;
    private Long cancelDate;
    private String info;
    private String impact;
    private double health;
    private double risk;
    private double efficiency;
    private Map<String, SymptomSetAlarmSymptomDef> alarmsMap = new LinkedHashMap<String, SymptomSetAlarmSymptomDef>();

    private SymptomSetAlarmSymptomDef symptomSet(String symptomSetId, boolean evalResult, Statistics statistics) {
        SymptomSetAlarmSymptomDef set = alarmsMap.get(symptomSetId);
        if (set == null) {
            set = new SymptomSetAlarmSymptomDef(evalResult, statistics);
            alarmsMap.put(symptomSetId, set);
        }
        return set;
    }

    /** records the symptom set, also when none of its symptoms took part */
    public void addSymptomSetId(String symptomSetId, boolean evalResult, Statistics statistics) {
        symptomSet(symptomSetId, evalResult, statistics);
    }

    /** adds a triggered symptom, with its alarm, to the symptom set */
    public void addActiveAlarm(String symptomSetId, boolean evalResult, Statistics statistics, XDBDocumentID alarmId,
            List<String> symptomDefIds, int resourceId) {
        symptomSet(symptomSetId, evalResult, statistics).alarmSymptoms
                .add(new AlarmSymptomDef(alarmId, symptomDefIds, resourceId, null, true));
    }

    /** adds a symptom definition of the symptom set that did not trigger */
    public void addNonTrigSymptom(String symptomSetId, boolean evalResult, Statistics statistics, String symptomDefId,
            MetricKey metricKey, int resourceId) {
        List<String> symptomDefIds = new ArrayList<String>(1);
        symptomDefIds.add(symptomDefId);
        symptomSet(symptomSetId, evalResult, statistics).alarmSymptoms
                .add(new AlarmSymptomDef(null, symptomDefIds, resourceId, metricKey, false));
    }

    /** the symptom sets by id */
    public Map<String, SymptomSetAlarmSymptomDef> getAlarmsMap() {
        return alarmsMap;
    }

    public void replaceActiveAlarms(Map<String, SymptomSetAlarmSymptomDef> alarms) {
        alarmsMap = new LinkedHashMap<String, SymptomSetAlarmSymptomDef>(alarms);
    }

    /** the symptoms of all symptom sets */
    public Set<AlarmSymptomDef> getAlarms() {
        if (alarmsMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<AlarmSymptomDef> result = new HashSet<AlarmSymptomDef>();
        for (SymptomSetAlarmSymptomDef set : alarmsMap.values()) {
            result.addAll(set.alarmSymptoms);
        }
        return result;
    }

    public XDBDocumentID getAlertID() {
        return alertID;
    }

    public void setAlertID(XDBDocumentID alertID) {
        this.alertID = alertID;
    }

    /** the alarm that raised the alert */
    public XDBDocumentID getTriggerAlarmID() {
        return triggerAlarmID;
    }

    public void setTriggerAlarmID(XDBDocumentID triggerAlarmID) {
        this.triggerAlarmID = triggerAlarmID;
    }

    public XDBDocumentID getRootCauseID() {
        return rootCauseID;
    }

    public String getAlertDefinitionId() {
        return alertDefinitionId;
    }

    public void setAlertDefinitionId(String alertDefinitionId) {
        this.alertDefinitionId = alertDefinitionId;
    }

    /** null until the alert is given its resource */
    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    /** the metric of an alert on one metric, else null */
    public Integer getAttributeKeyId() {
        return attributeKeyId;
    }

    public void setAttributeKeyId(Integer attributeKeyId) {
        this.attributeKeyId = attributeKeyId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    /** an AlertCriticalityEnum level */
    public int getCriticality() {
        return criticality;
    }

    public void setCriticality(int criticality) {
        this.criticality = criticality;
    }

    /** an AlertStatusEnum value */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public CommonConstants.AlertStateEnum getControlState() {
        return controlState;
    }

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public Long getSuspendUntilUTC() {
        return suspendUntilUTC;
    }

    public void setSuspendUntilUTC(Long suspendUntilUTC) {
        this.suspendUntilUTC = suspendUntilUTC;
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

    /** null while the alert is active */
    public Long getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Long cancelDate) {
        this.cancelDate = cancelDate;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /** the key of the badge that the alert impacts: health, risk or efficiency */
    public String getImpact() {
        return impact;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getRisk() {
        return risk;
    }

    public void setRisk(double risk) {
        this.risk = risk;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    /**
     * The same alert: a stored alert is known by its id, which the wrappers copy onto each later evaluation of it
     * (a new one has none until it is stored, and is equal only to itself).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof AlertBase && alertID != null && alertID.equals(((AlertBase) obj).alertID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(alertID);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + alertID + ", definition=" + alertDefinitionId + ", resourceId="
                + resourceId + ", criticality=" + criticality + ", status=" + status + ", start=" + startDate
                + ", update=" + updateDate + ", cancel=" + cancelDate + "]";
    }
}
