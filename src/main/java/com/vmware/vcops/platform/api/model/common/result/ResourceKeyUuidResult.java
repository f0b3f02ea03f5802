/*
 * Wraps one ResourceKeyUuid set at construction; the error constructor leaves it null, so
 * getResourceKeyUuid returns null on an error result.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

/**
 * The key and UUID of one resource.
 */
public class ResourceKeyUuidResult extends PlatformResult {

    private static final long serialVersionUID = 4058377741969512690L;

    /**
     * Not final, yet no method here reassigns it after construction.
     */
    private ResourceKeyUuid resourceKeyUuid;

    public ResourceKeyUuidResult(ResourceKeyUuid resourceKeyUuid) {
        this.resourceKeyUuid = resourceKeyUuid;
    }

    public ResourceKeyUuidResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ResourceKeyUuid getResourceKeyUuid() {
        return resourceKeyUuid;
    }
}
