/*
 * Immutable, serializable pairing of a symptom type id with the two integer codes of its event
 * classification; the values are fixed at construction and only read back.
 */
package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A symptom type: the event classification and sub-classification it stands for.
 */
public class SymptomTypeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    /**
     * Both codes are primitives, so every type carries a value for each and none can be unset
     * (null).
     */
    private final int classification;
    private final int subClassification;

    public SymptomTypeData(XDBDocumentID id, int classification, int subClassification) {
        this.id = id;
        this.classification = classification;
        this.subClassification = subClassification;
    }

    public XDBDocumentID getId() {
        return id;
    }

    public int getClassification() {
        return classification;
    }

    public int getSubClassification() {
        return subClassification;
    }
}
