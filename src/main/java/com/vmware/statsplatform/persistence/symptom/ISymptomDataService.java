package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The symptoms: a symptom type on a resource kind attribute, made on first use.
 */
public interface ISymptomDataService {

    /** The symptom of the type on the attribute, made when there is none. */
    SymptomData findSymptom(XDBDocumentID symptomTypeId, String resourceKindAttributeKey, Integer attributeKeyID);

    /** The comparison symptom of the type on the attribute against the target metric, made when there is none. */
    SymptomData findComparisonSymptom(XDBDocumentID symptomTypeId, String resourceKindAttributeKey, Integer attributeKeyID,
            String targetMetricKey, Integer targetMetricId);

    /** The symptom with the UUID, null when there is none. */
    SymptomData findSymptomById(String symptomUuid);
}
