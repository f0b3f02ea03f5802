package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.LDUID;

import java.util.Set;
import java.util.UUID;

/**
 * Relationships across the data units of the cluster.
 */
public interface IGlobalResourceDataService {

    /**
     * UUIDs of the resources reached from the resource through child (or parent) relationships,
     * down to the depth, of the adapter and resource kind when they are not null.
     */
    Set<String> getParentChildResources(Set<LDUID> lduIds, UUID resourceUuid, boolean isSelfIncluding,
            boolean children, int depth, String adapterKind, String resourceKind);
}
