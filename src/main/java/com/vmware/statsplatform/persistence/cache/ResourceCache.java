/*
 * Caches the node's resource inventory in Geode regions. It keeps cached resources by internal id,
 * internal ids by key and by UUID, metric ids per resource, and one relation region per relation
 * type. put writes the row into RESOURCE_DATA_REGION and refreshes every derived region except the
 * relation regions. A read with reload set re-puts the row, or drops the derived entries when the
 * row is gone. Without reload, reads return whatever the derived regions hold. Relation lookups
 * turn internal ids into document ids through the cached resources.
 */
package com.vmware.statsplatform.persistence.cache;

import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The inventory cache of the node, kept in persistence regions: the cached resource by internal
 * id, internal ids by resource key and by UUID, the metric ids of each resource and, per relation
 * type, the related internal ids of each resource. The resource rows themselves are in
 * RESOURCE_DATA_REGION; a read asked to reload takes the row from there and refreshes the cache.
 */
public class ResourceCache {

    public static final String RESOURCE_DATA_REGION = "RESOURCE_DATA_REGION";
    public static final String INTID_TO_RESOURCE_REGION = "INTID_TO_RESOURCE_REGION";
    public static final String RESOURCEKEY_TO_INTID_REGION = "RESOURCEKEY_TO_INTID_REGION";
    public static final String UUID_TO_INTID_REGION = "UUID_TO_INTID_REGION";
    public static final String INTID_TO_METRICS_REGION = "INTID_TO_METRICS_REGION";
    public static final String CHILD_RELATION = "CHILD";

    /**
     * The region fields are looked up when each ResourceCache is constructed, so
     * PersistenceService must have the regions ready by then.
     */
    private final Region<Integer, ResourceData> resourceDataRegion = PersistenceService.getRegion(RESOURCE_DATA_REGION);
    private final Region<Integer, CachedResourceData> resourceRegion =
            PersistenceService.getRegion(INTID_TO_RESOURCE_REGION);
    private final Region<ResourceKey, Integer> resourceKeyRegion =
            PersistenceService.getRegion(RESOURCEKEY_TO_INTID_REGION);
    private final Region<UUID, Integer> uuidRegion = PersistenceService.getRegion(UUID_TO_INTID_REGION);
    /**
     * Metric ids are kept as a primitive int array; getMetrics turns them back into a set.
     */
    private final Region<Integer, int[]> metricsRegion = PersistenceService.getRegion(INTID_TO_METRICS_REGION);

    /** The region of a relation type: internal id to the internal ids related to it. */
    public static Region<Integer, Set<Integer>> getRelationRegion(String relationType) {
        // The name is built from the type, so "CHILD" resolves to INTID_TO_CHILD_REGION.
        return PersistenceService.getRegion("INTID_TO_" + relationType + "_REGION");
    }

    /**
     * Puts a resource row and everything the cache derives from it.
     */
    public void put(ResourceData data) {
        Integer intId = data.getId().getInternalId();
        CachedResourceData cached = new CachedResourceData(data);
        CachedResourceData previous = resourceRegion.get(intId);
        // When the key of a resource has changed, the old key is unmapped first. remove(key,
        // value) removes it only while it still points at this id, so a key now taken by another
        // resource is left alone.
        if (previous != null && !cached.getResourceKey().equals(previous.getResourceKey())) {
            resourceKeyRegion.remove(previous.getResourceKey(), intId);
        }
        // Stores a new ResourceData built from the argument, not the caller's instance.
        resourceDataRegion.put(intId, new ResourceData(data));
        resourceRegion.put(intId, cached);
        resourceKeyRegion.put(cached.getResourceKey(), intId);
        uuidRegion.put(cached.getUuid(), intId);
        // The ids are unboxed one by one, so the metric id collection must hold no null; for ids
        // {5, 9} the region gets int[]{5, 9}.
        int[] metrics = new int[data.getMetricKeyIds().size()];
        int i = 0;
        for (Integer metricId : data.getMetricKeyIds()) {
            metrics[i++] = metricId;
        }
        metricsRegion.put(intId, metrics);
    }

    public ResourceData getResourceData(Integer intId) {
        ResourceData data = intId == null ? null : resourceDataRegion.get(intId);
        // Hands back a new ResourceData built from the stored one, not the region's own instance.
        return data == null ? null : new ResourceData(data);
    }

    public Set<Integer> getAllResourceIds() {
        return new HashSet<Integer>(resourceRegion.keySet());
    }

    public Set<UUID> getAllResourceUUIDs() {
        return new HashSet<UUID>(uuidRegion.keySet());
    }

    public Integer getIntId(UUID uuid) {
        return uuid == null ? null : uuidRegion.get(uuid);
    }

    public Integer getIntId(ResourceKey resourceKey) {
        return resourceKey == null ? null : resourceKeyRegion.get(resourceKey);
    }

    public CachedResourceData getCachedResData(Integer intId, boolean reload) {
        if (intId == null) {
            return null;
        }
        // Reload makes the backing row the source: the derived entries are rebuilt from it, or
        // cleared when it is gone.
        if (reload) {
            ResourceData data = resourceDataRegion.get(intId);
            // The row is gone, so the cached entry, its key and UUID mappings and its metrics are
            // removed; the relation regions are not touched here.
            if (data == null) {
                CachedResourceData old = resourceRegion.get(intId);
                resourceRegion.remove(intId);
                if (old != null) {
                    resourceKeyRegion.remove(old.getResourceKey(), intId);
                    uuidRegion.remove(old.getUuid(), intId);
                }
                metricsRegion.remove(intId);
                return null;
            }
            // put refreshes every derived region, including the key mapping when the key changed.
            put(data);
        }
        // Without reload this may be stale or null, even while a row exists in
        // RESOURCE_DATA_REGION.
        return resourceRegion.get(intId);
    }

    public CachedResourceData getResourceDataFromResourceIntID(int intId, boolean reload) {
        // The int argument is boxed, so the null check in getCachedResData never triggers here.
        return getCachedResData(intId, reload);
    }

    public CachedResourceData getCachedResourceData(UUID uuid, boolean reload) {
        return getCachedResData(getIntId(uuid), reload);
    }

    public UUID getUUIDFromResourceIntId(int intId, boolean reload) {
        CachedResourceData data = getCachedResData(intId, reload);
        return data == null ? null : data.getUuid();
    }

    public XDBDocumentID getDocIdFromResourceIntId(int intId, boolean reload) {
        CachedResourceData data = getCachedResData(intId, reload);
        return data == null ? null : data.getDocId();
    }

    public ResourceKey getResourceKeyFromDocId(XDBDocumentID id, boolean reload) {
        // Prefers the internal id and falls back to the UUID map; a malformed UUID string makes
        // UUID.fromString throw.
        Integer intId = id.getInternalId() != null ? id.getInternalId() : getIntId(UUID.fromString(id.getUUID()));
        CachedResourceData data = getCachedResData(intId, reload);
        return data == null ? null : data.getResourceKey();
    }

    public ResourceKey getResourceKeyFromResourceUUID(String uuid, boolean reload) {
        CachedResourceData data = getCachedResourceData(UUID.fromString(uuid), reload);
        return data == null ? null : data.getResourceKey();
    }

    /**
     * The resources that match any of the searches: by UUID, or by key where a null name, kind or
     * adapter kind matches any.
     */
    public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> searches,
            boolean reload) {
        Map<XDBDocumentID, ResourceKey> result = new HashMap<XDBDocumentID, ResourceKey>();
        // Walks every cached resource; with reload set, each one is re-read from its row and
        // re-put, so the cost grows with the whole inventory.
        for (Integer intId : getAllResourceIds()) {
            CachedResourceData data = getCachedResData(intId, reload);
            if (data == null) {
                continue;
            }
            ResourceKey key = data.getResourceKey();
            for (ResourceKeyUuid search : searches) {
                // A search with a UUID compares only the UUID and ignores its key. A search with
                // neither matches nothing. A key search with null name, kind K and adapter kind A
                // matches every resource of kind K under adapter kind A.
                if (search.resourceUuid != null ? search.resourceUuid.equals(data.getUuid())
                        : search.resourceKey != null && matches(search.resourceKey.getResourceName(), key.getResourceName())
                                && matches(search.resourceKey.getResourceKind(), key.getResourceKind())
                                && matches(search.resourceKey.getAdapterKind(), key.getAdapterKind())) {
                    result.put(data.getDocId(), key);
                    // Stops at the first matching search, so each resource is added once.
                    break;
                }
            }
        }
        return result;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    /** The metric ids of the resource, null when it has none recorded. */
    public Set<Integer> getMetrics(Integer intId) {
        int[] metrics = intId == null ? null : metricsRegion.get(intId);
        if (metrics == null) {
            // Null means no entry was ever stored, while a resource stored with no metrics yields
            // an empty set.
            return null;
        }
        Set<Integer> result = new HashSet<Integer>(metrics.length);
        for (int metric : metrics) {
            result.add(metric);
        }
        return result;
    }

    /** Whether any adapter instance sees the resource in an active state. */
    public static boolean isActive(CachedResourceData data) {
        if (data == null) {
            return false;
        }
        for (ResourceStateEnum state : data.getStates()) {
            // One active state among the adapters is enough, even when the other adapters report
            // inactive states.
            if (ResourceStateEnum.isActiveState(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The resources that the resource points to by the relation (its children for "CHILD").
     */
    public List<XDBDocumentID> getRelatedDocuments(CachedResourceData resource, String relationType,
            boolean activeOnly, boolean includeSelf) {
        Set<Integer> related = getRelationRegion(relationType).get(resource.getIntId());
        return toDocIds(resource, related, activeOnly, includeSelf);
    }

    /**
     * The resources that point to the resource by the relation (its parents for "CHILD").
     */
    public List<XDBDocumentID> getInverseRelatedDocuments(CachedResourceData resource, String relationType,
            boolean activeOnly, boolean includeSelf) {
        Set<Integer> related = new HashSet<Integer>();
        // Scans the whole relation region, so the cost grows with the number of resources that
        // have relations; every stored value must be a non-null set.
        for (Map.Entry<Integer, Set<Integer>> entry : getRelationRegion(relationType).entrySet()) {
            if (entry.getValue().contains(resource.getIntId())) {
                related.add(entry.getKey());
            }
        }
        return toDocIds(resource, related, activeOnly, includeSelf);
    }

    private List<XDBDocumentID> toDocIds(CachedResourceData resource, Set<Integer> related, boolean activeOnly,
            boolean includeSelf) {
        List<XDBDocumentID> result = new ArrayList<XDBDocumentID>();
        // The resource itself comes first and is not subject to the activeOnly filter.
        if (includeSelf) {
            result.add(resource.getDocId());
        }
        if (related != null) {
            for (Integer intId : related) {
                // Ids without a cached entry are skipped silently, and the order of the other ids
                // follows the related set's iteration.
                CachedResourceData data = resourceRegion.get(intId);
                if (data != null && (!activeOnly || isActive(data))) {
                    result.add(data.getDocId());
                }
            }
        }
        return result;
    }
}
