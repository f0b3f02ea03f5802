/*
 * Receives key change notifications from the global persistence store and, for any non-empty
 * batch, posts one AlertDefinitionChange holding the changed keys to the cache singleton; the
 * per-key change types are dropped.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;

import java.util.Map;

import org.apache.log4j.Logger;

public class AlertDefinitionChangeListener implements IGlobalPersistenceLisenter{

    private static final Logger logger = Logger.getLogger(AlertDefinitionChangeListener.class);
    @Override
    public void change(Map<String, ChangeType> keys) {
        if(keys==null|| keys.isEmpty()){
            logger.info("null or empty change events from KV store");
            return;
        }
        AlertSymptomAssignmentPartitionedCache.getInstance().postAlertDefinitionChangeEvent(new AlertDefinitionChange(keys.keySet()));

    }

    @Override
    public String getFilter() {
        // Regular expression anchored at the start; it matches any key beginning with
        // AlertDefinition.
        return "^AlertDefinition.*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private static final String NAME="AlertDefinitionChangeListener";

}
