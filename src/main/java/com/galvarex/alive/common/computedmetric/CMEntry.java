package com.galvarex.alive.common.computedmetric;

import java.io.Serializable;
import java.util.Objects;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * A reference of a formula to the metrics it reads: a metric (metricKey) or all metrics of an
 * attribute (attrKey), of this resource, of one resource (resKey) or of the resources of a kind
 * (resKindKey) related to this one up to depth levels (children for a positive depth, parents for
 * a negative one), with an optional where clause.
 */
public class CMEntry implements Serializable {

    private static final long serialVersionUID = -8790163452016938171L;

    public enum EntryType {
        et_this_metric,
        et_this_attribute,
        et_resource_metric,
        et_resource_attribute,
        et_resource_kind_metric,
        et_resource_kind_attribute
    }

    public final EntryType type;
    public final ResourceKey resKey;
    public final ResourceKindKey resKindKey;
    public final MetricKey metricKey;
    public final AttributeKey attrKey;
    public final int depth;
    public final CMWhereClause condition;

    public CMEntry(EntryType type, ResourceKey resKey, ResourceKindKey resKindKey, MetricKey metricKey, AttributeKey attrKey,
            int depth, CMWhereClause condition) {
        this.type = type;
        this.resKey = resKey;
        this.resKindKey = resKindKey;
        this.metricKey = metricKey;
        this.attrKey = attrKey;
        this.depth = depth;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CMEntry)) {
            return false;
        }
        CMEntry other = (CMEntry) o;
        return type == other.type && depth == other.depth && Objects.equals(resKey, other.resKey)
                && Objects.equals(resKindKey, other.resKindKey) && Objects.equals(metricKey, other.metricKey)
                && Objects.equals(attrKey, other.attrKey) && Objects.equals(condition, other.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, resKey, resKindKey, metricKey, attrKey, depth, condition);
    }

    @Override
    public String toString() {
        return type + "{" + (resKey != null ? "resource=" + resKey + ", " : "") + (resKindKey != null ? "kind=" + resKindKey + ", " : "")
                + (metricKey != null ? "metric=" + metricKey : "attribute=" + attrKey) + ", depth=" + depth
                + (condition != null ? ", where=" + condition : "") + "}";
    }
}
