/*
 * Holds one UUID as a platform result; merging keeps the first non-null UUID seen and leaves the
 * rest to the base class.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.UUID;

/**
 * A single UUID answer, such as the id of a resource's policy.
 */
public class UuidResult extends PlatformResult {

    private static final long serialVersionUID = -8715203390284115216L;

    private UUID uuid;

    public UuidResult(UUID uuid) {
        this.uuid = uuid;
    }

    public UuidResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public void merge(PlatformResult other) {
        // A UUID already held is never overwritten, e.g. merging A then B keeps A.
        if (other instanceof UuidResult && uuid == null) {
            uuid = ((UuidResult) other).uuid;
        }
        super.merge(other);
    }
}
