/*
 * Wraps the list of alerts found by a query in a serializable holder whose field callers read
 * directly.
 */
package com.vmware.statsplatform.persistence.alert;

import java.io.Serializable;
import java.util.List;

/**
 * The alerts a query found.
 */
public class AlertSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<AlertData> alerts;

    public AlertSearchResult(List<AlertData> alerts) {
        this.alerts = alerts;
    }
}
