/*
 * Carries one resource's collection status as one parent reported it. resourceId and the parent's
 * id and name are fixed at construction, and the status starts as RESOURCE_STATUS_UNKNOWN and
 * changes only through setStatus. ResourceStatusList files each status under getParentResourceId,
 * so a second status from the same parent replaces the first.
 */
package com.galvarex.alive.common.adapter3;

import java.io.Serializable;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

/**
 * Collection status of a resource as seen by one parent (the adapter instance that collects it), with the
 * parent's message and monitoring interval.
 */
public class ResourceStatus implements Serializable {

    private static final long serialVersionUID = -4969637106470549357L;
    private final int resourceId;
    /**
     * May be null, and the list then files the status under a null key.
     */
    private final Integer parentResourceId;
    private final String parentResourceName;
    private Integer parentMonitoringInterval;
    private CommonConstants.ResourceStatusEnum status = CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_UNKNOWN;
    private String message;
    private LocalizedMsg localizedMessage;

    public ResourceStatus(int resourceId, Integer parentResourceId, String parentResourceName) {
        this.resourceId = resourceId;
        this.parentResourceId = parentResourceId;
        this.parentResourceName = parentResourceName;
    }

    /**
     * Boxes the int, so this getter never returns null. ResourceStatusList.getStatus(resourceId,
     * parent) matches it with equals.
     */
    public Integer getResourceId() {
        return resourceId;
    }

    public Integer getParentResourceId() {
        return parentResourceId;
    }

    public String getParentResourceName() {
        return parentResourceName;
    }

    /** in minutes; null when the parent did not report it */
    public Integer getParentMonitoringInterval() {
        return parentMonitoringInterval;
    }

    public CommonConstants.ResourceStatusEnum getStatus() {
        return status;
    }

    public void setStatus(CommonConstants.ResourceStatusEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public LocalizedMsg getLocalizedMessage() {
        return localizedMessage;
    }

    @Override
    public String toString() {
        // Leaves out the message and the parent's name and interval.
        return "ResourceStatus[resourceId=" + resourceId + ", parent=" + parentResourceId + ", status=" + status + "]";
    }
}
