package com.vmware.vcops.platform.common.analytics.model.param;

import com.galvarex.alive.common.adapter3.ResourceStatusList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Changes of the statuses resources hold per adapter instance: by resource id, the statuses to
 * add or update and the adapter instance resource ids whose status is to be removed.
 */
public class ResourceStatusParam implements Serializable {

    private static final long serialVersionUID = -7779268810152360322L;

    public final Map<Integer, ResourceStatusList> resourceStatusMap = new HashMap<Integer, ResourceStatusList>();
    public final Map<Integer, List<Integer>> resourceStatusesToRemove = new HashMap<Integer, List<Integer>>();

    /**
     * Removes the status the adapter instance gave the resource.
     */
    public void removeStatus(Integer resourceId, Integer adapterInstanceResourceId) {
        List<Integer> adapterInstances = resourceStatusesToRemove.get(resourceId);
        if (adapterInstances == null) {
            adapterInstances = new ArrayList<Integer>();
            resourceStatusesToRemove.put(resourceId, adapterInstances);
        }
        adapterInstances.add(adapterInstanceResourceId);
    }

    /**
     * The ids of all resources whose statuses change.
     */
    public Set<Integer> getResourceIds() {
        Set<Integer> resourceIds = new HashSet<Integer>(resourceStatusMap.keySet());
        resourceIds.addAll(resourceStatusesToRemove.keySet());
        return resourceIds;
    }
}
