/*
 * Maps each resource UUID to its name and its sparkline data, using the entries map inherited from
 * KeyedResult. Inside that data, each metric, identified by a MetricKeyInfo that compares by its
 * plain metric key only, maps to its data points, its active alarm class and subclass, and whether
 * it is a KPI.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sparklines per resource UUID: the resource's name and, per metric, its data points and active
 * alarm.
 */
public class SparkLineResult extends KeyedResult<UUID, SparkLineResult.ResourceNameSparklineData> {

    private static final long serialVersionUID = -4097518377623016950L;

    public SparkLineResult() {
    }

    public SparkLineResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Returns the inherited map itself, so a caller's changes to it change this result.
     */
    public Map<UUID, ResourceNameSparklineData> getSparkLines() {
        return entries;
    }

    public void addSparkLine(UUID resourceUuid, ResourceNameSparklineData data) {
        // A second call for the same UUID replaces the data stored by the first call.
        entries.put(resourceUuid, data);
    }

    /**
     * The number of resources with sparklines.
     */
    public int size() {
        // Counts resources only, not the metrics inside them.
        return entries.size();
    }

    public static class ResourceNameSparklineData implements Serializable {

        private static final long serialVersionUID = 2315409837402561749L;

        public final String resourceName;

        /**
         * Final and created empty, and filled by callers after construction.
         */
        public final Map<MetricKeyInfo, SparkLineData> map = new HashMap<MetricKeyInfo, SparkLineData>();

        public ResourceNameSparklineData(String resourceName) {
            this.resourceName = resourceName;
        }
    }

    /**
     * A metric key with its localized form.
     */
    public static class MetricKeyInfo implements Serializable {

        private static final long serialVersionUID = -6045230993114582903L;

        public final MetricKey metricKey;

        public final MetricKey localizedMetricKey;

        public MetricKeyInfo(MetricKey metricKey, MetricKey localizedMetricKey) {
            this.metricKey = metricKey;
            this.localizedMetricKey = localizedMetricKey;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores localizedMetricKey, so two infos with the same metric key but
            // different localized keys count as one map key, and putting the second replaces the
            // first one's value.
            return obj instanceof MetricKeyInfo && metricKey.equals(((MetricKeyInfo) obj).metricKey);
        }

        @Override
        public int hashCode() {
            // Hashes only metricKey, which keeps it consistent with equals.
            return metricKey.hashCode();
        }
    }

    /**
     * The data points of a metric and the class of its active alarm (null when none).
     */
    public static class SparkLineData implements Serializable {

        private static final long serialVersionUID = 8941067391257342217L;

        /**
         * Null when the metric has no active alarm.
         */
        public final Integer eventClass;

        public final Integer eventSubclass;

        /**
         * A Boolean object, so it can be null.
         */
        public final Boolean isKpi;

        /**
         * Not final, unlike the other fields, so the data points can be replaced through
         * setDataPointList after the object is built.
         */
        private DataPointList dataPointList;

        public SparkLineData(Integer eventClass, Integer eventSubclass, Boolean isKpi, DataPointList dataPointList) {
            this.eventClass = eventClass;
            this.eventSubclass = eventSubclass;
            this.isKpi = isKpi;
            this.dataPointList = dataPointList;
        }

        public DataPointList getDataPointList() {
            return dataPointList;
        }

        public void setDataPointList(DataPointList dataPointList) {
            this.dataPointList = dataPointList;
        }
    }
}
