/*
 * Carries one metric seen on a resource kind, with its hidden flag, as an immutable serializable
 * value. Equality covers all three fields, while the hash uses only the kind and the metric.
 */
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;

/** A metric newly seen on a resource kind, reported so that the metric package gets it. */
public class MetricAttributeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ResourceKindKey resourceKindKey;
    private final MetricKey metricKey;
    private final boolean hidden;

    public MetricAttributeInfo(ResourceKindKey resourceKindKey, MetricKey metricKey, boolean hidden) {
        this.resourceKindKey = resourceKindKey;
        this.metricKey = metricKey;
        this.hidden = hidden;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetricAttributeInfo)) {
            return false;
        }
        MetricAttributeInfo other = (MetricAttributeInfo) obj;
        return resourceKindKey.equals(other.resourceKindKey) && metricKey.equals(other.metricKey) && hidden == other.hidden;
    }

    @Override
    public int hashCode() {
        // Leaving hidden out of the hash stays consistent with equals: the same kind and metric
        // with hidden true and with hidden false are unequal but share a bucket.
        return 31 * resourceKindKey.hashCode() + metricKey.hashCode();
    }
}
