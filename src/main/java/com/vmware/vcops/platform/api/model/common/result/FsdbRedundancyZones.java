package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * The redundancy zone of each FSDB node, by node name.
 */
public class FsdbRedundancyZones extends PlatformResult {

    private static final long serialVersionUID = -1630944709207741558L;

    private final Map<String, String> zonesByFsdbName = new HashMap<String, String>();

    public FsdbRedundancyZones(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public FsdbRedundancyZones(String redundancyZone, String fsdbName) {
        zonesByFsdbName.put(fsdbName, redundancyZone);
    }

    public Map<String, String> getZonesByFsdbName() {
        return zonesByFsdbName;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof FsdbRedundancyZones) {
            zonesByFsdbName.putAll(((FsdbRedundancyZones) other).zonesByFsdbName);
        }
        super.merge(other);
    }
}
