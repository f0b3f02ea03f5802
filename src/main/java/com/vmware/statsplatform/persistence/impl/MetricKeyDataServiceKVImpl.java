/*
 * Keeps a two-way dictionary between metric keys and integer ids in two KV store namespaces: one
 * from id to key, one from a key's toString text to id. createMetricKey writes the text-to-id side
 * first with putIfAbsent and then the id-to-key side. removeMetricsFromDB goes the other way,
 * deleting the id entry and then its text entry. Ids come from the PersistenceService sequence
 * under METRIC_ID_MAP. The migration methods copy the dictionary out as text pairs and write it
 * back with the same ids.
 */
package com.vmware.statsplatform.persistence.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.AttributeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * The metric key dictionary in the KV store: namespace METRIC_ID_MAP holds the key of each id,
 * namespace METRIC_KEY_TO_ID_MAP the id of each key (by its text).
 */
public class MetricKeyDataServiceKVImpl implements IMetricKeyDataService {

    private static final Logger logger = Logger.getLogger(MetricKeyDataServiceKVImpl.class);

    static final String METRIC_ID_MAP = "METRIC_ID_MAP";
    static final String METRIC_KEY_TO_ID_MAP = "METRIC_KEY_TO_ID_MAP";

    private KvStore kvImpl;

    public void setKvImpl(KvStore kvImpl) {
        this.kvImpl = kvImpl;
    }

    private Region<Integer, MetricKey> idToKey() {
        return kvImpl.getNamespace(METRIC_ID_MAP);
    }

    private Region<String, Integer> keyToId() {
        return kvImpl.getNamespace(METRIC_KEY_TO_ID_MAP);
    }

    /**
     * Keys are matched by their toString text, so two MetricKey objects with equal text share one
     * id.
     */
    @Override
    public Integer getMetricIdByKey(MetricKey metricKey) {
        return keyToId().get(metricKey.toString());
    }

    @Override
    public MetricKey getMetricKeyById(Integer id) {
        // A null id gives null without a lookup.
        return id == null ? null : idToKey().get(id);
    }

    @Override
    public Map<MetricKey, Integer> getMetricKeyToIdMap(Collection<MetricKey> metricKeys) {
        Map<MetricKey, Integer> result = new HashMap<MetricKey, Integer>();
        for (MetricKey metricKey : metricKeys) {
            Integer id = getMetricIdByKey(metricKey);
            if (id != null) {
                result.put(metricKey, id);
            }
        }
        return result;
    }

    @Override
    public Map<Integer, MetricKey> getMetricIdToKeyMap(Collection<Integer> ids) {
        Map<Integer, MetricKey> result = new HashMap<Integer, MetricKey>();
        for (Integer id : ids) {
            MetricKey metricKey = getMetricKeyById(id);
            if (metricKey != null) {
                result.put(id, metricKey);
            }
        }
        return result;
    }

    /**
     * A key written by two members at once keeps the id of the first; the id of the other stays
     * unused.
     */
    @Override
    public Integer createMetricKey(MetricKey metricKey) {
        // An id is drawn from the sequence only when the plain lookup misses. For example, if two
        // members both miss and draw 7 and 8, and the one holding 8 reaches putIfAbsent second,
        // that member gets 7 back and returns it.
        String text = metricKey.toString();
        Integer id = keyToId().get(text);
        if (id != null) {
            return id;
        }
        Integer newId = PersistenceService.nextId(METRIC_ID_MAP);
        id = keyToId().putIfAbsent(text, newId);
        if (id != null) {
            return id;
        }
        // The id-to-key entry is written only after the text-to-id entry is won, so for a short
        // time a key can resolve to its id before the id resolves back to the key.
        idToKey().put(newId, metricKey);
        return newId;
    }

    @Override
    public Map<MetricKey, Integer> getOrCreateMetricKeyIds(Collection<MetricKey> metricKeys) {
        Map<MetricKey, Integer> result = new HashMap<MetricKey, Integer>();
        for (MetricKey metricKey : metricKeys) {
            result.put(metricKey, createMetricKey(metricKey));
        }
        return result;
    }

    @Override
    public Set<MetricKey> getInstanceMetricsFromAttribute(AttributeKey attributeKey) {
        Set<MetricKey> result = new HashSet<MetricKey>();
        for (MetricKey metricKey : idToKey().values()) {
            // Every stored key is scanned; only instanced keys whose derived attribute key equals
            // the given one are kept.
            if (metricKey.isInstanced() && attributeKey.equals(new AttributeKey(metricKey))) {
                result.add(metricKey);
            }
        }
        return result;
    }

    @Override
    public List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration() {
        List<IntegerToMetricKeyMapping> result = new ArrayList<IntegerToMetricKeyMapping>();
        for (Map.Entry<Integer, MetricKey> entry : idToKey().entrySet()) {
            result.add(new IntegerToMetricKeyMapping(entry.getKey().toString(), entry.getValue().toString()));
        }
        return result;
    }

    /**
     * Writes the mappings as they are, ids included, e.g. when they move here from another store.
     */
    public void storeAllMetricsInDBForMigration(List<IntegerToMetricKeyMapping> mappings) {
        // Entries are gathered in local maps and written with one putAll per namespace after the
        // loop.
        Map<Integer, MetricKey> ids = new HashMap<Integer, MetricKey>();
        Map<String, Integer> keys = new HashMap<String, Integer>();
        for (IntegerToMetricKeyMapping mapping : mappings) {
            MetricKey metricKey = MetricKey.parseMetricKey(mapping.getMetricKeyInString());
            // Text that does not parse to a key is logged and skipped, and its id is neither
            // stored nor passed to raiseId.
            if (metricKey == null) {
                logger.warn("skipping unreadable metric key " + mapping.getMetricKeyInString());
                continue;
            }
            // A unique key that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException, which ends the call before either namespace is written.
            Integer id = Integer.valueOf(mapping.getUniqueKey());
            ids.put(id, metricKey);
            keys.put(metricKey.toString(), id);
            // raiseId gets each migrated id under METRIC_ID_MAP, the same sequence createMetricKey
            // draws new ids from.
            PersistenceService.raiseId(METRIC_ID_MAP, id);
        }
        idToKey().putAll(ids);
        keyToId().putAll(keys);
    }

    @Override
    public void removeMetricsFromDB(Collection<Integer> ids) {
        for (Integer id : ids) {
            // The text entry is removed only when an id entry existed, because the key text comes
            // from the removed value.
            MetricKey metricKey = idToKey().remove(id);
            if (metricKey != null) {
                keyToId().remove(metricKey.toString());
            }
        }
    }

    @Override
    public void addMetricData(SliceMetricData sliceMetricData) {
        // Reports the number of ids in the dictionary as the metric MetricKeyCount.
        sliceMetricData.add(new MetricKey("MetricKeyDataService", "MetricKeyCount"), idToKey().size());
    }
}
