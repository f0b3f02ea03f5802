/*
 * Reduces alerts to one color and combines colors across results by taking the later constant in
 * enum order. The alert constructor maps each criticality through toColor and keeps the highest;
 * merge applies the same rule to another result's color before the base class merges the rest.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.List;

/**
 * The health of the monitoring system itself: the color of its worst active administrative
 * alert. Merging keeps the worse color.
 */
public class VcopsHealth extends PlatformResult {

    private static final long serialVersionUID = -7650385613318705016L;

    /**
     * From best to worst.
     */
    public enum InternalColor {
        /**
         * compareTo ranks by declaration order, so reordering these constants changes which color
         * wins.
         */
        NONE, GREEN, YELLOW, ORANGE, RED
    }

    private InternalColor color;

    public VcopsHealth(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        // The error path sets NONE, the lowest color, so merging an error result never lowers
        // another's color.
        this.color = InternalColor.NONE;
    }

    public VcopsHealth(InternalColor color) {
        this.color = color;
    }

    /**
     * The color of the most critical of the alerts.
     */
    public VcopsHealth(List<AlertBase> alerts) {
        // Starting at NONE means an empty list gives NONE, while any alert gives at least GREEN.
        this.color = InternalColor.NONE;
        for (AlertBase alert : alerts) {
            InternalColor alertColor = toColor(alert.getCriticality());
            if (alertColor.compareTo(color) > 0) {
                color = alertColor;
            }
        }
    }

    private static InternalColor toColor(int criticality) {
        if (criticality == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel()) {
            return InternalColor.RED;
        } else if (criticality == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel()) {
            return InternalColor.ORANGE;
        } else if (criticality == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel()) {
            return InternalColor.YELLOW;
        }
        // Any level other than the three matched, unknown values included, counts as GREEN.
        return InternalColor.GREEN;
    }

    public InternalColor getColor() {
        return color;
    }

    @Override
    public void merge(PlatformResult other) {
        // Only a strictly higher color replaces this one; both colors must be non-null for this
        // comparison.
        if (other instanceof VcopsHealth && ((VcopsHealth) other).color.compareTo(color) > 0) {
            color = ((VcopsHealth) other).color;
        }
        super.merge(other);
    }
}
