/*
 * A ComputedMetric that also keeps its definition's name, captured at construction, so that
 * toString can report the name next to the metric key.
 */
package com.galvarex.analytics.dataobject;

public class SuperMetric extends ComputedMetric {

    private static final long serialVersionUID = -2915610828492198112L;
    protected final String superMetricName;

    protected SuperMetric(final ComputedMetricDef cmDef) {
        super(cmDef);
        superMetricName = cmDef.name;
    }

    @Override
    public String toString() {
        return "superMetricName=" + superMetricName + ", superMetricKey=" + getMetricKey();
    }
}
