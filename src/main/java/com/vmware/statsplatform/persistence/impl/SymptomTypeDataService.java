/*
 * Serves symptom types from a shared region that seeds itself from a classpath properties file on
 * any access that finds it empty. Each type is keyed by a name-based UUID of its classification
 * and sub-classification pair. fetchById falls back to the symptom region, so the id of a symptom
 * also yields that symptom's type.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The symptom types in a persistence region. The table is filled on first use with one type for
 * each classification and sub-classification in the ranges of symptom-types.properties; the UUID
 * of a type is derived from its pair, so every member fills it alike.
 */
public class SymptomTypeDataService implements ISymptomTypeDataService {

    static final String REGION = "SYMPTOM_TYPE_REGION";
    private static final String SEED = "symptom-types.properties";

    private Region<String, SymptomTypeData> region() {
        Region<String, SymptomTypeData> region = PersistenceService.getRegion(REGION);
        // If the ranges give no types, the region stays empty and the file is read and parsed
        // again on every later call.
        if (region.isEmpty()) {
            region.putAll(seed());
        }
        return region;
    }

    private static Map<String, SymptomTypeData> seed() {
        Properties ranges = new Properties();
        // A missing or unreadable file becomes an IllegalStateException, so the call that seeds
        // fails before anything is put in the region.
        try (InputStream in = SymptomTypeDataService.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException(SEED + " is not on the classpath");
            }
            ranges.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        int[] classifications = range(ranges.getProperty("classifications"));
        int[] subClassifications = range(ranges.getProperty("subClassifications"));
        Map<String, SymptomTypeData> types = new HashMap<String, SymptomTypeData>();
        // Both ranges are inclusive: classifications "1-2" with subClassifications "0-1" give the
        // four pairs "1|0", "1|1", "2|0" and "2|1".
        for (int classification = classifications[0]; classification <= classifications[1]; classification++) {
            for (int sub = subClassifications[0]; sub <= subClassifications[1]; sub++) {
                String pair = classification + "|" + sub;
                String uuid = UUID.nameUUIDFromBytes(pair.getBytes(StandardCharsets.UTF_8)).toString();
                types.put(uuid,
                        new SymptomTypeData(PersistenceService.createXDBDocumentID(null, uuid), classification, sub));
            }
        }
        return types;
    }

    private static int[] range(String text) {
        // Expects "low-high" text, with spaces allowed around each bound; any parts after the
        // second are ignored.
        String[] bounds = text.trim().split("-");
        return new int[] { Integer.parseInt(bounds[0].trim()), Integer.parseInt(bounds[1].trim()) };
    }

    @Override
    public List<SymptomTypeData> getAll() {
        // Copies the values into a new list, so the caller may change it without touching the
        // region.
        return new ArrayList<SymptomTypeData>(region().values());
    }

    @Override
    public SymptomTypeData fetchById(XDBDocumentID id) {
        if (id == null) {
            return null;
        }
        SymptomTypeData type = region().get(id.getUUID());
        if (type == null) {
            // The id may belong to a symptom rather than a type; then the type stored in that
            // symptom is returned.
            SymptomData symptom = SymptomDataService.region().get(id.getUUID());
            type = symptom == null ? null : symptom.getSymptomType();
        }
        return type;
    }
}
