/*
 * Models a capacity details grid as a list of rows. Each row has a key, a name, a parent key, a
 * display order, nested sub rows, and a map from column type to a cell. A cell is one of three
 * subclasses of an abstract item: a metric key with unit, a policy data type, or a metric source,
 * so readers must check the concrete type before reading a value. A consumer density row is a row
 * variant identified by consumer and provider kinds instead of key and name.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.capacity.detail.CapacityGridItemType;
import com.vmware.vcops.platform.metric.capacity.detail.CapacityGridMetricSource;
import com.vmware.vcops.platform.metric.capacity.detail.PolicyDataType;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The capacity details grid of a resource kind: a row per container (with its sub containers'
 * rows), each with one item per requested column.
 */
public class CapacityDetailsGridResult extends PlatformResult {

    private static final long serialVersionUID = -1716243919950740437L;

    /**
     * Null on an error result, and otherwise stored as given.
     */
    public final List<CapacityGridRowResult> rows;

    public CapacityDetailsGridResult(List<CapacityGridRowResult> rows) {
        this.rows = rows;
    }

    public CapacityDetailsGridResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.rows = null;
    }

    /**
     * One cell of the grid: a metric, a policy value or the source of a metric.
     */
    public abstract static class CapacityGridItemResult implements Serializable {

        private static final long serialVersionUID = 6414066624624779331L;
    }

    public static class CapacityGridMetricResult extends CapacityGridItemResult {

        private static final long serialVersionUID = -3328107560215393504L;

        public final MetricKey metricKey;

        public final UnitDefinition unit;

        /**
         * Both fields are stored as given and may be null.
         */
        public CapacityGridMetricResult(MetricKey metricKey, UnitDefinition unit) {
            this.metricKey = metricKey;
            this.unit = unit;
        }
    }

    public static class CapacityGridPolicyResult extends CapacityGridItemResult {

        private static final long serialVersionUID = 3854021129409316578L;

        /**
         * Names which policy value the cell shows; the value itself is not carried here.
         */
        public final PolicyDataType policyDataType;

        public CapacityGridPolicyResult(PolicyDataType policyDataType) {
            this.policyDataType = policyDataType;
        }
    }

    public static class CapacityGridMetricSourceResult extends CapacityGridItemResult {

        private static final long serialVersionUID = 2117480394530207681L;

        public final CapacityGridMetricSource metricSource;

        public CapacityGridMetricSourceResult(CapacityGridMetricSource metricSource) {
            this.metricSource = metricSource;
        }
    }

    public static class CapacityGridRowResult implements Serializable {

        private static final long serialVersionUID = -7255869618811004516L;

        public final String key;

        public final String name;

        /**
         * Links a row to another row by key, alongside the subRows nesting. It is null in consumer
         * density rows.
         */
        public final String parentKey;

        /**
         * Keyed by column type, so a row holds at most one cell per column, and a column missing
         * from the map has no cell.
         */
        public final Map<CapacityGridItemType, CapacityGridItemResult> items;

        /**
         * Rows of the same type nest through this list, which may be null.
         */
        public final List<CapacityGridRowResult> subRows;

        public final Integer displayOrder;

        public CapacityGridRowResult(String key, String name, String parentKey, Map<CapacityGridItemType, CapacityGridItemResult> items,
                List<CapacityGridRowResult> subRows, Integer displayOrder) {
            this.key = key;
            this.name = name;
            this.parentKey = parentKey;
            this.items = items;
            this.subRows = subRows;
            this.displayOrder = displayOrder;
        }
    }

    /**
     * The row of consumers per provider: how many consumers of a kind run on one provider.
     */
    public static class ConsumerDensityGridRowResult extends CapacityGridRowResult {

        private static final long serialVersionUID = 4536607385049617310L;

        public final ResourceKindKey consumerKey;

        public final ResourceKindKey providerKey;

        public ConsumerDensityGridRowResult(ResourceKindKey consumerKey, ResourceKindKey providerKey,
                Map<CapacityGridItemType, CapacityGridItemResult> items, List<CapacityGridRowResult> subRows, Integer displayOrder) {
            // Key, name and parent key are passed as null. Code reading this row must use
            // consumerKey and providerKey instead, and any lookup by row key must expect null.
            super(null, null, null, items, subRows, displayOrder);
            this.consumerKey = consumerKey;
            this.providerKey = providerKey;
        }
    }
}
