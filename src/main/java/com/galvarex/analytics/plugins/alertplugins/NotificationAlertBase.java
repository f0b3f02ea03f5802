/*
 * Wraps an AlertBase for notification plugins: most getters delegate straight to it, while
 * resource UUID, name and kind, adapter kind, alert info and event message are extra fields that
 * callers fill through setters. getInfo prefers the alert definition's description from the shared
 * cache, and getAlarms flattens the symptom sets into one set.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.AlertInfo;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serialization also writes the wrapped AlertBase and the AlertInfo, so it succeeds only when
 * those objects are serializable at runtime.
 */
public class NotificationAlertBase implements Serializable {

    /**
     * The delegating getters dereference it without a check, so it must not be null.
     */
    private final AlertBase alertBase;

    /**
     * Not derived from alertBase; stays null until setResourceUUID is called, and the same holds
     * for the other resource fields, alertInfo and eventMsg.
     */
    private String resourceUUID;

    private String resourceName;

    private String resourceKind;

    private String adapterKind;
    
    private AlertInfo alertInfo;

    private String eventMsg;

    public NotificationAlertBase(AlertBase alertBase) {

        this.alertBase = alertBase;
    }

    public AlertBase getAlertBase() {
        return alertBase;
    }

    /**
     * Returns the description of the alert definition from the cache when there is one, else the
     * alert's own info. Example: an empty definition id, an id not in the cache or a definition
     * with a null description all fall back to alertBase.getInfo(), which may itself be null.
     */
    public String getInfo() {
        String msgInfo = null;

        String alertDefId = this.getAlertDefinitionId();
        if (alertDefId != null && !alertDefId.isEmpty()) {
            AlertDefinitionData alertDefData =
                    AlertDefinitionCache.getInstance().getAlertDefinition(alertDefId);
            if (alertDefData != null) {
                msgInfo = alertDefData.getDescription();
            }
        }
        if (msgInfo == null) {
            msgInfo = this.alertBase.getInfo();
        }
        return msgInfo;
    }

    public Integer getResourceId() {
        return this.alertBase.getResourceId();
    }

    public Integer getResourceType() {
        return this.alertBase.getResourceType();
    }

    public Long getCancelDate() {
        return this.alertBase.getCancelDate();
    }

    public Long getStartDate() {
        return this.alertBase.getStartDate();
    }

    public Long getUpdateDate() {
        return this.alertBase.getUpdateDate();
    }

    public Map<String, AlertBase.SymptomSetAlarmSymptomDef> getAlarmsMap() {
        return this.alertBase.getAlarmsMap();
    }

    /**
     * Merges the symptoms of every symptom set in the alarms map into a HashSet, so a symptom
     * found in several sets appears once when equals treats the copies as equal. A null or empty
     * map returns the immutable empty set, so callers must not add to the result in that case.
     */
    public Set<AlertBase.AlarmSymptomDef> getAlarms() {
        Set<AlertBase.AlarmSymptomDef> result = new HashSet<AlertBase.AlarmSymptomDef>();

        Map<String, AlertBase.SymptomSetAlarmSymptomDef> map = this.alertBase.getAlarmsMap();

        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        }

        for (AlertBase.SymptomSetAlarmSymptomDef alarms : map.values()) {
            result.addAll(alarms.getAlarmSymptoms());
        }
        return result;
    }

    public int getCriticality() {
        return this.alertBase.getCriticality();
    }

    public int getStatus() {
        return this.alertBase.getStatus();
    }

    public int getType() {
        return this.alertBase.getType();
    }

    public Integer getSubtype() {
        return this.alertBase.getSubtype();
    }

    public Integer getAttributeKeyId() {
        return this.alertBase.getAttributeKeyId();
    }

    public XDBDocumentID getTriggerAlarmID() {
        return this.alertBase.getTriggerAlarmID();
    }

    public XDBDocumentID getAlertID() {
        return this.alertBase.getAlertID();
    }

    public XDBDocumentID getRootCauseID() {
        return this.alertBase.getRootCauseID();
    }

    public String getAlertDefinitionId() {
        return this.alertBase.getAlertDefinitionId();
    }

    public String getResourceUUID() {
        return this.resourceUUID;
    }

    public void setResourceUUID(String resourceUUID) {
        this.resourceUUID = resourceUUID;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public void setResourceKind(String resourceKind) {
        this.resourceKind = resourceKind;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public void setAdapterKind(String adapterKind) {
        this.adapterKind = adapterKind;
    }

    public double getHealth() {
        return this.alertBase.getHealth();
    }

    public double getRisk() {
        return this.alertBase.getRisk();
    }

    public double getEfficiency() {
        return this.alertBase.getEfficiency();
    }

    public String getImpact() {
        return this.alertBase.getImpact();
    }

	public AlertInfo getAlertInfo() {
		return alertInfo;
	}

	public void setAlertInfo(AlertInfo alertInfo) {
		this.alertInfo = alertInfo;
	}

	public String getEventMsg() {
		return eventMsg;
	}

	public void setEventMsg(String eventMsg) {
		this.eventMsg = eventMsg;
	} 
    
}
