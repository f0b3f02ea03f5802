/*
 * Holds a two-level map from resource internal id to attribute id to the time and value of that
 * metric's last data point. The setter swaps in a caller's map, falling back to an empty one for
 * null, and getLastTimeValue walks both levels. merge folds another result in resource by
 * resource. A resource new to this result takes the other side's inner map as it is, while a
 * resource already here has its inner map updated attribute by attribute.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The last data point of each asked metric (attribute id) of each resource (internal id).
 */
public class ResourceAttributeLastValueResult extends PlatformResult {

    private static final long serialVersionUID = -6400735839411722925L;

    /**
     * Never null: both the initializer and the null fallback in the setter keep it a map.
     */
    private Map<Integer, Map<Integer, TimeValue>> resToAttrTValMap = new HashMap<Integer, Map<Integer, TimeValue>>();

    public ResourceAttributeLastValueResult() {
    }

    public ResourceAttributeLastValueResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<Integer, Map<Integer, TimeValue>> getResToAttrTValMap() {
        return resToAttrTValMap;
    }

    public void setResToAttrTValMap(Map<Integer, Map<Integer, TimeValue>> resToAttrTValMap) {
        this.resToAttrTValMap = resToAttrTValMap != null ? resToAttrTValMap : new HashMap<Integer, Map<Integer, TimeValue>>();
    }

    /**
     * Null when the resource or its metric has no last data point.
     */
    public TimeValue getLastTimeValue(int resourceId, int attributeId) {
        Map<Integer, TimeValue> attrToTValue = resToAttrTValMap.get(resourceId);
        return attrToTValue != null ? attrToTValue.get(attributeId) : null;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceAttributeLastValueResult) {
            for (Map.Entry<Integer, Map<Integer, TimeValue>> entry : ((ResourceAttributeLastValueResult) other).resToAttrTValMap.entrySet()) {
                Map<Integer, TimeValue> attrToTValue = resToAttrTValMap.get(entry.getKey());
                if (attrToTValue == null) {
                    // The other result's inner map is stored itself, not copied, so a later putAll
                    // into this entry from a further merge also changes that map in the other
                    // result.
                    resToAttrTValMap.put(entry.getKey(), entry.getValue());
                } else {
                    // For an attribute in both results, the other result's TimeValue wins even if
                    // it is older: 5@200 here and 7@100 there leaves 7@100.
                    attrToTValue.putAll(entry.getValue());
                }
            }
        }
        super.merge(other);
    }

    public static class TimeValue implements Serializable {

        private static final long serialVersionUID = 4117291016620745835L;

        public final long time;

        public final double value;

        public TimeValue(long time, double value) {
            this.time = time;
            this.value = value;
        }

        @Override
        public String toString() {
            // Prints the value before the time, as in 5.0@1000.
            return value + "@" + time;
        }
    }
}
