/*
 * STAND-IN for the details of the virtualization manager adapters (VC URL, thumbprint, the
 * collector that talks to the manager). No virtualization manager can be had here, so no adapter
 * has such details: the lookups find none, except the internal id of the adapter resource, which
 * the node's own inventory gives.
 */
package com.vmware.vcops.auth.vc.manager;

import java.util.UUID;

import com.vmware.statsplatform.persistence.util.VCInfoHolder;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;

public class VmwareAdapterDetailsRetriever {

    /** No virtualization manager adapter is known: null. */
    public VCInfoHolder fetchDetailsByPythonAdapterId(UUID adapterId) {
        return null;
    }

    public Integer getAdapterInstResIdByUUID(UUID adapterId) {
        return ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(adapterId);
    }

    /** No collector talks to a virtualization manager: null. */
    public String getCollectorInstanceIdByAdapterId(UUID adapterId) {
        return null;
    }
}
