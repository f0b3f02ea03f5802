package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized names of resource kinds.
 */
public class ResourceKindNames {

    private final Map<ResourceKindKey, String> names = new HashMap<ResourceKindKey, String>();

    public void put(ResourceKindKey resourceKindKey, String name) {
        names.put(resourceKindKey, name);
    }

    /** The name of the resource kind, null when it has none. */
    public String getResourceKindName(ResourceKindKey resourceKindKey) {
        return names.get(resourceKindKey);
    }
}
