package com.vmware.statsplatform.persistence.impl;

import java.io.Serializable;

/**
 * One entry of the metric key dictionary: the id as text and the metric key as text.
 */
public class IntegerToMetricKeyMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uniqueKey;
    private final String metricKeyInString;

    public IntegerToMetricKeyMapping(String uniqueKey, String metricKeyInString) {
        this.uniqueKey = uniqueKey;
        this.metricKeyInString = metricKeyInString;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getMetricKeyInString() {
        return metricKeyInString;
    }
}
