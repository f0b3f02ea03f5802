/*
 * Maps each consumer profile type to a result that holds one metric key and a map of per-container
 * results, and containers nest further through their subContainers maps. The whole map is null on
 * an error result and when built without arguments, so callers must check it before reading.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.Map;

/**
 * Per consumer profile, the metric of how many more such consumers fit, in all and per
 * container.
 */
public class CapacityConsumerProfileResult extends PlatformResult {

    private static final long serialVersionUID = 8310962278435197620L;

    /**
     * The profiles; the postfix ends the names of their metrics, e.g.
     * "summary|capacityRemainingUsingConsumersAverage" and "cpu|consumer.demand_Average".
     */
    public enum ConsumerProfileType {
        AVERAGE("Average"), LARGE("Large");

        /**
         * Fixed per constant: "Average" for AVERAGE and "Large" for LARGE.
         */
        public final String metricPostfix;

        ConsumerProfileType(String metricPostfix) {
            this.metricPostfix = metricPostfix;
        }
    }

    public final Map<ConsumerProfileType, ConsumerProfileResult> consumerProfiles;

    public CapacityConsumerProfileResult() {
        // Delegates with a null map, so consumerProfiles is null rather than empty. The cast
        // selects the map constructor.
        this((Map<ConsumerProfileType, ConsumerProfileResult>) null);
    }

    public CapacityConsumerProfileResult(Map<ConsumerProfileType, ConsumerProfileResult> consumerProfiles) {
        this.consumerProfiles = consumerProfiles;
    }

    public CapacityConsumerProfileResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.consumerProfiles = null;
    }

    public static class ConsumerProfileResult implements Serializable {

        private static final long serialVersionUID = -2935102006735861342L;

        /**
         * Key of the profile's overall metric, kept next to the per-container metrics.
         */
        public final MetricKey metricKey;

        /**
         * By container key.
         */
        public final Map<String, PerContainerProfileResult> containers;

        public ConsumerProfileResult(MetricKey metricKey, Map<String, PerContainerProfileResult> containers) {
            this.metricKey = metricKey;
            this.containers = containers;
        }
    }

    public static class PerContainerProfileResult implements Serializable {

        private static final long serialVersionUID = 1648813590276209917L;

        public final UnitDefinition unit;

        public final String name;

        public final MetricKey metricKey;

        /**
         * By sub container key; null for a sub container.
         */
        public final Map<String, PerContainerProfileResult> subContainers;

        /**
         * Boxed, so a container may have no order, and sorting by it needs a null check.
         */
        public final Integer displayOrder;

        public PerContainerProfileResult(UnitDefinition unit, String name, MetricKey metricKey,
                Map<String, PerContainerProfileResult> subContainers, Integer displayOrder) {
            this.unit = unit;
            this.name = name;
            this.metricKey = metricKey;
            // Stored as given, not copied, so later changes to the passed map show here.
            this.subContainers = subContainers;
            this.displayOrder = displayOrder;
        }
    }
}
