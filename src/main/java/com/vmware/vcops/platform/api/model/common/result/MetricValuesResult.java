/*
 * Keys a MetricValues holder by resource UUID in the inherited entries map. addMetricValues stores
 * or replaces a resource's holder, and getMetricValues returns that live map. Each holder maps
 * metric keys to a MetricValue whose fields are final except stringValue, which stays writable
 * after construction. A MetricValue may carry MetricDetails with the thresholds and alarm class
 * for its value.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The last values of the asked metrics, per resource UUID.
 */
public class MetricValuesResult extends KeyedResult<UUID, MetricValuesResult.MetricValues> {

    private static final long serialVersionUID = -4729371060514632090L;

    public MetricValuesResult() {
    }

    public MetricValuesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<UUID, MetricValues> getMetricValues() {
        return entries;
    }

    /**
     * A second call for the same UUID replaces the whole holder instead of merging its metrics.
     */
    public void addMetricValues(UUID resourceUuid, MetricValues values) {
        entries.put(resourceUuid, values);
    }

    /**
     * The values of one resource by metric key.
     */
    public static class MetricValues implements Serializable {

        private static final long serialVersionUID = 3317064419893532707L;

        /**
         * Public and final: the map is created once per holder and filled directly by callers.
         */
        public final Map<MetricKey, MetricValue> metricValues = new HashMap<MetricKey, MetricValue>();
    }

    /**
     * One metric's reading at a timestamp, with its badge state and optional details.
     */
    public static class MetricValue implements Serializable {

        private static final long serialVersionUID = 8652940161340931172L;

        public final MetricKey metricKey;

        /**
         * The key with localized names, when they were asked for.
         */
        public final MetricKey localizedMetricKey;

        public final long timestamp;

        /**
         * Boxed, so it may be null; the constructor accepts it as given.
         */
        public final Double value;

        /**
         * The string form of a string metric or property.
         */
        public String stringValue;

        public final boolean isProperty;

        public final BadgeState badgeState;

        public final MetricDetails details;

        /**
         * Stores all eight arguments without checks. metricKey and localizedMetricKey share a
         * type, so swapping them still compiles.
         */
        public MetricValue(MetricKey metricKey, MetricKey localizedMetricKey, long timestamp, Double value,
                String stringValue, boolean isProperty, BadgeState badgeState, MetricDetails details) {
            this.metricKey = metricKey;
            this.localizedMetricKey = localizedMetricKey;
            this.timestamp = timestamp;
            this.value = value;
            this.stringValue = stringValue;
            this.isProperty = isProperty;
            this.badgeState = badgeState;
            this.details = details;
        }
    }

    /**
     * The dynamic thresholds valid at the value's time, and the class of the metric's alarm.
     */
    public static class MetricDetails implements Serializable {

        private static final long serialVersionUID = -5981920640436471337L;

        /**
         * dtMin and dtMax are boxed, so either threshold can be absent.
         */
        public final Double dtMin;

        public final Double dtMax;

        /**
         * Boxed like the other detail fields, so any of them can be null when the metric has no
         * such value.
         */
        public final Integer eventClass;

        public final Integer eventSubclass;

        public final Boolean isKpi;

        public MetricDetails(Double dtMin, Double dtMax, Integer eventClass, Integer eventSubclass, Boolean isKpi) {
            this.dtMin = dtMin;
            this.dtMax = dtMax;
            this.eventClass = eventClass;
            this.eventSubclass = eventSubclass;
            this.isKpi = isKpi;
        }
    }
}
