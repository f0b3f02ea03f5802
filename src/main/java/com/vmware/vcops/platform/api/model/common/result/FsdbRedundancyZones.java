/*
 * Maps each FSDB node name to its redundancy zone; each member contributes one entry and merging
 * joins them through KeyedResult.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;

/**
 * The redundancy zone of each FSDB node, by node name.
 */
public class FsdbRedundancyZones extends KeyedResult<String, String> {

    private static final long serialVersionUID = -1630944709207741558L;

    public FsdbRedundancyZones(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Takes the zone first and the name second, the reverse of the map's key and value.
     */
    public FsdbRedundancyZones(String redundancyZone, String fsdbName) {
        entries.put(fsdbName, redundancyZone);
    }

    public Map<String, String> getZonesByFsdbName() {
        return entries;
    }
}
