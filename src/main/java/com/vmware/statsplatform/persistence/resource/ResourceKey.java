package com.vmware.statsplatform.persistence.resource;

/**
 * Identity of a resource in persistence: its name, resource kind and adapter kind, the adapter's
 * resource key without identifiers.
 */
public class ResourceKey extends com.galvarex.alive.common.adapter3.ResourceKey {

    private static final long serialVersionUID = 1L;

    public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
        super(resourceName, resourceKind, adapterKind);
    }
}
