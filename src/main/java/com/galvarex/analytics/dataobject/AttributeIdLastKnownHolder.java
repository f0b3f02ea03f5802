/*
 * Immutable, serializable holder of a timestamp and a value for one attribute id and key, whose
 * equality and hash code depend on attributeId alone.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;

public class AttributeIdLastKnownHolder implements Serializable {
    
    private static final long serialVersionUID = 4703662995178783446L;
    
    public final Long timeStamp;
    public final Double value;    
    public final int attributeId;
    public final String attributeKey;
    /**
     * The metricKey argument is stored in attributeKey; timeStamp and value are boxed and may be
     * null.
     */
    public AttributeIdLastKnownHolder(Long timeStamp, Double value, int attributeId, String metricKey) {
        this.timeStamp = timeStamp;
        this.value = value;
        this.attributeId = attributeId;
        this.attributeKey = metricKey;
    }
    
    @Override
    public int hashCode() {
        return attributeId;
    }
    /**
     * Two holders with the same attributeId are equal even when their timestamp, value or key
     * differ, so a hash set keeps at most one per attribute.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AttributeIdLastKnownHolder))
            return false;
        AttributeIdLastKnownHolder that = (AttributeIdLastKnownHolder)obj;
        return that.attributeId == this.attributeId;
    }
}
