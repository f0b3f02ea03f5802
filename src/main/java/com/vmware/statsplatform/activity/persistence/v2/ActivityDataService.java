/*
 * Keeps pending activities in a Geode region keyed by activity id, each stored as an
 * ActivityRecord with its queue, submit time, name and a copy of its arguments. Every method
 * resolves the region again through PersistenceService.getRegion, which creates the region the
 * first time it is asked for. queryByQueue scans all records, keeps those of one queue and orders
 * them by timestamp. Callers can then pass the returned ids to get, getArguments and delete.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.geode.cache.Region;

import com.vmware.statsplatform.persistence.PersistenceService;

/**
 * The activities waiting to be done, in the Geode region ACTIVITY_REGION (id to record).
 */
public class ActivityDataService {

    /**
     * Name handed to PersistenceService.getRegion; a different name means a different, separately
     * created region.
     */
    public static final String REGION = "ACTIVITY_REGION";

    /** A persisted activity: its queue, submit time, definition name and arguments. */
    public static class ActivityRecord implements Serializable {
        private static final long serialVersionUID = 6393400270151733860L;

        public final QueueId queueId;
        public final long timestamp;
        public final String activityName;
        public final HashMap<String, Serializable> arguments;

        ActivityRecord(QueueId queueId, long timestamp, String activityName, Map<String, Serializable> arguments) {
            this.queueId = queueId;
            this.timestamp = timestamp;
            this.activityName = activityName;
            // Copies the caller's map, so later changes to it do not reach the stored record; a
            // null map throws NullPointerException here.
            this.arguments = new HashMap<String, Serializable>(arguments);
        }
    }

    private Region<String, ActivityRecord> region() {
        return PersistenceService.getRegion(REGION);
    }

    public void insert(String id, QueueId queueId, long timestamp, String activityName, Map<String, Serializable> arguments) {
        // put overwrites any record already stored under the same id.
        region().put(id, new ActivityRecord(queueId, timestamp, activityName, arguments));
    }

    public ActivityRecord get(String id) {
        return region().get(id);
    }

    public void delete(String id) {
        region().remove(id);
    }

    public int count() {
        return region().size();
    }

    /** The first activities of the queue, oldest first. */
    public List<ActivityKey> queryByQueue(QueueId queueId, int limit) {
        List<ActivityKey> keys = new ArrayList<ActivityKey>();
        // Reads every record in the region, so the cost grows with the pending activities of all
        // queues, not just this one.
        for (Map.Entry<String, ActivityRecord> entry : region().entrySet()) {
            if (entry.getValue().queueId.equals(queueId)) {
                keys.add(new ActivityKey(entry.getKey(), entry.getValue().timestamp));
            }
        }
        Collections.sort(keys, new Comparator<ActivityKey>() {
            @Override
            public int compare(ActivityKey a, ActivityKey b) {
                // Ascending by submit time; records with equal timestamps keep the order the
                // region iteration gave them, since the sort is stable.
                return Long.compare(a.timestamp, b.timestamp);
            }
        });
        // Example: with five matching keys and limit 3, a new list of the three oldest comes back;
        // with three or fewer keys, the full list is returned.
        return keys.size() > limit ? new ArrayList<ActivityKey>(keys.subList(0, limit)) : keys;
    }

    /** The arguments of the activity; empty for an unknown one. */
    public Map<String, Serializable> getArguments(String id) {
        ActivityRecord record = region().get(id);
        // Collections.emptyMap is immutable, so callers must not add to the map returned for an
        // unknown id.
        return record == null ? Collections.<String, Serializable>emptyMap() : record.arguments;
    }
}
