/*
 * Finds or creates a symptom, keyed by a name-based UUID computed from the symptom type's UUID,
 * the attribute key text and id, and, for comparison symptoms, the target metric key and id. Each
 * lookup first checks that the type exists in the symptom type service. It then reads the shared
 * region and, on a miss, inserts with putIfAbsent, so concurrent creators end up with one stored
 * object.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The symptoms in a persistence region, by UUID. The UUID of a symptom is derived from what it
 * is (type, attribute, target), so members that make the same symptom at once make one.
 */
public class SymptomDataService implements ISymptomDataService {

    static final String REGION = "SYMPTOM_REGION";

    private ISymptomTypeDataService symptomTypeDataService;

    public void setSymptomTypeDataService(ISymptomTypeDataService symptomTypeDataService) {
        this.symptomTypeDataService = symptomTypeDataService;
    }

    /**
     * Static so that SymptomTypeDataService.fetchById can read symptoms from the same region.
     */
    static Region<String, SymptomData> region() {
        return PersistenceService.getRegion(REGION);
    }

    @Override
    public SymptomData findSymptom(XDBDocumentID symptomTypeId, String resourceKindAttributeKey, Integer attributeKeyID) {
        return findComparisonSymptom(symptomTypeId, resourceKindAttributeKey, attributeKeyID, null, null);
    }

    @Override
    public SymptomData findComparisonSymptom(XDBDocumentID symptomTypeId, String resourceKindAttributeKey,
            Integer attributeKeyID, String targetMetricKey, Integer targetMetricId) {
        // An unknown or null type id yields null before any key is built or anything is stored.
        SymptomTypeData type = symptomTypeDataService.fetchById(symptomTypeId);
        if (type == null) {
            return null;
        }
        // Null parts print as "null", so every findSymptom key ends in "|null|null", and a
        // comparison symptom with a target gets a different UUID from the plain one on the same
        // type and attribute.
        String identity = Objects.toString(symptomTypeId.getUUID()) + "|" + resourceKindAttributeKey + "|"
                + attributeKeyID + "|" + targetMetricKey + "|" + targetMetricId;
        String uuid = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
        SymptomData symptom = region().get(uuid);
        if (symptom == null) {
            symptom = new SymptomData(PersistenceService.createXDBDocumentID(null, uuid), type, resourceKindAttributeKey,
                    attributeKeyID, targetMetricKey, targetMetricId);
            // When another caller stored the same UUID between the get above and this put, its
            // object is returned and the one built here is dropped.
            SymptomData existing = region().putIfAbsent(uuid, symptom);
            if (existing != null) {
                symptom = existing;
            }
        }
        return symptom;
    }

    @Override
    public SymptomData findSymptomById(String symptomUuid) {
        return symptomUuid == null ? null : region().get(symptomUuid);
    }
}
