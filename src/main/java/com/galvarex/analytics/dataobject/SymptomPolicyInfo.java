/*
 * Holds a symptom definition id and a policy id, set only by the package-private constructor and
 * read through getters. The fields have no setters and no null checks.
 */
package com.galvarex.analytics.dataobject;

import java.util.UUID;

/**
 * A holder POJO for SymptomId and PolicyId pair.
 * 
 *
 */
public class SymptomPolicyInfo {

    private static final long serialVersionUID = -7547215688181513995L;
    private String symptomDefId;
    private UUID policyId;

    SymptomPolicyInfo(final String symptomDefId, final UUID policyId) {
        super();
        this.symptomDefId = symptomDefId;
        this.policyId = policyId;
    }

    public String getSymptomDefId() {
        return symptomDefId;
    }

    public UUID getPolicyId() {
        return policyId;
    }

}
