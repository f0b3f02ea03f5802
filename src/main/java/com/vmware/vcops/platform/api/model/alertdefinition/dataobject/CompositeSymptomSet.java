/*
 * A symptom set made of child sets joined by an integer operator code. getSymptoms walks the
 * children recursively and merges their symptom ids.
 */
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.util.LinkedHashSet;
import java.util.Set;

/** Symptom sets (two or more) joined by an operator of the alert evaluation. */
public class CompositeSymptomSet extends AbstractSymptomSet {

    private static final long serialVersionUID = 1L;

    private final Integer operator;
    private final Set<AbstractSymptomSet> symptomSet;

    public CompositeSymptomSet(Integer operator, Set<AbstractSymptomSet> symptomSet) {
        this.operator = operator;
        this.symptomSet = symptomSet;
    }

    public Integer getOperator() {
        return operator;
    }

    public Set<AbstractSymptomSet> getSymptomSet() {
        return symptomSet;
    }

    @Override
    public Set<String> getSymptoms() {
        // LinkedHashSet keeps first-seen order and drops duplicates, e.g. children {a,b} and {b,c}
        // give a, b, c.
        Set<String> symptoms = new LinkedHashSet<String>();
        // Recursion reaches every depth. A null symptomSet throws here, and an empty one yields an
        // empty set.
        for (AbstractSymptomSet set : symptomSet) {
            symptoms.addAll(set.getSymptoms());
        }
        return symptoms;
    }
}
