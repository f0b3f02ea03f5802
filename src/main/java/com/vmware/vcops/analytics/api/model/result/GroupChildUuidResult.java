/*
 * Collects the UUIDs of a group's children in a set and unions in the sets of other results of
 * this type.
 */
package com.vmware.vcops.analytics.api.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GroupChildUuidResult extends PlatformResult{

    private static final long serialVersionUID = 6107741130235218644L;
    
    private Set<UUID> childrenUuids = new HashSet<UUID>();
    
    public GroupChildUuidResult() {
    }

    public GroupChildUuidResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
    
    @Override
    public void merge(PlatformResult merge) {
        super.merge(merge);
        this.addChildrenUuids(((GroupChildUuidResult)merge).getChildrenUuids());
    }
    
    /**
     * Returns the live set, so changes made by callers show up in this result.
     */
    public Set<UUID> getChildrenUuids() {
        return this.childrenUuids;
    }
    
    /**
     * The HashSet absorbs duplicate UUIDs; the null check runs only with assertions enabled.
     */
    public void addChildUuid(UUID uuid) {
        assert uuid != null;
        this.childrenUuids.add(uuid);
    }
    
    public void addChildrenUuids(Collection<UUID> uuids) {
        assert uuids != null;
        this.childrenUuids.addAll(uuids);
    }

}
