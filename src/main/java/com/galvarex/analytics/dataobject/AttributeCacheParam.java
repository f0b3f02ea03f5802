/*
 * Immutable, serializable bundle of a resource id, an attribute id, an adapter kind, a metric key,
 * two boolean flags and a roll-up type, exposed as public final fields with no behavior.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.RollUpType;

import java.io.Serializable;

public class AttributeCacheParam  implements Serializable {
    private static final long serialVersionUID = -5042619050758519994L;

    public final int resourceId;
    public final int attributeId;
    public final String adapterKind;
    public final MetricKey metricKey;
    public final boolean isString;
    public final boolean enableNoise;
    public final RollUpType rollUpType;
    
    /**
     * Stores each argument as given without validation, so the reference fields may be null.
     */
    public AttributeCacheParam(int resourceId, int attributeId, String adapterKind, MetricKey metricKey, 
                               boolean isString, boolean enableNoise, RollUpType rollUpType) {
        this.resourceId = resourceId;
        this.attributeId = attributeId;
        this.adapterKind = adapterKind;
        this.metricKey = metricKey;
        this.isString = isString;
        this.enableNoise = enableNoise;
        this.rollUpType = rollUpType;
    }
}
