/*
 * Forwards symptom definition changes reported by the global key-value store to
 * AlertSymptomAssignmentPartitionedCache, as one SymptomDefinitionChange for each non-empty batch.
 * It declares interest only in keys matching its filter pattern and declines delete-all
 * notifications.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.SymptomDefinitionChange;

import java.util.Map;

import org.apache.log4j.Logger;

public class SymptomDefinitionListener implements IGlobalPersistenceLisenter {
    private static final Logger logger = Logger.getLogger(SymptomDefinitionListener.class);

    @Override
    public synchronized void change(final Map<String, ChangeType> keys) {
        if (keys == null || keys.isEmpty()) {
            logger.info("null or empty change events from KV store");
            return;
        }
        // Only the changed key names are passed on; the change type of each key is dropped.
        AlertSymptomAssignmentPartitionedCache.getInstance().postSymptomDefinitionChangeEvent(new SymptomDefinitionChange(keys.keySet()));
    }

    @Override
    public String getFilter() {
        // Matches any key starting with SymptomDefinition; the lazy pattern with no end anchor
        // accepts any suffix.
        return "^SymptomDefinition.*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return "SymptomDefinitionListener";
    }

}
