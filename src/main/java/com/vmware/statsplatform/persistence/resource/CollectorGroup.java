/*
 * Names a group of collectors and holds its members as a set of CollectorIdGroupAdapters entries.
 */
package com.vmware.statsplatform.persistence.resource;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A named group of collectors.
 */
public class CollectorGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<CollectorIdGroupAdapters> collIdGroupAis;

    public CollectorGroup(String name, Set<CollectorIdGroupAdapters> collIdGroupAis) {
        this.name = name;
        // Copies the members into its own HashSet, so later changes to the caller's set do not
        // reach the group; a null set throws NullPointerException.
        this.collIdGroupAis = new HashSet<CollectorIdGroupAdapters>(collIdGroupAis);
    }

    public String getName() {
        return name;
    }

    public Set<CollectorIdGroupAdapters> getCollIdGroupAis() {
        return collIdGroupAis;
    }
}
