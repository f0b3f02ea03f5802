/*
 * Reads recommendations from the Recommendation namespace of the KV store, which setKvStore must
 * supply first. Values of other types are skipped rather than cast.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The recommendations in namespace Recommendation of the KV store.
 */
public class RecommendationDataService implements IRecommendationDataService {

    public static final String NAMESPACE = "Recommendation";

    private KvStore kvStore;

    public void setKvStore(KvStore kvStore) {
        this.kvStore = kvStore;
    }

    @Override
    public Collection<RecommendationKVData> getAllRecommendations() {
        List<RecommendationKVData> result = new ArrayList<RecommendationKVData>();
        // Every value in the namespace is scanned on each call.
        for (Object value : kvStore.getNamespace(NAMESPACE).values()) {
            if (value instanceof RecommendationKVData) {
                result.add((RecommendationKVData) value);
            }
        }
        return result;
    }

    @Override
    public RecommendationKVData getRecommendation(String id) {
        // The id is used as the key unchanged; a miss or a value of another type gives null.
        Object value = kvStore.get(NAMESPACE, id);
        return value instanceof RecommendationKVData ? (RecommendationKVData) value : null;
    }
}
