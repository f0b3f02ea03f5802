package com.vmware.vcops.platform.common.policy;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The effective policy id of resources, by resource UUID; empty when built from null.
 */
public class ResourcePolicyMap implements Serializable {

    private static final long serialVersionUID = 1326954470187925313L;

    private final Map<UUID, UUID> resourcePolicyIds;

    public ResourcePolicyMap(Map<UUID, UUID> resourcePolicyIds) {
        this.resourcePolicyIds = resourcePolicyIds == null ? Collections.<UUID, UUID>emptyMap() : resourcePolicyIds;
    }

    public Map<UUID, UUID> getResourcePolicyIds() {
        return resourcePolicyIds;
    }
}
