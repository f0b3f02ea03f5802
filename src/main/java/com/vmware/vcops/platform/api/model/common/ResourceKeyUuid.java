package com.vmware.vcops.platform.api.model.common;

import com.galvarex.alive.common.adapter3.ResourceKey;

import java.io.Serializable;
import java.util.UUID;

/**
 * A resource named by its key, its UUID or both; a search by key leaves the UUID null and a
 * lookup by UUID leaves the key null.
 */
public class ResourceKeyUuid implements Serializable {

    private static final long serialVersionUID = 2290474518364211836L;

    public final ResourceKey resourceKey;

    public final UUID resourceUuid;

    public ResourceKeyUuid(ResourceKey resourceKey, UUID resourceUuid) {
        this.resourceKey = resourceKey;
        this.resourceUuid = resourceUuid;
    }

    public ResourceKeyUuid(ResourceKey resourceKey) {
        this(resourceKey, null);
    }

    public ResourceKeyUuid(UUID resourceUuid) {
        this(null, resourceUuid);
    }

    @Override
    public String toString() {
        return "ResourceKeyUuid[key=" + resourceKey + ", uuid=" + resourceUuid + "]";
    }
}
