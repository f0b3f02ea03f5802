/*
 * Holds the rows of a top offenders grid in public final fields set once in the constructors. Each
 * row pairs a consumer resource kind with a map from container key to an item naming the ranking
 * metric, two further metric keys, the unit, a label and two display orders. There is no merge
 * override, so rows are not combined here.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The top offenders grid of a resource: per consumer kind, the metric of each container by which
 * its consumers are ranked.
 */
public class TopOffendersGridResult extends PlatformResult {

    private static final long serialVersionUID = 2851637400960418276L;

    /**
     * Null on the error path, so readers must check before iterating; otherwise the caller's list
     * itself is held, not copied.
     */
    public final List<TopOffenderRowResult> rows;

    public TopOffendersGridResult(List<TopOffenderRowResult> rows) {
        this.rows = rows;
    }

    public TopOffendersGridResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.rows = null;
    }

    public static class TopOffenderRowResult implements Serializable {

        private static final long serialVersionUID = -5612730461128902214L;

        public final ResourceKindKey consumerKind;

        /**
         * By container key.
         */
        public final Map<String, TopOffenderItemResult> items;

        public TopOffenderRowResult(ResourceKindKey consumerKind, Map<String, TopOffenderItemResult> items) {
            this.consumerKind = consumerKind;
            this.items = items;
        }
    }

    public static class TopOffenderItemResult implements Serializable {

        private static final long serialVersionUID = 3108847190528814935L;

        public final MetricKey metricKey;

        /**
         * isWasteKey and reasonForWasteKey are further metric keys kept beside the ranking metric;
         * nothing here checks any of them for null.
         */
        public final MetricKey isWasteKey;

        public final MetricKey reasonForWasteKey;

        public final UnitDefinition unit;

        public final String name;

        /**
         * Boxed, so a missing order is null rather than zero, and code sorting by these must
         * handle null.
         */
        public final Integer displayOrder;

        public final Integer subDisplayOrder;

        public TopOffenderItemResult(MetricKey metricKey, MetricKey isWasteKey, MetricKey reasonForWasteKey, UnitDefinition unit,
                String name, Integer displayOrder, Integer subDisplayOrder) {
            this.metricKey = metricKey;
            this.isWasteKey = isWasteKey;
            this.reasonForWasteKey = reasonForWasteKey;
            this.unit = unit;
            this.name = name;
            this.displayOrder = displayOrder;
            this.subDisplayOrder = subDisplayOrder;
        }
    }
}
