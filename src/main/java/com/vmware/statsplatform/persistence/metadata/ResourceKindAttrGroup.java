/*
 * Holds a named group of resource kind attributes and its nested groups, forming a tree through
 * childGroups.
 */
package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * A group of attributes of a resource kind, with its sub-groups.
 */
public class ResourceKindAttrGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<ResourceKindAttribute> childAttributes;
    private final List<ResourceKindAttrGroup> childGroups;

    public ResourceKindAttrGroup(String key, List<ResourceKindAttribute> childAttributes,
            List<ResourceKindAttrGroup> childGroups) {
        this.key = key;
        this.childAttributes = childAttributes;
        // ResourceKind builds its computed groups with an empty, not null, childGroups list.
        this.childGroups = childGroups;
    }

    /**
     * ResourceKind matches its computed groups against described ones by this key, ignoring case.
     */
    public String getKey() {
        return key;
    }

    public List<ResourceKindAttribute> getChildAttributes() {
        return childAttributes;
    }

    public List<ResourceKindAttrGroup> getChildGroups() {
        return childGroups;
    }
}
