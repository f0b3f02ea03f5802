/*
 * Copies one resource's property history into another resource that replaces it, through the
 * historical data service of the persistence Spring context. Failures are not thrown: they come
 * back as an error message in the returned PlatformResult.
 */
package com.vmware.vcops.controller.data.utils;

import java.util.List;
import java.util.Map;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.vcops.platform.api.PlatformResult;

/**
 * Merges the historical inventory of a resource into another that replaces it: the target takes
 * the property history of the source for the properties it has no history of.
 */
public class MergeHisResourcesManager {

    /**
     * A source id of -1 means there is nothing to merge, and an empty result is returned.
     */
    public PlatformResult mergeResources(int sourceResourceId, int targetResourceId, ResourceKey targetResourceKey) {
        PlatformResult result = new PlatformResult();
        if (sourceResourceId == -1) {
            return result;
        }
        try {
            // A bean that does not implement this interface raises a ClassCastException, which is
            // caught below and reported like any other failure.
            IHisShardSupportDataService his = (IHisShardSupportDataService) SpringService.getInstance()
                    .getBean(SpringService.Beans.DataService.HISTORICAL);
            Map<String, List<HisPropertiesResult.PropertyPeriod>> target = his.getResourceHistory(targetResourceId);
            for (Map.Entry<String, List<HisPropertiesResult.PropertyPeriod>> entry : his.getResourceHistory(sourceResourceId).entrySet()) {
                // The target's own history wins: if the target has "name" and the source has
                // "name" and "ip", the target keeps its name periods and gains ip.
                if (!target.containsKey(entry.getKey())) {
                    target.put(entry.getKey(), entry.getValue());
                }
            }
            // The whole merged map is written back for the target.
            his.putResourceHistory(targetResourceId, target);
        } catch (RuntimeException e) {
            result.addErrorMessage("Failed to merge the history of resource " + sourceResourceId + " into " + targetResourceKey + ": "
                    + e.getMessage());
        }
        return result;
    }
}
