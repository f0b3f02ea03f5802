/*
 * Links one resource, given by int id, UUID and a group flag, to a policy id and a priority. The
 * resource fields are fixed at construction, while the policy id and priority can be changed
 * through setters.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;
import java.util.UUID;

public class ResourcePolicyAssignment implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final int resourceIntId;
    private final UUID resourceUuid;
    private final boolean isGroup;
    private UUID policyId;
    /**
     * The Long.MAX_VALUE default is always replaced, because the only constructor assigns
     * priority.
     */
    private long priority = Long.MAX_VALUE;
    
    public ResourcePolicyAssignment(int resourceIntId, UUID resourceUuid, boolean isGroup, 
        UUID policyId, long priority) {
        this.resourceIntId = resourceIntId;
        this.resourceUuid = resourceUuid;
        this.isGroup = isGroup;
        this.policyId = policyId;
        this.priority = priority;
    }
    
    public int getResourceIntId() {
        return resourceIntId;
    }
    
    public UUID getResourceUuid() {
        return resourceUuid;
    }
    
    public boolean isGroup() {
        return isGroup;
    }

    public UUID getPolicyId() {
        return policyId;
    }

    public void setPolicyId(UUID policyId) {
        this.policyId = policyId;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }
}
