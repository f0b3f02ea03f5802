/*
 * Groups the alarms of one symptom set of an alert with the symptoms of that set that did not
 * trigger, the set's statistics and whether the set is active. AlertData.addContributingAlarm
 * creates these by UUID, and alertFromAlertData copies the UUID, activity and statistics onto
 * every alarm entry it produces.
 */
package com.vmware.statsplatform.persistence.alert;

import com.vmware.vcops.platform.api.model.alarm.dataobject.NonTriggeredSymptom;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;

import java.io.Serializable;
import java.util.Set;

/**
 * The alarms and the symptoms not triggered of one symptom set of an alert.
 */
public class SymptomSetContributingAlarm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String symptomSetUUID;
    /**
     * May be null when set through the setter; alertFromAlertData then skips the whole set.
     */
    private Set<ContributingAlarmData> contributingAlarms;
    private Set<NonTriggeredSymptom> nonTriggeredSymptoms;
    private Statistics statistics;
    /**
     * Defaults to false, and alertFromAlertData copies it onto each alarm entry of the set.
     */
    private boolean active;

    public String getSymptomSetUUID() {
        return symptomSetUUID;
    }

    public void setSymptomSetUUID(String symptomSetUUID) {
        this.symptomSetUUID = symptomSetUUID;
    }

    public Set<ContributingAlarmData> getContributingAlarms() {
        return contributingAlarms;
    }

    public void setContributingAlarms(Set<ContributingAlarmData> contributingAlarms) {
        this.contributingAlarms = contributingAlarms;
    }

    public void setNonTriggeredSymptoms(Set<NonTriggeredSymptom> nonTriggeredSymptoms) {
        this.nonTriggeredSymptoms = nonTriggeredSymptoms;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
