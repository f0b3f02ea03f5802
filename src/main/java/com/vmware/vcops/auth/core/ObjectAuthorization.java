/*
 * Reads traversal specs from a persistence region and walks resource relationships held by the
 * local caching service. getMatchingResources runs each path of a spec from each root through
 * walk, which advances one step at a time, using relatives to fetch direct or transitive children
 * or parents and matches to check kinds. getResourceListHierarchy gathers one level or all levels
 * of relatives per resource, then filters them by inSpec and, when asked, by the session's allowed
 * internal ids; getResourceHierarchy wraps it for a single resource. The class holds no state.
 */
package com.vmware.vcops.auth.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.util.HierarchyType;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.auth.bean.NodeAttribute;
import com.vmware.vcops.auth.bean.ResourcePath;
import com.vmware.vcops.auth.bean.ResourceProperties;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.exception.AuthException;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Object-level authorization: the traversal specs (in the persistence region
 * AUTH_TRAVERSAL_SPEC_REGION, by name) and the walks they describe over the relationships of the
 * inventory, limited to the resources the current user may see where asked.
 */
public class ObjectAuthorization {

    public static final String TRAVERSAL_SPEC_REGION = "AUTH_TRAVERSAL_SPEC_REGION";

    /**
     * Looked up from the Spring context on each call rather than kept in a field; each public
     * method fetches it once and passes it down to the static helpers.
     */
    private static IResourceDataCachingService cache() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    public Map<String, TraversalSpecType> getAllTraversalSpecTypes() throws AuthException {
        try {
            // Copying into a new HashMap gives callers a snapshot they can change without touching
            // the region; a RuntimeException while reading becomes an AuthException.
            return new HashMap<String, TraversalSpecType>(PersistenceService.<String, TraversalSpecType>getRegion(TRAVERSAL_SPEC_REGION));
        } catch (RuntimeException e) {
            throw new AuthException("Cannot read the traversal specs", e);
        }
    }

    public TraversalSpecType getTraversalSpecTypeByKey(String key) throws AuthException {
        // Reads the whole region on every lookup, and returns null for a name that has no spec.
        return getAllTraversalSpecTypes().get(key);
    }

    /**
     * The internal ids of the resources that the paths of the spec select, walking from the root
     * resources (UUIDs) that match the first step of a path; with includeRoots the roots too.
     */
    public Set<Integer> getMatchingResources(TraversalSpecType spec, Set<String> rootUuids, boolean includeRoots)
            throws AuthException {
        IResourceDataCachingService cache = cache();
        // Results of all roots and paths go into one set, so a resource reached through several
        // paths or roots appears once.
        Set<Integer> result = new HashSet<Integer>();
        for (String rootUuid : rootUuids) {
            XDBDocumentID root = cache.getIdByUUID(rootUuid);
            if (root == null) {
                // One unknown root fails the whole call, and nothing is returned for the other
                // roots.
                throw new AuthException("Unknown resource " + rootUuid);
            }
            if (includeRoots) {
                // The root is added even when no path's first step matches it.
                result.add(root.getInternalId());
            }
            for (ResourcePath path : spec.getResourcePaths()) {
                result.addAll(walk(cache, root, path));
            }
        }
        return result;
    }

    private Set<Integer> walk(IResourceDataCachingService cache, XDBDocumentID root, ResourcePath path) {
        List<NodeAttribute> steps = path.getResourcePathAttributeList();
        Set<XDBDocumentID> current = new HashSet<XDBDocumentID>();
        // Step 0 only tests the root. An empty path, or a root that does not match step 0, leaves
        // the frontier empty, so the loop below never runs and the path selects nothing.
        if (!steps.isEmpty() && matches(cache, root, steps.get(0))) {
            current.add(root);
        }
        Set<Integer> selected = new HashSet<Integer>();
        // Stops early once a step matches nothing, since later steps cannot reach anything from an
        // empty frontier.
        for (int i = 1; i < steps.size() && !current.isEmpty(); i++) {
            NodeAttribute step = steps.get(i);
            // Any relation other than "~child", including null, walks to children.
            boolean toParents = "~child".equals(step.getRelation());
            boolean anyDepth = "*".equals(step.getAdapterKind()) || "*".equals(step.getResourceKind());
            Set<XDBDocumentID> next = new HashSet<XDBDocumentID>();
            for (XDBDocumentID from : current) {
                for (XDBDocumentID relative : relatives(cache, from, toParents, anyDepth, step.isActiveOnly())) {
                    if (matches(cache, relative, step)) {
                        next.add(relative);
                    }
                }
            }
            // The frontier is replaced, not added to, so each step starts only from what the step
            // before matched.
            current = next;
            // Targets are checked after every step beyond the first, so resources on intermediate
            // steps are selected too when they match a target; the root itself is never checked
            // here.
            for (XDBDocumentID resource : current) {
                for (NodeAttribute target : path.getTargetResourceAttributeSet()) {
                    // An excluded target adds nothing, but it does not remove a resource that
                    // another target selected.
                    if (!target.isExcluded() && matches(cache, resource, target)) {
                        selected.add(resource.getInternalId());
                    }
                }
            }
        }
        return selected;
    }

    private static boolean matches(IResourceDataCachingService cache, XDBDocumentID id, NodeAttribute attribute) {
        // A resource with no key in the cache matches no attribute.
        ResourceKey key = cache.getResourceKey(id);
        return key != null && attribute.matches(key.getAdapterKind(), key.getResourceKind());
    }

    /** The children (or parents) of the resource, or all its descendants (ancestors) with anyDepth. */
    private static Set<XDBDocumentID> relatives(IResourceDataCachingService cache, XDBDocumentID from, boolean toParents,
            boolean anyDepth, boolean activeOnly) {
        // The LinkedHashSet keeps breadth-first discovery order and doubles as the visited set: a
        // relative is queued only the first time it is found, so cycles end.
        Set<XDBDocumentID> found = new LinkedHashSet<XDBDocumentID>();
        Deque<XDBDocumentID> todo = new ArrayDeque<XDBDocumentID>();
        todo.add(from);
        while (!todo.isEmpty()) {
            XDBDocumentID id = todo.poll();
            // With activeOnly, the lookups by internal id are used, which return only active
            // relatives; otherwise the lookups go by UUID.
            List<XDBDocumentID> direct = activeOnly
                    ? (toParents ? cache.getActiveParentsByIntegerId(id.getInternalId()) : cache.getActiveChildrenByIntegerId(id.getInternalId()))
                    : (toParents ? cache.getParentsByUUID(id.getUUID()) : cache.getChildrenByUUID(id.getUUID()));
            // A null list from the cache counts as no relatives.
            for (XDBDocumentID relative : direct == null ? new ArrayList<XDBDocumentID>() : direct) {
                if (found.add(relative) && anyDepth) {
                    todo.add(relative);
                }
            }
            // Without anyDepth, only the start's direct relatives are read, in a single pass.
            if (!anyDepth) {
                break;
            }
        }
        // Removes the start if a cycle led back to it: when A is a child of B and B a child of A,
        // a walk from A at any depth finds B and then A, and A is dropped.
        found.remove(from);
        return found;
    }

    /**
     * The relatives of each resource of the kind, among the kinds of the spec's paths, without the
     * context resource (such as the group resolved); the resource itself with includeSelf, only
     * active resources with activeOnly, only those the current user may see with authorize.
     */
    public Map<UUID, Collection<UUID>> getResourceListHierarchy(TraversalSpecType spec, Collection<UUID> uuids,
            HierarchyType type, String contextUuid, boolean includeSelf, boolean activeOnly, boolean authorize)
            throws AuthException {
        IResourceDataCachingService cache = cache();
        // Null means no authorization filter; otherwise it holds the internal ids the session's
        // user may see.
        Set<Integer> allowed = authorize ? UserSessionUtils.getAllAllowedResources() : null;
        // DIRECT_PARENTS_ONLY and ANCESTORS_ONLY walk up, and every other type walks down. Only
        // DESCENDANTS_ONLY and ANCESTORS_ONLY go to any depth; the other types read one level.
        boolean toParents = type == HierarchyType.DIRECT_PARENTS_ONLY || type == HierarchyType.ANCESTORS_ONLY;
        boolean anyDepth = type == HierarchyType.DESCENDANTS_ONLY || type == HierarchyType.ANCESTORS_ONLY;
        Map<UUID, Collection<UUID>> result = new HashMap<UUID, Collection<UUID>>();
        for (UUID uuid : uuids) {
            XDBDocumentID id = cache.getIdByUUID(uuid);
            if (id == null) {
                // One unknown UUID fails the whole call.
                throw new AuthException("Unknown resource " + uuid);
            }
            Set<XDBDocumentID> relatives = relatives(cache, id, toParents, anyDepth, activeOnly);
            if (includeSelf) {
                // The resource itself is added after the walk so it passes the same filters below:
                // it is dropped if it is the context resource, outside the spec's kinds or not
                // allowed.
                relatives.add(id);
            }
            List<UUID> selected = new ArrayList<UUID>();
            for (XDBDocumentID relative : relatives) {
                // The context is compared as a string with the relative's UUID text, so a null
                // contextUuid excludes nothing.
                if (!relative.getUUID().equals(contextUuid) && inSpec(cache, spec, relative)
                        && (allowed == null || allowed.contains(relative.getInternalId()))) {
                    selected.add(UUID.fromString(relative.getUUID()));
                }
            }
            // Every requested UUID gets an entry, which may hold an empty list.
            result.put(uuid, selected);
        }
        return result;
    }

    /** As getResourceListHierarchy for one resource (UUID), keyed by the resource's properties. */
    public Map<ResourceProperties, List<UUID>> getResourceHierarchy(TraversalSpecType spec, String uuid, String contextUuid,
            HierarchyType type, boolean includeSelf, boolean activeOnly, boolean authorize) throws AuthException {
        // A uuid that does not parse throws IllegalArgumentException before any lookup.
        UUID resourceUuid = UUID.fromString(uuid);
        Collection<UUID> relatives = getResourceListHierarchy(spec, java.util.Collections.singleton(resourceUuid), type,
                contextUuid, includeSelf, activeOnly, authorize).get(resourceUuid);
        // When the cache has no key for the resource, its name and kinds stay null, but the map
        // still gets its one entry.
        ResourceKey key = cache().getResourceKeyByUUID(resourceUuid);
        Map<ResourceProperties, List<UUID>> result = new HashMap<ResourceProperties, List<UUID>>();
        result.put(new ResourceProperties(resourceUuid, key == null ? null : key.getResourceName(),
                key == null ? null : key.getAdapterKind(), key == null ? null : key.getResourceKind()),
                new ArrayList<UUID>(relatives));
        return result;
    }

    /** Whether the resource is of the spec's root kind, or of a kind that a step or a target of its paths names. */
    private static boolean inSpec(IResourceDataCachingService cache, TraversalSpecType spec, XDBDocumentID id) {
        // The root kind is compared exactly, with no wildcard, unlike the step and target checks
        // below, which accept "*".
        ResourceKey key = cache.getResourceKey(id);
        if (key != null && key.getAdapterKind() != null && key.getAdapterKind().equals(spec.getRootAdapterKind())
                && key.getResourceKind() != null && key.getResourceKind().equals(spec.getRootResourceKind())) {
            return true;
        }
        for (ResourcePath path : spec.getResourcePaths()) {
            // Steps and targets are merged into one set, so an attribute that is both a step and a
            // target is tested once.
            Set<NodeAttribute> attributes = new HashSet<NodeAttribute>(path.getResourcePathAttributeList());
            attributes.addAll(path.getTargetResourceAttributeSet());
            for (NodeAttribute attribute : attributes) {
                if (!attribute.isExcluded() && matches(cache, id, attribute)) {
                    return true;
                }
            }
        }
        return false;
    }
}
