package com.galvarex.alive.common.controller;

import java.io.Serializable;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.Threshold;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The state of an adapter instance: its last collection, its status message and the collector that runs it.
 */
public class AdapterInstanceInfoResult extends PlatformResult {

    private static final long serialVersionUID = -2738560436018957402L;

    public static class AdapterInstanceInfo implements Serializable {
        private static final long serialVersionUID = 7113845017618240929L;

        /** the last value of a collection metric of the adapter instance, with its dynamic threshold */
        public static class MetricInfo implements Serializable {
            private static final long serialVersionUID = -5436903478101366142L;
            public final MetricKey metricKey;
            public final long timestamp;
            public final Double value;
            /** null when the metric has no dynamic threshold */
            public final Threshold threshold;

            public MetricInfo(MetricKey metricKey, long timestamp, Double value, Threshold threshold) {
                this.metricKey = metricKey;
                this.timestamp = timestamp;
                this.value = value;
                this.threshold = threshold;
            }
        }

        public MetricInfo metricElapsedCollectTime;
        public MetricInfo metricNumberOfResourcesCollected;
        public MetricInfo metricNumberOfMetricsCollected;
        public long lastCollectionTime;
        /** in minutes */
        public int monitoringInterval;
        public String adapterMessage;
        public LocalizedMsg adapterLocalizedMessage;
        public String collectorName;
        public long lastHeartbeatTime;
        public long heartbeatSleepTime;
    }

    private AdapterInstanceInfo adapterInstanceInfo;

    public AdapterInstanceInfoResult(AdapterInstanceInfo adapterInstanceInfo) {
        this.adapterInstanceInfo = adapterInstanceInfo;
    }

    public AdapterInstanceInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /** a failed result with a message for the log and one for the user */
    public AdapterInstanceInfoResult(String errorMessage, LocalizedMsg localizedMessage, PlatformTracer tracer) {
        super(new PlatformError(errorMessage, localizedMessage, null), tracer);
    }

    /** null in a failed result */
    public AdapterInstanceInfo getAdapterInstanceInfo() {
        return adapterInstanceInfo;
    }
}
