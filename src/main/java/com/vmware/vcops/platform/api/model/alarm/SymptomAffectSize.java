/*
 * Holds, for one symptom id, a summed total of affected resources and the number of alarms summed.
 * The average per alarm is sum divided by count, e.g. 12.0 over 4 alarms gives 3.0.
 */
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/** How many resources a symptom's alarms affected: the sum over count alarms. */
public class SymptomAffectSize implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String symptomId;
    private final double sum;
    /**
     * This is the divisor for an average, so check that it is not zero before dividing.
     */
    private final int count;

    public SymptomAffectSize(String symptomId, double sum, int count) {
        this.symptomId = symptomId;
        this.sum = sum;
        this.count = count;
    }

    public String getSymptomId() {
        return symptomId;
    }

    public double getSum() {
        return sum;
    }

    public int getCount() {
        return count;
    }
}
