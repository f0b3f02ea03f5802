package com.galvarex.alive.common.util;

import com.galvarex.alive.common.adapter3.ResourceKey;

import java.util.List;

/**
 * The clusters of a virtualization manager that consume provided stats; null or empty for none.
 */
public class PDRSGetPDRSEnabledClustersResponse extends VcCommunicationResponse {

    private static final long serialVersionUID = 1L;

    private final List<ResourceKey> resourceKeys;

    public PDRSGetPDRSEnabledClustersResponse(List<ResourceKey> resourceKeys) {
        this.resourceKeys = resourceKeys;
    }

    public List<ResourceKey> getResourceKeys() {
        return resourceKeys;
    }
}
