/*
 * Immutable, serializable record of one symptom: its id, its type, and the attribute it sits on,
 * given both by key and by numeric id, plus the key and id of a target metric for a comparison
 * symptom. Every value is fixed by the constructor and never changed afterwards.
 */
package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A symptom: a symptom type on a resource kind attribute, or its comparison with a target metric.
 */
public class SymptomData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final SymptomTypeData symptomType;
    private final String resourceKindAttributeKey;
    private final Integer attributeKeyID;
    private final String targetMetricKey;
    private final Integer targetMetricId;

    /**
     * Stores each argument as given, with no null checks or copies, so the symptomType object is
     * shared with the caller.
     */
    public SymptomData(XDBDocumentID id, SymptomTypeData symptomType, String resourceKindAttributeKey,
            Integer attributeKeyID, String targetMetricKey, Integer targetMetricId) {
        this.id = id;
        this.symptomType = symptomType;
        this.resourceKindAttributeKey = resourceKindAttributeKey;
        this.attributeKeyID = attributeKeyID;
        this.targetMetricKey = targetMetricKey;
        this.targetMetricId = targetMetricId;
    }

    public XDBDocumentID getId() {
        return id;
    }

    public SymptomTypeData getSymptomType() {
        return symptomType;
    }

    public String getResourceKindAttributeKey() {
        return resourceKindAttributeKey;
    }

    public Integer getAttributeKeyID() {
        return attributeKeyID;
    }

}
