package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.Collection;

/**
 * The numeric values of string metrics whose strings are asked for.
 */
public class MetricStringValuesParam implements Serializable {

    private static final long serialVersionUID = 2253701989646120432L;

    public final Collection<Double> doubleValues;

    public MetricStringValuesParam(Collection<Double> doubleValues) {
        this.doubleValues = doubleValues;
    }
}
