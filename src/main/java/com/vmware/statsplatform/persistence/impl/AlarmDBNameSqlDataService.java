/*
 * Keeps four name tables for the alarm store, each held in its own persistence region. The
 * single-entry update methods store one name under "*" for an id, while updateAlertNames,
 * updateSymptomNames and batchResourceKinds replace a whole table so that it holds exactly the
 * given map. User names are kept as plain strings, and batchUsers only adds or overwrites entries,
 * never removing any.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteUserData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Region;

/**
 * The name tables of the alarm store, each a persistence region: alert definition, symptom
 * definition and resource kind names by id with a name per locale ("*" for a name in every
 * locale), and user names by user id.
 */
public class AlarmDBNameSqlDataService {

    static final String ALERT_NAME_REGION = "ALARM_DB_ALERT_NAME_REGION";
    static final String SYMPTOM_NAME_REGION = "ALARM_DB_SYMPTOM_NAME_REGION";
    static final String RESOURCE_KIND_NAME_REGION = "ALARM_DB_RESOURCE_KIND_NAME_REGION";
    static final String USER_NAME_REGION = "ALARM_DB_USER_NAME_REGION";

    private static Region<String, Map<String, String>> table(String region) {
        return PersistenceService.getRegion(region);
    }

    private static Map<String, String> everyLocale(String name) {
        // Wraps the name in a HashMap, which gives a mutable value rather than the fixed singleton
        // map.
        return new HashMap<String, String>(Collections.singletonMap("*", name));
    }

    /** Makes the table hold exactly the given names. */
    private static void refresh(String region, Map<String, Map<String, String>> names) {
        Region<String, Map<String, String>> table = table(region);
        // Keys missing from the new map are removed before putAll. For example, a table holding a
        // and b refreshed with {b, c} drops a, then writes b and c.
        Set<String> gone = new HashSet<String>(table.keySet());
        gone.removeAll(names.keySet());
        table.removeAll(gone);
        table.putAll(names);
    }

    public void updateAlertName(String alertDefinitionId, String name) {
        table(ALERT_NAME_REGION).put(alertDefinitionId, everyLocale(name));
    }

    public void updateAlertNames(Map<String, Map<String, String>> names) {
        refresh(ALERT_NAME_REGION, names);
    }

    public void deleteAlertDefinition(String alertDefinitionId) {
        table(ALERT_NAME_REGION).remove(alertDefinitionId);
    }

    public void updateSymptomName(String symptomDefinitionId, String name) {
        table(SYMPTOM_NAME_REGION).put(symptomDefinitionId, everyLocale(name));
    }

    public void updateSymptomNames(Map<String, Map<String, String>> names) {
        refresh(SYMPTOM_NAME_REGION, names);
    }

    public void deleteSymptomDefinition(String symptomDefinitionId) {
        table(SYMPTOM_NAME_REGION).remove(symptomDefinitionId);
    }

    public void batchResourceKinds(Map<String, Map<String, String>> names) {
        refresh(RESOURCE_KIND_NAME_REGION, names);
    }

    public void updateUserName(String userId, String name) {
        PersistenceService.<String, String> getRegion(USER_NAME_REGION).put(userId, name);
    }

    public void batchUsers(List<AlertNoteUserData> users) {
        Map<String, String> names = new HashMap<String, String>();
        for (AlertNoteUserData user : users) {
            // Each user id is turned into a string key; a later user in the list with the same id
            // overwrites the earlier one.
            names.put(user.getUserId().toString(), user.getUserName());
        }
        // Only adds or overwrites entries; users missing from the list keep their names, unlike
        // the refresh used by the other tables.
        PersistenceService.<String, String> getRegion(USER_NAME_REGION).putAll(names);
    }
}
