package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

/**
 * The symptom types: one per event classification and sub-classification.
 */
public interface ISymptomTypeDataService {

    List<SymptomTypeData> getAll();

    /** The symptom type with the id, or the type of the symptom with the id. */
    SymptomTypeData fetchById(XDBDocumentID id);
}
