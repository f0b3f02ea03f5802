package com.vmware.statsplatform.activity.persistence.v2;

import java.util.ArrayList;
import java.util.Collection;

import com.vmware.statsplatform.persistence.PersistenceService;

/**
 * The queues of activities, in the Geode region ACTIVITY_QUEUE_REGION (queue to the time it was
 * opened).
 */
public class QueueDataService {

    public static final String REGION = "ACTIVITY_QUEUE_REGION";

    public void add(QueueId queueId) {
        PersistenceService.<QueueId, Long>getRegion(REGION).putIfAbsent(queueId, System.currentTimeMillis());
    }

    public Collection<QueueId> getAll() {
        return new ArrayList<QueueId>(PersistenceService.<QueueId, Long>getRegion(REGION).keySet());
    }
}
