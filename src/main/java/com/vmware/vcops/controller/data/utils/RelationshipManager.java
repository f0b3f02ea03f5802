package com.vmware.vcops.controller.data.utils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;

/**
 * Relationship helpers over the resource caching service.
 */
public final class RelationshipManager {

    private static final Set<ResourceStateEnum> ACTIVE_STATES = EnumSet.of(ResourceStateEnum.RESOURCE_STATE_STARTING,
            ResourceStateEnum.RESOURCE_STATE_STARTED);

    private RelationshipManager() {
    }

    /**
     * Keeps of the resources those that are collected (starting or started), when any of them is;
     * when none is, the set stays as it is.
     */
    public static void retainActiveResources(Set<UUID> resourceUuids) {
        IResourceDataCachingService cache = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                IResourceDataCachingService.class);
        Set<UUID> active = new HashSet<UUID>();
        for (Map.Entry<UUID, Integer> entry : cache.getUuidIntIds(resourceUuids).entrySet()) {
            if (cache.hasState(entry.getValue(), ACTIVE_STATES, false)) {
                active.add(entry.getKey());
            }
        }
        if (!active.isEmpty()) {
            resourceUuids.retainAll(active);
        }
    }
}
