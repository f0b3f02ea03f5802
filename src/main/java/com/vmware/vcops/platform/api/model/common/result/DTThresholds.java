/*
 * Maps resource internal ids to per-attribute threshold maps, kept in KeyedResult's entries;
 * merging joins two such results, and a resource id held by both takes the other's attribute map
 * whole, since the inner maps are not combined.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.Threshold;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;

/**
 * Dynamic thresholds at the asked times: per resource internal id, per attribute id.
 */
public class DTThresholds extends KeyedResult<Integer, Map<Integer, Threshold>> {

    private static final long serialVersionUID = -4911398563512408823L;

    public DTThresholds() {
    }

    public DTThresholds(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * A second put for the same id replaces the earlier map.
     */
    public void put(Integer resourceId, Map<Integer, Threshold> attrThresholds) {
        entries.put(resourceId, attrThresholds);
    }

    /**
     * Null when the id has no entry.
     */
    public Map<Integer, Threshold> get(Integer resourceId) {
        return entries.get(resourceId);
    }

    public Map<Integer, Map<Integer, Threshold>> getThresholds() {
        return entries;
    }
}
