/*
 * Holds a group's id and display name as an immutable, serializable value keyed by its id.
 */
package com.vmware.vcops.platform.api.model.policy.affectedResource;

import java.io.Serializable;
import java.util.UUID;

/** A group a resource belongs to. */
public class GroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;

    public GroupInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests on the id alone, so two groups with the same id and different names are
        // equal and a set keeps only one of them.
        return obj instanceof GroupInfo && id.equals(((GroupInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
