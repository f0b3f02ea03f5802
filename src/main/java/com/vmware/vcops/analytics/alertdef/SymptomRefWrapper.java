/*
 * Wraps a symptom reference with a badge flag so the pair can act as a value key. Equality and
 * hashing both cover the reference and the flag, so the same reference with and without the flag
 * counts as two distinct entries in a set or map.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SymptomRefWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    private SymptomRef symptomRef;
    // Whether the symptom comes from a badge; part of equality.
    private boolean isBadgeSymptom;

    public SymptomRefWrapper(SymptomRef symptomRef) {
        this.symptomRef = symptomRef;
        this.isBadgeSymptom = false;
    }

    public SymptomRefWrapper(SymptomRef symptomRef, boolean isBadgeSymptom) {
        this.symptomRef = symptomRef;
        this.isBadgeSymptom = isBadgeSymptom;
    }

    public SymptomRef getSymptomRef() {
        return symptomRef;
    }

    public boolean isBadgeSymptom() {
        return isBadgeSymptom;
    }

    /**
     * The flag is mutable and feeds hashCode, so changing it while the wrapper is a hash set
     * member or map key leaves it in the wrong bucket.
     */
    public void setBadgeSymptom(boolean isBadgeSymptom) {
        this.isBadgeSymptom = isBadgeSymptom;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(31, 47).append(symptomRef).append(isBadgeSymptom).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SymptomRefWrapper)) {
            return false;
        }

        SymptomRefWrapper other = (SymptomRefWrapper)o;

        // EqualsBuilder tolerates a null symptomRef on either side, treating two nulls as equal.
        return new EqualsBuilder().append(symptomRef, other.symptomRef).append(isBadgeSymptom, other.isBadgeSymptom).isEquals();
    }

    @Override
    public String toString() {
        return "SymptomRefWrapper [symptomRef=" + symptomRef + ", isBadgeSymptom=" + isBadgeSymptom + "]";
    }
}
