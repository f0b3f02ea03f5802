/*
 * Answers resource lookups and relationship queries for this node from one lazily built
 * ResourceCache, converting between integer ids, XDBDocumentIDs, UUIDs and resource keys. Most
 * lookups turn their input into an integer id through the cache and then fetch the
 * CachedResourceData for it, giving null or an empty result when either step finds nothing. Parent
 * and child queries all go through the private related helper over the child relation, forward for
 * children and inverse for parents. getParentChildResources walks that helper level by level. The
 * kind and adapter queries scan every cached resource id.
 */
package com.vmware.statsplatform.persistence.cache;

import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.statsplatform.persistence.resource.IInventoryDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.CacheClosedException;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.log4j.Logger;

/**
 * The local inventory cache over the persistence regions of the node. All data units of this node
 * are its own, so it answers the global relationship queries as well.
 */
public class ResourceDataCachingService implements IResourceDataCachingService, IGlobalResourceDataService {

    private static final Logger logger = Logger.getLogger(ResourceDataCachingService.class);

    /**
     * Created on first use by getResourceCache; volatile so that a thread passing the
     * unsynchronized null check sees a fully built instance published by another thread.
     */
    private volatile ResourceCache resourceCache;

    /**
     * Whether the cache regions are open; they open as soon as the node's cache exists.
     */
    public boolean isInitialized() {
        // Building the ResourceCache is the probe: when the constructor throws
        // CacheClosedException the field stays null, so a later call tries again.
        try {
            getResourceCache();
            return true;
        } catch (CacheClosedException e) {
            return false;
        }
    }

    @Override
    public ResourceCache getResourceCache() {
        // Double-checked locking: only the first thread to take the monitor builds the cache, and
        // racing callers all get that same instance.
        if (resourceCache == null) {
            synchronized (this) {
                if (resourceCache == null) {
                    resourceCache = new ResourceCache();
                }
            }
        }
        return resourceCache;
    }

    @Override
    public CachedResourceData fetchById(Integer intId) {
        // Passes false, so this reads the entry without asking for a reload; hasState is where a
        // caller can choose to reload.
        return getResourceCache().getCachedResData(intId, false);
    }

    @Override
    public CachedResourceData fetchById(XDBDocumentID id) {
        return id == null ? null : fetchById(toIntId(id));
    }

    private Integer toIntId(XDBDocumentID id) {
        // An id that carries its internal id needs no lookup; otherwise its UUID string is parsed
        // and mapped through the cache, and UUID.fromString throws on a malformed string.
        return id.getInternalId() != null ? id.getInternalId() : getResourceCache().getIntId(UUID.fromString(id.getUUID()));
    }

    @Override
    public Set<Integer> getAllResourceIds() {
        return getResourceCache().getAllResourceIds();
    }

    @Override
    public Set<UUID> getAllResourceUUIDs() {
        return getResourceCache().getAllResourceUUIDs();
    }

    @Override
    public XDBDocumentID getIdByIntegerId(Integer intId) {
        CachedResourceData data = fetchById(intId);
        return data == null ? null : data.getDocId();
    }

    @Override
    public XDBDocumentID getIdByUUID(String uuid) {
        return uuid == null ? null : getIdByUUID(UUID.fromString(uuid));
    }

    @Override
    public XDBDocumentID getIdByUUID(UUID uuid) {
        return getIdByIntegerId(getResourceCache().getIntId(uuid));
    }

    @Override
    public XDBDocumentID getIdByResourceKey(ResourceKey resourceKey) {
        return getIdByIntegerId(getResourceCache().getIntId(resourceKey));
    }

    @Override
    public XDBDocumentID getDocIdFromResourceIntId(int intId, boolean reload) {
        return getResourceCache().getDocIdFromResourceIntId(intId, reload);
    }

    @Override
    public Map<UUID, Integer> getUuidIntIds(Set<UUID> uuids) {
        // Only UUIDs the cache knows get an entry; unknown ones are left out instead of being
        // mapped to null, and an empty input gives an empty map.
        Map<UUID, Integer> result = new HashMap<UUID, Integer>();
        for (UUID uuid : uuids) {
            Integer intId = getResourceCache().getIntId(uuid);
            if (intId != null) {
                result.put(uuid, intId);
            }
        }
        return result;
    }

    @Override
    public ResourceKey getResourceKey(XDBDocumentID id) {
        CachedResourceData data = fetchById(id);
        return data == null ? null : data.getResourceKey();
    }

    @Override
    public ResourceKey getResourceKeyByIntegerId(Integer intId) {
        CachedResourceData data = fetchById(intId);
        return data == null ? null : data.getResourceKey();
    }

    @Override
    public ResourceKey getResourceKeyByUUID(String uuid) {
        return uuid == null ? null : getResourceKeyByUUID(UUID.fromString(uuid));
    }

    @Override
    public ResourceKey getResourceKeyByUUID(UUID uuid) {
        return getResourceKeyByIntegerId(getResourceCache().getIntId(uuid));
    }

    @Override
    public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> searches) {
        return getResourceCache().getMatchingResourceKeys(searches, false);
    }

    @Override
    public Map<XDBDocumentID, ResourceKey> getResourcesByKindKeys(Set<ResourceKindKey> resourceKindKeys) {
        Map<XDBDocumentID, ResourceKey> result = new HashMap<XDBDocumentID, ResourceKey>();
        // Full scan of every cached id; an id whose data is gone by the time it is fetched is
        // skipped.
        for (Integer intId : getAllResourceIds()) {
            CachedResourceData data = fetchById(intId);
            if (data == null) {
                continue;
            }
            ResourceKey key = data.getResourceKey();
            // A resource matches when its adapter kind and resource kind together equal one of the
            // requested pairs, compared through ResourceKindKey equality.
            if (resourceKindKeys.contains(new ResourceKindKey(key.getAdapterKind(), key.getResourceKind()))) {
                result.put(data.getDocId(), key);
            }
        }
        return result;
    }

    /**
     * An unknown id gives an empty list; children reads the child relation forward and parents
     * reads it inverse, with activeOnly passed through.
     */
    private List<XDBDocumentID> related(Integer intId, boolean children, boolean activeOnly) {
        CachedResourceData data = fetchById(intId);
        if (data == null) {
            return Collections.emptyList();
        }
        return children ? getResourceCache().getRelatedDocuments(data, ResourceCache.CHILD_RELATION, activeOnly, false)
                : getResourceCache().getInverseRelatedDocuments(data, ResourceCache.CHILD_RELATION, activeOnly, false);
    }

    @Override
    public List<XDBDocumentID> getChildrenByUUID(String uuid) {
        return getChildrenByUUID(UUID.fromString(uuid));
    }

    @Override
    public List<XDBDocumentID> getChildrenByUUID(UUID uuid) {
        return related(getResourceCache().getIntId(uuid), true, false);
    }

    @Override
    public List<XDBDocumentID> getParentsByUUID(String uuid) {
        return getParentsByUUID(UUID.fromString(uuid));
    }

    @Override
    public List<XDBDocumentID> getParentsByUUID(UUID uuid) {
        return related(getResourceCache().getIntId(uuid), false, false);
    }

    @Override
    public List<XDBDocumentID> getActiveChildrenByIntegerId(int intId) {
        return related(intId, true, true);
    }

    @Override
    public List<XDBDocumentID> getActiveParentsByIntegerId(int intId) {
        return related(intId, false, true);
    }

    @Override
    public Set<Integer> getActiveResourceIdsFromSet(Set<Integer> intIds) {
        Set<Integer> result = new HashSet<Integer>();
        // A null input set gives an empty result rather than an error.
        if (intIds != null) {
            for (Integer intId : intIds) {
                if (ResourceCache.isActive(fetchById(intId))) {
                    result.add(intId);
                }
            }
        }
        return result;
    }

    private Map<XDBDocumentID, Set<XDBDocumentID>> queryRelationships(Set<XDBDocumentID> ids, boolean children,
            boolean activeOnly) {
        Map<XDBDocumentID, Set<XDBDocumentID>> result = new HashMap<XDBDocumentID, Set<XDBDocumentID>>();
        for (XDBDocumentID id : ids) {
            // Every requested id gets an entry, an empty set when it has no relations, so callers
            // can tell all the ids they asked about.
            result.put(id, new HashSet<XDBDocumentID>(related(toIntId(id), children, activeOnly)));
        }
        return result;
    }

    @Override
    public Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationships(Set<XDBDocumentID> ids, boolean activeOnly) {
        return queryRelationships(ids, true, activeOnly);
    }

    @Override
    public Map<XDBDocumentID, Set<XDBDocumentID>> queryParentRelationships(Set<XDBDocumentID> ids, boolean activeOnly) {
        return queryRelationships(ids, false, activeOnly);
    }

    @Override
    public Set<XDBDocumentID> getAdaptersForResource(XDBDocumentID id) {
        CachedResourceData data = fetchById(id);
        if (data == null) {
            // Null means the resource itself is unknown; a known resource with no monitoring
            // adapters gives an empty set, and adapter ids that no longer resolve to a document
            // are dropped.
            return null;
        }
        Set<XDBDocumentID> result = new HashSet<XDBDocumentID>();
        for (Integer adapterId : data.getMonitoredByAdapterIds()) {
            XDBDocumentID adapterDocId = getIdByIntegerId(adapterId);
            if (adapterDocId != null) {
                result.add(adapterDocId);
            }
        }
        return result;
    }

    @Override
    public Set<XDBDocumentID> getResourcesForAdapter(XDBDocumentID adapterId) {
        // Reverse lookup by scanning all cached resources for ones whose monitoring adapter ids
        // contain this adapter's integer id.
        Integer adapterIntId = toIntId(adapterId);
        Set<XDBDocumentID> result = new HashSet<XDBDocumentID>();
        for (Integer intId : getAllResourceIds()) {
            CachedResourceData data = fetchById(intId);
            if (data != null && data.getMonitoredByAdapterIds().contains(adapterIntId)) {
                result.add(data.getDocId());
            }
        }
        return result;
    }

    @Override
    public boolean hasState(Integer intId, Set<ResourceStateEnum> states, boolean reload) {
        CachedResourceData data = getResourceCache().getCachedResData(intId, reload);
        if (data == null) {
            return false;
        }
        // True when the resource has at least one of the given states: states {A, B} against a
        // resource in {B} gives true. An unknown resource gives false.
        return !Collections.disjoint(data.getStates(), states);
    }

    /**
     * The listener hears every change of the child relationships from now on.
     */
    @Override
    public void addInventoryDataChangeListener(final IInventoryDataChangeListener listener) {
        logger.info("adding inventory listener " + listener.getName());
        // Each call attaches a separate adapter to the child relation region, so registering the
        // same listener twice delivers every event to it twice.
        ResourceCache.getRelationRegion(ResourceCache.CHILD_RELATION).getAttributesMutator()
                .addCacheListener(new CacheListenerAdapter<Integer, Set<Integer>>() {
                    @Override
                    public void afterCreate(EntryEvent<Integer, Set<Integer>> event) {
                        listener.handleAddRelationship(event.getKey(), event.getNewValue());
                    }

                    @Override
                    public void afterUpdate(EntryEvent<Integer, Set<Integer>> event) {
                        listener.handleUpdateRelationship(event.getKey(), event.getOldValue(), event.getNewValue());
                    }

                    @Override
                    public void afterDestroy(EntryEvent<Integer, Set<Integer>> event) {
                        listener.handleRemoveRelationship(event.getKey(), event.getOldValue());
                    }
                });
    }

    /**
     * This node holds all its data units, so the relationships are walked here.
     */
    @Override
    public Set<String> getParentChildResources(Set<LDUID> lduIds, UUID resourceUuid, boolean isSelfIncluding,
            boolean children, int depth, String adapterKind, String resourceKind) {
        // An unknown starting UUID gives null, not an empty set.
        Integer start = getResourceCache().getIntId(resourceUuid);
        if (start == null) {
            return null;
        }
        // Insertion-ordered and duplicate-free: a resource reached by two paths, or again through
        // a cycle, is queued for expansion only on its first arrival, which keeps the walk finite.
        // The start itself can appear when a cycle leads back to it.
        Set<Integer> reached = new LinkedHashSet<Integer>();
        List<Integer> level = Collections.singletonList(start);
        // Breadth-first by level: with A→B→C and depth 2, starting at A reaches {B, C}; depth 0
        // reaches nothing, leaving at most the start.
        for (int d = 0; d < depth && !level.isEmpty(); d++) {
            List<Integer> next = new ArrayList<Integer>();
            for (Integer intId : level) {
                for (XDBDocumentID id : related(intId, children, false)) {
                    if (reached.add(id.getInternalId())) {
                        next.add(id.getInternalId());
                    }
                }
            }
            level = next;
        }
        // The start is added only after the walk, so whether it is returned depends on this flag
        // apart from the cycle case.
        if (isSelfIncluding) {
            reached.add(start);
        }
        Set<String> result = new HashSet<String>();
        for (Integer intId : reached) {
            CachedResourceData data = fetchById(intId);
            // A null adapterKind or resourceKind puts no filter on that part of the resource key.
            if (data != null && (adapterKind == null || adapterKind.equals(data.getResourceKey().getAdapterKind()))
                    && (resourceKind == null || resourceKind.equals(data.getResourceKey().getResourceKind()))) {
                // Results are returned as UUID strings in an unordered set, so the discovery order
                // kept above is not preserved.
                result.add(data.getUuid().toString());
            }
        }
        return result;
    }
}
