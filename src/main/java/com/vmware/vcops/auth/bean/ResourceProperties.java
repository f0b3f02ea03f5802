/*
 * Immutable description of a resource whose identity rests on the UUID alone. The name and kinds
 * only feed toString, so two instances with the same UUID but different names are equal and land
 * on the same map key.
 */
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A resource as a hierarchy lookup names it: its UUID, name and kinds.
 */
public class ResourceProperties implements Serializable {

    private static final long serialVersionUID = -1016598811226104021L;

    private final UUID uuid;
    private final String name;
    private final String adapterKind;
    private final String resourceKind;

    public ResourceProperties(UUID uuid, String name, String adapterKind, String resourceKind) {
        this.uuid = uuid;
        this.name = name;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with null UUIDs are also equal.
        return o instanceof ResourceProperties && Objects.equals(uuid, ((ResourceProperties) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        // Prints adapter kind, resource kind and name separated by slashes, with the UUID in
        // parentheses.
        return adapterKind + "/" + resourceKind + "/" + name + " (" + uuid + ")";
    }
}
