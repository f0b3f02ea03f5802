package com.galvarex.alive.common.adapters;

import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * The adapter of the node's container resources: groups and the universe, which holds all resources.
 */
public class ContainerAdapter {

    public static final String ADAPTER_KIND = "Container";

    /** the one resource that contains every resource */
    public static final ResourceKey universeResourceKey = new ResourceKey("Universe", "Universe", ADAPTER_KIND);
}
