/*
 * Serializable record that links one symptom definition id to the set of problem ids using it,
 * keyed by a string built from that symptom id.
 */
package com.vmware.statsplatform.persistence.symptomdefinition;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The problems (alert definitions) that a symptom definition takes part in.
 */
public class SymptomRelationship implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String UNIQUE_KEY_PREFIX = "SymptomRelationship-";

    private final String symptomId;
    private final Set<String> problemIds;

    public SymptomRelationship(String symptomId, Set<String> problemIds) {
        this.symptomId = symptomId;
        // Copies the given set, so later changes to the caller's set do not reach this record; a
        // null set throws NullPointerException.
        this.problemIds = new HashSet<String>(problemIds);
    }

    /**
     * Static, so callers can build the lookup key from a symptom id alone; for example "abc" gives
     * "SymptomRelationship-abc".
     */
    public static String constructUniqueKey(String symptomId) {
        return UNIQUE_KEY_PREFIX + symptomId;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(symptomId);
    }

    public String getSymptomId() {
        return symptomId;
    }

    /**
     * Returns the internal set itself, so changes made through it alter this record.
     */
    public Set<String> getProblemIds() {
        return problemIds;
    }
}
