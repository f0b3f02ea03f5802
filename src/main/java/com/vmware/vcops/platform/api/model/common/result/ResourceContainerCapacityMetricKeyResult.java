/*
 * Carries a public, final list of container entries that callers fill directly. Each entry is a
 * mutable bean with a key, a localized name, a list of sub containers of the same type, and a map
 * from capacity metric key info to the metric key used in that container. Sub containers nest the
 * same structure, so the result forms a tree whose depth the type itself does not limit.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The containers of a resource kind with the metric key that each asked capacity metric has in
 * them.
 */
public class ResourceContainerCapacityMetricKeyResult extends PlatformResult {

    private static final long serialVersionUID = 4489912373270633581L;

    /**
     * Final and created with the result, so it is never null, even on the error constructor;
     * adding to it is the only way to fill it.
     */
    public final List<ResourceContainerCapacityMetricKey> rscContainers = new ArrayList<ResourceContainerCapacityMetricKey>();

    public ResourceContainerCapacityMetricKeyResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Passes only the tracer to the parent, unlike the error constructor, which also passes a
     * message.
     */
    public ResourceContainerCapacityMetricKeyResult(PlatformTracer tracer) {
        super(tracer);
    }

    public static class ResourceContainerCapacityMetricKey implements Serializable {

        private static final long serialVersionUID = -1829170320862904519L;

        private String containerKey;

        private String localizedContainerName;

        /**
         * Final and created with each entry; sub containers are added to this list, never
         * assigned.
         */
        private final List<ResourceContainerCapacityMetricKey> subResourceContainers = new ArrayList<ResourceContainerCapacityMetricKey>();

        /**
         * CapacityMetricKeyInfo is the key type, so its equals and hashCode decide which lookups
         * find a match.
         */
        private final Map<CapacityMetricKeyInfo, MetricKey> capMetrics = new HashMap<CapacityMetricKeyInfo, MetricKey>();

        public String getContainerKey() {
            return containerKey;
        }

        public void setContainerKey(String containerKey) {
            this.containerKey = containerKey;
        }

        public String getLocalizedContainerName() {
            return localizedContainerName;
        }

        public void setLocalizedContainerName(String localizedContainerName) {
            this.localizedContainerName = localizedContainerName;
        }

        public List<ResourceContainerCapacityMetricKey> getSubResourceContainers() {
            return subResourceContainers;
        }

        public Map<CapacityMetricKeyInfo, MetricKey> getCapMetrics() {
            return capMetrics;
        }
    }
}
