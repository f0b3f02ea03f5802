package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A set of UUIDs; the sets of the members are joined into a new set on merge, so a set that a
 * member handed in (e.g. a cache's own) is left as it is. Null when none was found.
 */
public class UuidsResult extends PlatformResult {

    private static final long serialVersionUID = 2465011573407912264L;

    private Set<UUID> uuids;

    public UuidsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public UuidsResult(Set<UUID> uuids) {
        this.uuids = uuids;
    }

    public Set<UUID> getUuids() {
        return uuids;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof UuidsResult && ((UuidsResult) other).uuids != null) {
            Set<UUID> merged = uuids == null ? new HashSet<UUID>() : new HashSet<UUID>(uuids);
            merged.addAll(((UuidsResult) other).uuids);
            uuids = merged;
        }
        super.merge(other);
    }
}
