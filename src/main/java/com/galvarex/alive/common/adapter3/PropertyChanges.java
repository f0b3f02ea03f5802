package com.galvarex.alive.common.adapter3;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The property values of one resource that changed in a collection, by property key.
 */
public class PropertyChanges implements Serializable {

    private static final long serialVersionUID = -7960254183516430874L;
    private final Map<MetricKey, MetricData> propertyData = new HashMap<MetricKey, MetricData>();

    public Map<MetricKey, MetricData> getPropertyData() {
        return propertyData;
    }
}
