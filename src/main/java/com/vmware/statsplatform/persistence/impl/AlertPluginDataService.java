/*
 * Reads and writes alert plugin data in the AlertPlugin namespace of the KV store, which
 * setKvStore must supply before any call. Reads check each value's type, so entries of other types
 * in the same namespace are skipped rather than cast.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Alert plugin metadata and instances in namespace AlertPlugin of the KV store.
 */
public class AlertPluginDataService implements IAlertPluginDataService {

    public static final String NAMESPACE = "AlertPlugin";

    private KvStore kvStore;

    public void setKvStore(KvStore kvStore) {
        this.kvStore = kvStore;
    }

    @Override
    public AlertPluginInstanceConfig getAlertPluginInstance(String key) {
        Object value = kvStore.get(NAMESPACE, key);
        // A missing key and a value of another type both give null.
        return value instanceof AlertPluginInstanceConfig ? (AlertPluginInstanceConfig) value : null;
    }

    @Override
    public Collection<AlertPluginInstanceConfig> getAlertPluginInstances(String pluginType) {
        List<AlertPluginInstanceConfig> result = new ArrayList<AlertPluginInstanceConfig>();
        for (Object value : kvStore.getNamespace(NAMESPACE).values()) {
            // pluginType must be non-null, as equals is called on it; an instance whose plugin
            // type is null never matches.
            if (value instanceof AlertPluginInstanceConfig
                    && pluginType.equals(((AlertPluginInstanceConfig) value).getPluginType())) {
                result.add((AlertPluginInstanceConfig) value);
            }
        }
        return result;
    }

    /**
     * A null metadata (a plugin that describes nothing) is not stored.
     */
    @Override
    public void saveAlertPluginMetadata(AlertPluginMetadata metadata) {
        if (metadata != null) {
            // The metadata is written as a one-element batch put with no deletes.
            kvStore.batchPutDelete(NAMESPACE, Collections.singleton(metadata), null, null, true);
        }
    }
}
