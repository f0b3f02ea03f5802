/*
 * A symptom trigger made of a single metric key. values() wraps the key in a one-element array, so
 * SymptomTrigger's Arrays-based equals, hashCode and toString work on it.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import com.galvarex.alive.common.adapter3.MetricKey;

public class SymptomMetricTrigger extends SymptomTrigger {

    private static final long serialVersionUID = 1L;

    private final MetricKey val;

    public SymptomMetricTrigger(MetricKey val) {
        this.val = val;
    }

    public MetricKey getVal() {
        return val;
    }

    @Override
    protected Object[] values() {
        return new Object[] { val };
    }
}
