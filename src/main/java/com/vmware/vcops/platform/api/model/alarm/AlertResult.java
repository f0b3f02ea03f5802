/*
 * A platform result carrying alerts and a map from alert id to cancel time. Both are appended to
 * by the add methods and by merge, which copies the other result's alerts and cancel times into
 * this one after the base merge.
 */
package com.vmware.vcops.platform.api.model.alarm;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The alerts a call found or changed, and the cancel time of each alert it cancelled. */
public class AlertResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private List<Alert> alerts = new ArrayList<Alert>();
    private Map<UUID, Long> idCancelTimeMap = new HashMap<UUID, Long>();

    public AlertResult() {
    }

    /**
     * createErrorResult picks this constructor for this type and passes the error's message.
     */
    public AlertResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<Alert> alerts) {
        // Replaces the list reference itself; later addAlerts and merge calls append to the list
        // passed here.
        this.alerts = alerts;
    }

    public void addAlerts(List<Alert> moreAlerts) {
        if (moreAlerts != null) {
            alerts.addAll(moreAlerts);
        }
    }

    public Map<UUID, Long> getIdCancelTimeMap() {
        return idCancelTimeMap;
    }

    public void setIdCancelTimeMap(Map<UUID, Long> idCancelTimeMap) {
        this.idCancelTimeMap = idCancelTimeMap;
    }

    public void addIdCancelTimeMap(Map<UUID, Long> cancelTimes) {
        if (cancelTimes != null) {
            // For an id present on both sides, the given cancel time wins: {a=100} plus {a=200}
            // gives {a=200}.
            idCancelTimeMap.putAll(cancelTimes);
        }
    }

    /** Takes in the alerts and cancel times of another member's result too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        if (other instanceof AlertResult && other != this) {
            AlertResult result = (AlertResult) other;
            // Alerts are appended with no duplicate check.
            addAlerts(result.alerts);
            // A later merge overwrites an earlier cancel time for the same alert id.
            addIdCancelTimeMap(result.idCancelTimeMap);
        }
    }
}
