package com.vmware.statsplatform.persistence.global;

import java.util.Collection;
import java.util.Map;

/**
 * Key/value persistence of the cluster, by namespace.
 */
public interface IGlobalPersistence {

    Object get(String namespace, String key);

    /**
     * How many times the entry was written, null when it does not exist.
     */
    Long getVersion(String namespace, String key);

    /**
     * The entries whose keys start with the prefix, of the given type when it is not null.
     */
    Map<String, IGlobalSerializable> queryStartsWith(String namespace, Class<? extends IGlobalSerializable> type,
            String prefix);

    /**
     * Puts the objects and deletes the keys and the objects, in one batch; the listeners hear of
     * it when notify is set.
     */
    void batchPutDelete(String namespace, Collection<? extends IGlobalSerializable> puts, Collection<String> deleteKeys,
            Collection<? extends IGlobalSerializable> deletes, boolean notify);

    /**
     * Same batch as batchPutDelete, with the objects to delete before the keys to delete.
     */
    void batchAction(String namespace, Collection<? extends IGlobalSerializable> puts,
            Collection<? extends IGlobalSerializable> deletes, Collection<String> deleteKeys, boolean notify);

    void registerNotificationListener(IGlobalPersistenceLisenter listener);

    void removeNotificationListener(IGlobalPersistenceLisenter listener);
}
