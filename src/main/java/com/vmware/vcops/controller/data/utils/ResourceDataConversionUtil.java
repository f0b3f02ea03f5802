package com.vmware.vcops.controller.data.utils;

import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * Converts between the resource key of the collectors (adapter3) and that of the persistence
 * layer; null gives null.
 */
public final class ResourceDataConversionUtil {

    private ResourceDataConversionUtil() {
    }

    public static ResourceKey convertToResourceKeyConf(com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey) {
        return resourceKey == null ? null
                : new ResourceKey(resourceKey.getResourceName(), resourceKey.getResourceKind(), resourceKey.getAdapterKind());
    }

    public static com.vmware.statsplatform.persistence.resource.ResourceKey convertResourceKey(ResourceKey resourceKey) {
        return resourceKey == null ? null : new com.vmware.statsplatform.persistence.resource.ResourceKey(
                resourceKey.getResourceName(), resourceKey.getResourceKind(), resourceKey.getAdapterKind());
    }
}
