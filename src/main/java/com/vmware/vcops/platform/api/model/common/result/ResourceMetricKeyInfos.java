/*
 * Holds only two nested serializable value types, one pairing a resource key with a collection of
 * metric entries and one wrapping a single MetricKey. The outer class keeps no state of its own,
 * and callers build and read the nested types through their public final fields.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.Collection;

/**
 * Metrics named per resource, as a request for their data (e.g. their available time ranges).
 */
public class ResourceMetricKeyInfos implements Serializable {

    private static final long serialVersionUID = -1393815521107206741L;

    /**
     * A resource and some of its metrics.
     */
    public static class ResourceMetricKeyInfo implements Serializable {

        private static final long serialVersionUID = 5604211097218066410L;

        /**
         * Names the resource whose metrics are listed in metricKeyInfos.
         */
        public final ResourceKeyUuid resourceKeyUuid;

        public final Collection<MetricKeyInfo> metricKeyInfos;

        public ResourceMetricKeyInfo(ResourceKeyUuid resourceKeyUuid, Collection<MetricKeyInfo> metricKeyInfos) {
            this.resourceKeyUuid = resourceKeyUuid;
            // The collection is stored as given, so later changes the caller makes to it show up
            // here.
            this.metricKeyInfos = metricKeyInfos;
        }
    }

    public static class MetricKeyInfo implements Serializable {

        private static final long serialVersionUID = -8329960148123094706L;

        /**
         * The only content of the entry, so any further per-metric fields would go in this class.
         */
        public final MetricKey metricKey;

        public MetricKeyInfo(MetricKey metricKey) {
            this.metricKey = metricKey;
        }
    }
}
