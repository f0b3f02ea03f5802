package com.vmware.vcops.controller.data.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Translates between the ids of a resource (internal id, UUID, resource key, document id) through
 * the resource caching service. The caching service of this node holds the inventory of the whole
 * cluster, so the local and the global lookups read the same cache. Unknown resources give null.
 */
public final class ResourceKeyIdCacheUtil {

    private ResourceKeyIdCacheUtil() {
    }

    private static IResourceDataCachingService cache() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    private static Integer internalId(XDBDocumentID id) {
        return id == null ? null : id.getInternalId();
    }

    private static UUID uuid(XDBDocumentID id) {
        return id == null || id.getUUID() == null ? null : UUID.fromString(id.getUUID());
    }

    public static XDBDocumentID getXDBDocIdFromLocalCache(UUID resourceUuid) {
        return resourceUuid == null ? null : cache().getIdByUUID(resourceUuid);
    }

    public static XDBDocumentID getXDBDocIdFromLocalCache(ResourceKey resourceKey) {
        return resourceKey == null ? null : cache().getIdByResourceKey(ResourceDataConversionUtil.convertResourceKey(resourceKey));
    }

    /** By the UUID of the pair when it has one, else by its key. */
    public static XDBDocumentID getXDBDocIdFromLocalCache(ResourceKeyUuid resourceKeyUuid) {
        return resourceKeyUuid.resourceUuid != null ? getXDBDocIdFromLocalCache(resourceKeyUuid.resourceUuid)
                : getXDBDocIdFromLocalCache(resourceKeyUuid.resourceKey);
    }

    public static XDBDocumentID getXDBDocIdFromGlobalCache(UUID resourceUuid) {
        return getXDBDocIdFromLocalCache(resourceUuid);
    }

    public static Integer getInternalIdFromLocalCache(UUID resourceUuid) {
        return internalId(getXDBDocIdFromLocalCache(resourceUuid));
    }

    public static Integer getInternalIdFromLocalCache(ResourceKey resourceKey) {
        return internalId(getXDBDocIdFromLocalCache(resourceKey));
    }

    public static Integer getInternalIdFromLocalCache(ResourceKeyUuid resourceKeyUuid) {
        return internalId(getXDBDocIdFromLocalCache(resourceKeyUuid));
    }

    public static UUID getResourceUuidFromLocalCache(ResourceKeyUuid resourceKeyUuid) {
        return resourceKeyUuid.resourceUuid != null ? resourceKeyUuid.resourceUuid
                : uuid(getXDBDocIdFromLocalCache(resourceKeyUuid.resourceKey));
    }

    public static UUID getResourceUuidFromGlobalCache(ResourceKey resourceKey) {
        return uuid(getXDBDocIdFromLocalCache(resourceKey));
    }

    public static ResourceKey getResourceKeyByUuidFromGlobalCache(UUID resourceUuid) {
        return ResourceDataConversionUtil.convertToResourceKeyConf(cache().getResourceKeyByUUID(resourceUuid));
    }

    /** The key and UUID of the resource with the internal id. */
    public static ResourceKeyUuid getResKeyUuidFromLocalCache(Integer resourceId) {
        IResourceDataCachingService cache = cache();
        XDBDocumentID id = cache.getIdByIntegerId(resourceId);
        if (id == null) {
            return null;
        }
        return new ResourceKeyUuid(ResourceDataConversionUtil.convertToResourceKeyConf(cache.getResourceKey(id)), uuid(id));
    }

    public static Map<UUID, Integer> getUuidInternalIdsFromLocalCache(Collection<UUID> resourceUuids) {
        return cache().getUuidIntIds(new HashSet<UUID>(resourceUuids));
    }

    /** The known resources of the pairs by internal id, each with the pair it was asked by. */
    public static Map<Integer, ResourceKeyUuid> getInternalIdToResourceKeyUuidMap(Collection<ResourceKeyUuid> resourceKeyUuids) {
        Map<Integer, ResourceKeyUuid> result = new HashMap<Integer, ResourceKeyUuid>();
        for (ResourceKeyUuid resourceKeyUuid : resourceKeyUuids) {
            Integer id = getInternalIdFromLocalCache(resourceKeyUuid);
            if (id != null) {
                result.put(id, resourceKeyUuid);
            }
        }
        return result;
    }

    /** The known resources of the pairs by internal id, each with both its key and its UUID. */
    public static Map<Integer, ResourceKeyUuid> getFullInternalIdToResourceKeyUuidMap(Collection<ResourceKeyUuid> resourceKeyUuids) {
        Map<Integer, ResourceKeyUuid> result = new HashMap<Integer, ResourceKeyUuid>();
        for (Integer id : getInternalIdToResourceKeyUuidMap(resourceKeyUuids).keySet()) {
            result.put(id, getResKeyUuidFromLocalCache(id));
        }
        return result;
    }
}
