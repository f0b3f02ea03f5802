/*
 * Describes one alert for API callers. The constructor fixes identity, resource, start and update
 * times, criticality and type. The setters fill every other attribute afterwards, so a new
 * instance reads 0 for sub type and cancel time and null for the object fields until they are
 * called. AlertImpact maps the badge names health, risk and efficiency to constants and back.
 */
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.CommonConstants;

import java.io.Serializable;
import java.util.UUID;

/** An alert as the API shows it. */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The badge an alert impacts. */
    public enum AlertImpact {
        HEALTH("health"),
        RISK("risk"),
        EFFICIENCY("efficiency");

        /**
         * This lowercase badge name is separate from the constant's name(), which is uppercase.
         */
        private final String name;

        AlertImpact(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The impact of this name, compared without case; null for any other name. */
        public static AlertImpact fromName(String name) {
            // Scans the three constants in order, e.g. "Risk" matches RISK, while null or
            // "capacity" falls through to null, so callers must handle a null result.
            for (AlertImpact impact : values()) {
                if (impact.name.equalsIgnoreCase(name)) {
                    return impact;
                }
            }
            return null;
        }
    }

    /**
     * This is the only public field, and it is final, so exposing it cannot reassign the alert's
     * identity.
     */
    public final UUID alertId;
    private final UUID resourceId;
    private final long startTimeUtc;
    private final long updateTimeUtc;
    private final EventConstants.AlertCriticalityEnum criticality;
    private final int type;
    /**
     * Unlike the final type, sub type is mutable and stays 0 until setSubType runs.
     */
    private int subType;
    /**
     * Defaults to 0, the active-alert value, so an alert built without setCancelTimeUtc reads as
     * still active.
     */
    private long cancelTimeUtc;
    private String alertDefinitionId;
    private String problemName;
    private AlertImpact impact;
    private EventConstants.AlertStatusEnum status;
    private CommonConstants.AlertStateEnum controlState;
    /**
     * Boxed, so it stays null until setSuspendUntilUTC gives it a value, and passing null clears
     * it again.
     */
    private Long suspendUntilUTC;
    private UUID ownerId;
    private ResourceKey resourceKey;

    /**
     * Only these six values are fixed here, and each remaining field keeps its Java default until
     * its setter runs.
     */
    public Alert(UUID alertId, UUID resourceId, long startTimeUtc, long updateTimeUtc,
            EventConstants.AlertCriticalityEnum criticality, int type) {
        this.alertId = alertId;
        this.resourceId = resourceId;
        this.startTimeUtc = startTimeUtc;
        this.updateTimeUtc = updateTimeUtc;
        this.criticality = criticality;
        this.type = type;
    }

    public UUID getResourceId() {
        return resourceId;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /** 0 while the alert is active. */
    public void setCancelTimeUtc(long cancelTimeUtc) {
        this.cancelTimeUtc = cancelTimeUtc;
    }

    public void setAlertDefinitionId(String alertDefinitionId) {
        this.alertDefinitionId = alertDefinitionId;
    }

    public void setProblemName(String problemName) {
        this.problemName = problemName;
    }

    public void setImpact(AlertImpact impact) {
        this.impact = impact;
    }

    public void setStatus(EventConstants.AlertStatusEnum status) {
        this.status = status;
    }

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public void setSuspendUntilUTC(Long suspendUntilUTC) {
        this.suspendUntilUTC = suspendUntilUTC;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }
}
