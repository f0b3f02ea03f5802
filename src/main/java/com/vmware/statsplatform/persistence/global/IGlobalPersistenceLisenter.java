package com.vmware.statsplatform.persistence.global;

import java.util.Map;

/**
 * Hears the changes of global persistence entries whose keys match its filter.
 */
public interface IGlobalPersistenceLisenter {

    enum ChangeType {
        ADDED, UPDATED, DELETED
    }

    /**
     * The changed keys with how they changed.
     */
    void change(Map<String, ChangeType> keys);

    /**
     * Regular expression that a whole key must match for the listener to hear of it.
     */
    String getFilter();

    /**
     * Whether the listener hears of a namespace being emptied at once.
     */
    boolean sendMeDeleteAll();

    String getName();
}
