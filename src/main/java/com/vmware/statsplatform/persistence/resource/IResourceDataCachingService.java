/*
 * Looks resources up in a node-local inventory cache. A resource can be reached by integer id,
 * UUID (as text or as UUID), resource key or document id. Most methods translate one of these
 * forms into another, or return parent and child relationships as document ids. Listeners added
 * through addInventoryDataChangeListener hear changes to child relationships.
 */
package com.vmware.statsplatform.persistence.resource;

import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The inventory cache of the node: translation between internal ids, UUIDs, resource keys and
 * document ids, child and parent relationships, and the adapter instances of resources.
 */
public interface IResourceDataCachingService {

    ResourceCache getResourceCache();

    CachedResourceData fetchById(Integer intId);

    CachedResourceData fetchById(XDBDocumentID id);

    Set<Integer> getAllResourceIds();

    Set<UUID> getAllResourceUUIDs();

    XDBDocumentID getIdByIntegerId(Integer intId);

    XDBDocumentID getIdByUUID(String uuid);

    XDBDocumentID getIdByUUID(UUID uuid);

    XDBDocumentID getIdByResourceKey(ResourceKey resourceKey);

    /**
     * Takes a primitive int, unlike getIdByIntegerId, so a caller holding a null Integer must
     * check it before calling.
     */
    XDBDocumentID getDocIdFromResourceIntId(int intId, boolean reload);

    /**
     * The batch form of UUID to integer id lookup, with the result keyed by UUID.
     */
    Map<UUID, Integer> getUuidIntIds(Set<UUID> uuids);

    ResourceKey getResourceKey(XDBDocumentID id);

    ResourceKey getResourceKeyByIntegerId(Integer intId);

    ResourceKey getResourceKeyByUUID(String uuid);

    ResourceKey getResourceKeyByUUID(UUID uuid);

    Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> searches);

    Map<XDBDocumentID, ResourceKey> getResourcesByKindKeys(Set<ResourceKindKey> resourceKindKeys);

    List<XDBDocumentID> getChildrenByUUID(String uuid);

    List<XDBDocumentID> getChildrenByUUID(UUID uuid);

    List<XDBDocumentID> getParentsByUUID(String uuid);

    List<XDBDocumentID> getParentsByUUID(UUID uuid);

    /**
     * Takes the integer id, whereas the plain children and parents lookups take a UUID.
     */
    List<XDBDocumentID> getActiveChildrenByIntegerId(int intId);

    List<XDBDocumentID> getActiveParentsByIntegerId(int intId);

    Set<Integer> getActiveResourceIdsFromSet(Set<Integer> intIds);

    /**
     * The result maps each asked document id to the set of its child document ids;
     * queryParentRelationships below does the same for parents.
     */
    Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationships(Set<XDBDocumentID> ids, boolean activeOnly);

    Map<XDBDocumentID, Set<XDBDocumentID>> queryParentRelationships(Set<XDBDocumentID> ids, boolean activeOnly);

    /**
     * The reverse of getResourcesForAdapter: from a resource to the adapter instances that monitor
     * it.
     */
    Set<XDBDocumentID> getAdaptersForResource(XDBDocumentID id);

    Set<XDBDocumentID> getResourcesForAdapter(XDBDocumentID adapterId);

    boolean hasState(Integer intId, Set<ResourceStateEnum> states, boolean reload);

    /**
     * The listener is told of child relationship changes through its add, remove and update
     * callbacks, using integer ids.
     */
    void addInventoryDataChangeListener(IInventoryDataChangeListener listener);
}
