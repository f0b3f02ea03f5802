package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A root cause of an alert, kept with the resource of the alert.
 */
public class RootCauseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final XDBDocumentID resourceID;
    private final XDBDocumentID alertID;

    public RootCauseData(XDBDocumentID id, XDBDocumentID resourceID, XDBDocumentID alertID) {
        this.id = id;
        this.resourceID = resourceID;
        this.alertID = alertID;
    }

    public XDBDocumentID getId() {
        return id;
    }

    public XDBDocumentID getResourceID() {
        return resourceID;
    }

    public XDBDocumentID getAlertID() {
        return alertID;
    }
}
