package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A path of a traversal spec: the steps from the root, and the kinds of the resources on it that
 * it selects.
 */
public class ResourcePath implements Serializable {

    private static final long serialVersionUID = 4473829941108531246L;

    private List<NodeAttribute> resourcePathAttributeList = new ArrayList<NodeAttribute>();
    private Set<NodeAttribute> targetResourceAttributeSet = new HashSet<NodeAttribute>();

    public List<NodeAttribute> getResourcePathAttributeList() {
        return resourcePathAttributeList;
    }

    public void setResourcePathAttributeList(List<NodeAttribute> resourcePathAttributeList) {
        this.resourcePathAttributeList = resourcePathAttributeList;
    }

    public Set<NodeAttribute> getTargetResourceAttributeSet() {
        return targetResourceAttributeSet;
    }

    public void setTargetResourceAttributeSet(Set<NodeAttribute> targetResourceAttributeSet) {
        this.targetResourceAttributeSet = targetResourceAttributeSet;
    }
}
