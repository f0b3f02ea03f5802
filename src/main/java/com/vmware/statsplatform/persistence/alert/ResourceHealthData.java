package com.vmware.statsplatform.persistence.alert;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A resource health row, kept with the resource its alert is on.
 */
public class ResourceHealthData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID alertingResourceID;

    public ResourceHealthData(XDBDocumentID alertingResourceID) {
        this.alertingResourceID = alertingResourceID;
    }

    public XDBDocumentID getAlertingResourceID() {
        return alertingResourceID;
    }
}
