package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A set of UUIDs; the sets of the members are joined on merge. Null when none was found.
 */
public class UuidsResult extends PlatformResult {

    private static final long serialVersionUID = 2465011573407912264L;

    private Set<UUID> uuids;

    public UuidsResult(Set<UUID> uuids) {
        this.uuids = uuids;
    }

    public Set<UUID> getUuids() {
        return uuids;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof UuidsResult && ((UuidsResult) other).uuids != null) {
            if (uuids == null) {
                uuids = new HashSet<UUID>();
            }
            uuids.addAll(((UuidsResult) other).uuids);
        }
        super.merge(other);
    }
}
