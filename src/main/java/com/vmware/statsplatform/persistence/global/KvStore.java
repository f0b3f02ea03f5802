/*
 * Reads go straight to the namespace region, and writes go through batchPutDelete, which also
 * keeps a write counter per key in a shared version region, dropped again when the key is deleted.
 * A namespace's changes reach listeners only after getNamespace has attached its cache listener,
 * which happens on get, queryStartsWith, batch writes and registration of a namespace listener.
 * Each change goes to each matching listener as a one-entry map.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter.ChangeType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.log4j.Logger;

/**
 * The key/value store of the cluster: each namespace is a replicated region of the same name.
 * A cache listener on each namespace region tells the registered listeners of the changes, on
 * every member that holds the region; a batch written without notice carries Boolean.FALSE as its
 * callback argument.
 */
public class KvStore implements IGlobalPersistence {

    private static final Logger logger = Logger.getLogger(KvStore.class);

    /**
     * Version entries are keyed namespace + "/" + key, so key k1 in namespace ns is counted under
     * "ns/k1".
     */
    private static final String VERSION_REGION = "KV_VERSION_REGION";

    /**
     * Copy-on-write so notification can iterate a snapshot while listeners are added or removed on
     * other threads.
     */
    private final List<IGlobalPersistenceLisenter> listeners = new CopyOnWriteArrayList<IGlobalPersistenceLisenter>();
    /**
     * Namespaces that already carry this store's cache listener; the synchronized add returns true
     * for just one caller per namespace, so each gets the listener once.
     */
    private final Set<String> watchedNamespaces = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The region that holds the namespace.
     */
    public <K, V> Region<K, V> getNamespace(final String namespace) {
        Region<K, V> region = PersistenceService.getRegion(namespace);
        if (watchedNamespaces.add(namespace)) {
            region.getAttributesMutator().addCacheListener(new CacheListenerAdapter<K, V>() {
                @Override
                public void afterCreate(EntryEvent<K, V> event) {
                    notifyListeners(namespace, event, ChangeType.ADDED);
                }

                @Override
                public void afterUpdate(EntryEvent<K, V> event) {
                    notifyListeners(namespace, event, ChangeType.UPDATED);
                }

                @Override
                public void afterDestroy(EntryEvent<K, V> event) {
                    notifyListeners(namespace, event, ChangeType.DELETED);
                }
            });
        }
        return region;
    }

    private void notifyListeners(String namespace, EntryEvent<?, ?> event, ChangeType type) {
        // Batches written with notify off pass Boolean.FALSE as callback argument and are silently
        // dropped here.
        if (Boolean.FALSE.equals(event.getCallbackArgument())) {
            return;
        }
        String key = String.valueOf(event.getKey());
        for (IGlobalPersistenceLisenter listener : listeners) {
            boolean namespaceListener = listener instanceof KvStoreNamespaceListener;
            // A namespace listener hears only its own namespace; any other listener hears every
            // watched namespace.
            if (namespaceListener && !namespace.equals(((KvStoreNamespaceListener) listener).getNamesapce())) {
                continue;
            }
            // A null filter passes every key; String.matches needs the whole key to match, so
            // filter "ab" does not match key "abc".
            if (listener.getFilter() != null && !key.matches(listener.getFilter())) {
                continue;
            }
            Map<String, ChangeType> change = new HashMap<String, ChangeType>();
            // A namespace listener is told the namespace name, not the entry key.
            change.put(namespaceListener ? namespace : key, type);
            // A failing listener is logged and does not stop delivery to the others.
            try {
                listener.change(change);
            } catch (RuntimeException e) {
                logger.error("listener " + listener.getName() + " failed on " + namespace + "/" + key, e);
            }
        }
    }

    @Override
    public Object get(String namespace, String key) {
        return getNamespace(namespace).get(key);
    }

    @Override
    public Long getVersion(String namespace, String key) {
        return PersistenceService.<String, Long> getRegion(VERSION_REGION).get(namespace + "/" + key);
    }

    @Override
    public Map<String, IGlobalSerializable> queryStartsWith(String namespace, Class<? extends IGlobalSerializable> type,
            String prefix) {
        Map<String, IGlobalSerializable> result = new HashMap<String, IGlobalSerializable>();
        // Full scan of the namespace; values that are not IGlobalSerializable are skipped, and an
        // empty prefix matches every key.
        for (Map.Entry<String, Object> entry : this.<String, Object> getNamespace(namespace).entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().startsWith(prefix) && value instanceof IGlobalSerializable
                    && (type == null || type.isInstance(value))) {
                result.put(entry.getKey(), (IGlobalSerializable) value);
            }
        }
        return result;
    }

    @Override
    public void batchPutDelete(String namespace, Collection<? extends IGlobalSerializable> puts,
            Collection<String> deleteKeys, Collection<? extends IGlobalSerializable> deletes, boolean notify) {
        Region<String, Object> region = getNamespace(namespace);
        Region<String, Long> versions = PersistenceService.getRegion(VERSION_REGION);
        // A null callback argument lets notifyListeners deliver the change.
        Object callback = notify ? null : Boolean.FALSE;
        if (puts != null && !puts.isEmpty()) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (IGlobalSerializable put : puts) {
                map.put(put.getUniqueKey(), put);
                String versionKey = namespace + "/" + put.getUniqueKey();
                Long version;
                Long next;
                // Compare-and-set retry: with 3 stored, next is 4 and replace(3, 4) fails if
                // another writer got there first, so the loop rereads 4 and tries 5. A new key
                // starts at 1 through putIfAbsent, retrying if someone else created it meanwhile.
                do {
                    version = versions.get(versionKey);
                    next = version == null ? 1L : version + 1;
                } while (version == null ? versions.putIfAbsent(versionKey, next) != null
                        : !versions.replace(versionKey, version, next));
                // The version is set on the object before putAll, so the stored object carries it.
                put.setVersion(next);
            }
            // Two puts with the same key bump its counter twice, and the later object wins in the
            // map.
            region.putAll(map, callback);
        }
        // Keys from deleteKeys and from the delete objects are merged, so duplicates are removed
        // only once.
        Set<String> keys = new HashSet<String>();
        if (deleteKeys != null) {
            keys.addAll(deleteKeys);
        }
        if (deletes != null) {
            for (IGlobalSerializable delete : deletes) {
                keys.add(delete.getUniqueKey());
            }
        }
        if (!keys.isEmpty()) {
            // Deletes run after the puts, so a key both put and deleted ends up deleted; removing
            // its counter makes a later put start again at 1.
            region.removeAll(keys, callback);
            for (String key : keys) {
                versions.remove(namespace + "/" + key);
            }
        }
    }

    @Override
    public void batchAction(String namespace, Collection<? extends IGlobalSerializable> puts,
            Collection<? extends IGlobalSerializable> deletes, Collection<String> deleteKeys, boolean notify) {
        batchPutDelete(namespace, puts, deleteKeys, deletes, notify);
    }

    @Override
    public void registerNotificationListener(IGlobalPersistenceLisenter listener) {
        // Attaching the region listener now lets a namespace listener hear changes before anything
        // else touches that namespace.
        if (listener instanceof KvStoreNamespaceListener) {
            getNamespace(((KvStoreNamespaceListener) listener).getNamesapce());
        }
        listeners.add(listener);
    }

    @Override
    public void removeNotificationListener(IGlobalPersistenceLisenter listener) {
        listeners.remove(listener);
    }
}
