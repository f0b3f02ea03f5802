/*
 * Sends DTInterface functions to the FSDB members through an FsdbClient built with FSDB enabled.
 * Calls keyed by resource are split by the FSDB group that serves each resource. Each group gets
 * only its own share, and the group results are merged into the first one. The other calls go once
 * to FSDB_GROUP as a whole. The resource calls return an empty success result when no group was
 * reached, instead of null.
 */
package com.vmware.vcops.platform.common.dt;

import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationInfoResult;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.FsdbState;
import com.vmware.vcops.platform.common.fsdb.model.result.DTObjectsResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;

/**
 * Calls DTInterface functions on the FSDB members, which calculate and keep the dynamic
 * thresholds: the calls about resources go to the FSDB that serves each resource (as FsdbClient
 * routes them), the others to every FSDB member.
 */
public class DTClient {

    /**
     * Group used for the calls not tied to a resource, which are sent to it without arguments.
     */
    private static final String FSDB_GROUP = "FSDB_GROUP";

    private final FsdbClient fsdbClient;

    public DTClient(Cache cache) {
        // Always built with fsdbEnabled true, so execute refuses only a group that the state
        // region shows DOWN.
        this.fsdbClient = new FsdbClient(cache, true);
    }

    /**
     * Optional: without it, the FsdbClient looks the state region up in the cache on first use.
     */
    public void setFsdbStateRegion(Region<String, FsdbState> fsdbStateRegion) {
        fsdbClient.setFsdbStateRegion(fsdbStateRegion);
    }

    private static String function(String methodName) {
        return DTInterface.class.getSimpleName() + "." + methodName;
    }

    private <T extends PlatformResult> T onAllFsdbs(String methodName, Class<T> resultType) {
        return fsdbClient.execute(FSDB_GROUP, function(methodName), resultType);
    }

    /**
     * Runs the method on the FSDB of each group of the map's resources, with that group's entries
     * as the argument, and merges the results.
     */
    private <V, T extends PlatformResult> T onResources(String methodName, Class<T> resultType, Map<Integer, V> resources) {
        // Stays null when the map is empty, because then there are no groups. The public callers
        // replace that null with an empty result.
        T result = null;
        for (Map.Entry<String, Set<Integer>> group : fsdbClient.getFsdbGroups(resources.keySet()).entrySet()) {
            Map<Integer, V> groupResources = new HashMap<Integer, V>();
            for (Integer resourceId : group.getValue()) {
                // Each group receives only its own entries. For example, {1→a, 2→b} with resource
                // 1 on group A and resource 2 on group B sends {1→a} to A and {2→b} to B, in two
                // calls.
                groupResources.put(resourceId, resources.get(resourceId));
            }
            T groupResult = fsdbClient.execute(group.getKey(), function(methodName), resultType, groupResources);
            if (result == null) {
                result = groupResult;
            } else {
                // Later group results are merged into the first, which is the one returned. A
                // failing group does not stop the loop.
                result.merge(groupResult);
            }
        }
        return result;
    }

    public PlatformResult saveDTObjects(Map<Integer, DTObjectList> dtObjects) {
        PlatformResult result = onResources("saveDTObjects", PlatformResult.class, dtObjects);
        return result == null ? new PlatformResult() : result;
    }

    /**
     * The DT objects of the given metrics of each resource.
     */
    public DTObjectsResult preloadDTObjects(Map<Integer, Set<Integer>> resourceAvailableMetrics) {
        DTObjectsResult result = onResources("preloadDTObjects", DTObjectsResult.class, resourceAvailableMetrics);
        return result == null ? new DTObjectsResult(new HashMap<Integer, Collection<DTObject>>()) : result;
    }

    /**
     * Same per-group split as onResources, but each FSDB gets its Set of resource ids directly
     * instead of a map.
     */
    public PlatformResult startDTCalculationForResources(Set<Integer> resourceIds) {
        PlatformResult result = null;
        for (Map.Entry<String, Set<Integer>> group : fsdbClient.getFsdbGroups(resourceIds).entrySet()) {
            PlatformResult groupResult = fsdbClient.execute(group.getKey(), function("startDTCalculationForResources"), PlatformResult.class,
                    group.getValue());
            if (result == null) {
                result = groupResult;
            } else {
                result.merge(groupResult);
            }
        }
        return result == null ? new PlatformResult() : result;
    }

    public DTCalculationInfoResult getDTCalculationInfoInternal() {
        // Sent once to the whole FSDB_GROUP through execute, with no arguments.
        return onAllFsdbs("getDTCalculationInfoInternal", DTCalculationInfoResult.class);
    }

    public PlatformResult stopDTCalculationInternal() {
        return onAllFsdbs("stopDTCalculationInternal", PlatformResult.class);
    }

    public PlatformResult clearDTObjectsCache() {
        return onAllFsdbs("clearDTObjectsCache", PlatformResult.class);
    }

    public PlatformResult enableDTObjectsCache() {
        return onAllFsdbs("enableDTObjectsCache", PlatformResult.class);
    }
}
