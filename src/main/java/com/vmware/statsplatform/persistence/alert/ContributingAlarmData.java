/*
 * Holds one alarm that contributes to an alert: the alarm id, the internal id of its resource, the
 * symptom definition ids, an optional symptom id, a probability and a prediction time, plus
 * whether it triggered the alert. AlertData.addContributingAlarm groups instances by symptom set,
 * and alertFromAlertData reads the id, symptom definitions, resource and trigger flag.
 */
package com.vmware.statsplatform.persistence.alert;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.List;

/**
 * An alarm that takes part in an alert.
 */
public class ContributingAlarmData implements Serializable {

    private static final long serialVersionUID = 1L;

    private XDBDocumentID alarmID;
    /**
     * An internal resource id, passed unchanged to AlertBase.addActiveAlarm.
     */
    private Integer resourceId;
    private List<String> symptomDefIds;
    private XDBDocumentID symptomID;
    private Double probability;
    private Integer predictionTimeUTC;
    /**
     * When true, AlertData.alertFromAlertData records this alarm's id as the alert's trigger alarm
     * id.
     */
    private boolean trigger;

    public XDBDocumentID getAlarmID() {
        return alarmID;
    }

    public void setAlarmID(XDBDocumentID alarmID) {
        this.alarmID = alarmID;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public List<String> getSymptomDefIds() {
        return symptomDefIds;
    }

    public void setSymptomDefIds(List<String> symptomDefIds) {
        this.symptomDefIds = symptomDefIds;
    }

    public void setSymptomID(XDBDocumentID symptomID) {
        this.symptomID = symptomID;
    }

    public void setProbability(Double probability) {
        this.probability = probability;
    }

    public Integer getPredictionTimeUTC() {
        return predictionTimeUTC;
    }

    public void setPredictionTimeUTC(Integer predictionTimeUTC) {
        this.predictionTimeUTC = predictionTimeUTC;
    }

    public boolean isTrigger() {
        return trigger;
    }

    public void setTrigger(boolean trigger) {
        this.trigger = trigger;
    }
}
