package com.vmware.vcops.platform.api.model.profile;

import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;

/** The demand a profile sets for one metric (null when computed), in its unit and display order. */
public class ProfileMetricValueData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String metricKey;
    private final Double value;
    private final UnitDefinition unit;
    private final Integer displayOrder;

    public ProfileMetricValueData(String metricKey, Double value, UnitDefinition unit, Integer displayOrder) {
        this.metricKey = metricKey;
        this.value = value;
        this.unit = unit;
        this.displayOrder = displayOrder;
    }
}
