package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.UUID;

/**
 * The resource, and its kind, whose capacity definition is asked for per instance.
 */
public class CapacityDefinitionPerInstanceSearchParam implements Serializable {

    private static final long serialVersionUID = -3194370852731904118L;

    public final UUID resourceUUid;

    public final ResourceKindKey rscKindKey;

    public CapacityDefinitionPerInstanceSearchParam(UUID resourceUUid, ResourceKindKey rscKindKey) {
        this.resourceUUid = resourceUUid;
        this.rscKindKey = rscKindKey;
    }
}
