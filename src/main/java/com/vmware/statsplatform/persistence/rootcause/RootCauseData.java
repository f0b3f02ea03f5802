package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A root cause of an alert, kept with the resource of the alert: the symptom that caused it, when,
 * and how many resources it affected.
 */
public class RootCauseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final XDBDocumentID resourceID;
    private final XDBDocumentID alertID;
    private final String symptomId;
    private final long timeUTC;
    private final int affectSize;

    public RootCauseData(XDBDocumentID id, XDBDocumentID resourceID, XDBDocumentID alertID, String symptomId, long timeUTC,
            int affectSize) {
        this.id = id;
        this.resourceID = resourceID;
        this.alertID = alertID;
        this.symptomId = symptomId;
        this.timeUTC = timeUTC;
        this.affectSize = affectSize;
    }

    public XDBDocumentID getResourceID() {
        return resourceID;
    }

    public XDBDocumentID getAlertID() {
        return alertID;
    }

    public String getSymptomId() {
        return symptomId;
    }

    public long getTimeUTC() {
        return timeUTC;
    }

    public int getAffectSize() {
        return affectSize;
    }
}
