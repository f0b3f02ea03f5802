/*
 * Holds a reference from an alert's symptom set to one symptom definition. Both values are fixed
 * at construction and define equality, so references can be compared, hashed and kept in sets.
 */
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;

/** A symptom definition an alert uses, by id; a negated one counts while the symptom is absent. */
public class SymptomRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ref;
    private final boolean negateCondition;

    public SymptomRef(String ref, boolean negateCondition) {
        this.ref = ref;
        this.negateCondition = negateCondition;
    }

    public String getRef() {
        return ref;
    }

    public boolean isNegateCondition() {
        return negateCondition;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SymptomRef)) {
            return false;
        }
        SymptomRef other = (SymptomRef) obj;
        // Two references are equal only when both the id and the negation flag match, so "x" and
        // "!x" are different references.
        return ref.equals(other.ref) && negateCondition == other.negateCondition;
    }

    @Override
    public int hashCode() {
        // Mixes the negation flag into the id's hash to stay consistent with equals: a negated
        // reference hashes exactly one higher than the plain one for the same id.
        return 31 * ref.hashCode() + (negateCondition ? 1 : 0);
    }

    @Override
    public String toString() {
        // A negated reference prints with a leading "!", e.g. ref "abc" with negation gives
        // "!abc".
        return (negateCondition ? "!" : "") + ref;
    }
}
