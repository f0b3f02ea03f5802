/*
 * Holds DT objects keyed by resource id, so that results from several members can be combined
 * through merge.
 */
package com.vmware.vcops.platform.common.fsdb.model.result;

import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The DT objects of resources, by resource id. Merging joins those of another member.
 */
public class DTObjectsResult extends PlatformResult {

    private static final long serialVersionUID = -6318946097318404417L;

    private final Map<Integer, Collection<DTObject>> dtObjects;

    public DTObjectsResult(Map<Integer, Collection<DTObject>> dtObjects) {
        // Copies the map so that merge does not change the caller's map. A null map stays null.
        this.dtObjects = dtObjects == null ? null : new HashMap<Integer, Collection<DTObject>>(dtObjects);
    }

    public DTObjectsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        // On failure the map is null, and merge then adds nothing to this result.
        this.dtObjects = null;
    }

    /**
     * Null when the call failed.
     */
    public Map<Integer, Collection<DTObject>> getDTObjects() {
        return dtObjects;
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // Skips self-merge, other result types and null maps. With duplicate keys, putAll lets the
        // other's collection replace this one's; for example, both holding id 5 leaves the other's
        // objects for 5.
        if (other instanceof DTObjectsResult && other != this && dtObjects != null && ((DTObjectsResult) other).dtObjects != null) {
            dtObjects.putAll(((DTObjectsResult) other).dtObjects);
        }
    }
}
