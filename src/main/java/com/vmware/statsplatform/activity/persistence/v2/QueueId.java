/*
 * Names an activity queue by activity class plus entity id; it serves as a region key and is
 * compared against each record in activity queries.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;
import java.util.Objects;

/**
 * A queue of activities: those of one activity class and one entity, which run in order.
 */
public class QueueId implements Serializable {

    private static final long serialVersionUID = -2541198871723043205L;

    public final String activityClass;
    public final String entityId;

    public QueueId(String activityClass, String entityId) {
        this.activityClass = activityClass;
        this.entityId = entityId;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets either part be null, and a null part matches only another null part;
        // hashCode uses the same two fields, so equal ids hash alike.
        return o instanceof QueueId && Objects.equals(activityClass, ((QueueId) o).activityClass)
                && Objects.equals(entityId, ((QueueId) o).entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(activityClass, entityId);
    }

    @Override
    public String toString() {
        return activityClass + "/" + entityId;
    }
}
