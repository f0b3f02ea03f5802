package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

/** A policy in use, with how many groups and existing resources it is assigned to. */
public class ActivePolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Policy policy;
    private int assignedGroupCount;
    private int assignedResourceCount;

    public ActivePolicy(Policy policy) {
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setAssignedGroupCount(int assignedGroupCount) {
        this.assignedGroupCount = assignedGroupCount;
    }

    public void setAssignedResourceCount(int assignedResourceCount) {
        this.assignedResourceCount = assignedResourceCount;
    }
}
