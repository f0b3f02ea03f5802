/*
 * Immutable value naming a symptom definition that is not raised, with the metric and resource it
 * watches. Equality covers all three fields, so instances deduplicate correctly in sets and maps.
 */
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/** A symptom of an alert's symptom set that is not raised, on the resource and metric it watches. */
public class NonTriggeredSymptom implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String symptomDefId;
    private final MetricKey metricKey;
    private final int resourceId;

    public NonTriggeredSymptom(String symptomDefId, MetricKey metricKey, int resourceId) {
        this.symptomDefId = symptomDefId;
        this.metricKey = metricKey;
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NonTriggeredSymptom)) {
            return false;
        }
        NonTriggeredSymptom other = (NonTriggeredSymptom) obj;
        // symptomDefId is dereferenced directly, so it must be non-null, while metricKey may be
        // null and two null keys count as equal.
        return symptomDefId.equals(other.symptomDefId) && resourceId == other.resourceId
                && (metricKey == null ? other.metricKey == null : metricKey.equals(other.metricKey));
    }

    @Override
    public int hashCode() {
        // metricKey is left out of the hash. Equal objects still hash alike, and the same id on
        // resource 7 with different keys only collides.
        return 31 * symptomDefId.hashCode() + resourceId;
    }
}
