/*
 * Deletes the alert notes that belong to one resource. Notes are keyed by alert UUID, so each note
 * key is looked up in the alert region to find its alert's resource. The mayDelete check of the
 * shared sharding executor gates the whole delete for that resource.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.geode.cache.Region;

/**
 * The notes of the alerts in a persistence region, by the UUID of their alert; the notes of a
 * resource are those of its alerts.
 */
public class AlertNoteDataService implements IAlertNoteDataService {

    static final String REGION = "ALERT_NOTE_REGION";

    @Override
    public int truncateByResource(Integer resourceId) {
        Region<String, Serializable> notes = PersistenceService.getRegion(REGION);
        Region<String, AlertData> alerts = PersistenceService.getRegion(AlertDataService.REGION);
        // When mayDelete refuses, nothing is scanned or removed and 0 is returned.
        if (!ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().mayDelete(notes, resourceId)) {
            return 0;
        }
        List<String> keys = new ArrayList<String>();
        for (String alertUuid : notes.keySet()) {
            AlertData alert = alerts.get(alertUuid);
            // A note whose alert is no longer in the alert region is kept, since its resource
            // cannot be found.
            if (alert != null && EmbeddedDataService.isOf(alert.getResourceID(), resourceId)) {
                keys.add(alertUuid);
            }
        }
        // Keys are gathered during the scan and removed afterwards in one removeAll, so the key
        // set is not changed while it is being iterated.
        notes.removeAll(keys);
        return keys.size();
    }
}
