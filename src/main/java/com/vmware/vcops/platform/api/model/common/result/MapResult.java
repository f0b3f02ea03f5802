/*
 * Wraps one map and, on merge, joins another MapResult's map into a fresh HashMap, so neither
 * input map is modified.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Result holding a map; the maps of the members are joined on merge.
 */
public class MapResult<K, V> extends PlatformResult {

    private static final long serialVersionUID = 7416203858124951367L;

    /**
     * May be null, from the error constructor or from a null argument.
     */
    private Map<K, V> map;

    public MapResult(Map<K, V> map) {
        this.map = map;
    }

    public MapResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<K, V> getMap() {
        return map;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MapResult) {
            Map<K, V> otherMap = ((MapResult<K, V>) other).map;
            // A null other map leaves this one untouched, even when this one is null too.
            if (otherMap != null) {
                // Example: this {a=1} and other {a=2, b=3} give the new map {a=2, b=3}; the
                // other's value wins on a shared key.
                Map<K, V> merged = map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
                merged.putAll(otherMap);
                map = merged;
            }
        }
        super.merge(other);
    }
}
