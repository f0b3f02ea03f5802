/*
 * Serializable request holding, per resource kind, the UUIDs of the resources asked about; the map
 * is set once in the constructor.
 */
package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resources, grouped by kind, whose applicable sub-badges are asked for.
 */
public class ApplicableSubBadgesParam implements Serializable {

    private static final long serialVersionUID = 5330694157214839015L;

    public final Map<ResourceKindKey, Set<UUID>> resourceKindToUuidsMap;

    /**
     * Stores the caller's map by reference, so changes the caller makes afterwards show through.
     */
    public ApplicableSubBadgesParam(Map<ResourceKindKey, Set<UUID>> resourceKindToUuidsMap) {
        this.resourceKindToUuidsMap = resourceKindToUuidsMap;
    }
}
