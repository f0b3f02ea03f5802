/*
 * Passes persistence change notifications to the recommendation cache. The persistence layer uses
 * getFilter to pick which keys to report, and each non-empty batch goes to reportDBUpdate.
 */
package com.vmware.vcops.analytics.recommendation;

import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;

import java.util.Map;

import org.apache.log4j.Logger;

public class RecommendationListener implements IGlobalPersistenceLisenter {
    private static final Logger logger = Logger.getLogger(RecommendationListener.class);

    private final RecommendationCache recommendationCache;


    /**
     * A cache is required; a null one throws at construction.
     */
    public RecommendationListener(RecommendationCache recommendationCache) {
        if (recommendationCache == null) {
            throw new RuntimeException("Null recommendation cache. Cannot create recommendation KV store listener");
        }
        this.recommendationCache = recommendationCache;
    }


    @Override
    public void change(Map<String, ChangeType> keys) {
    	// Null or empty batches are only logged.
    	if(keys != null && !keys.isEmpty())
    		recommendationCache.reportDBUpdate(keys);
    	else
			logger.info("null or empty change events from KV store");

    }

    @Override
    public String getFilter() {
        // Selects keys that begin with "Recommendation-", matching the prefix check in
        // reportDBUpdate.
        return "^Recommendation-.*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return "RecommendationListener";
    }


}
