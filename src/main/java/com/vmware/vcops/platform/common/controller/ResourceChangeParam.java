/*
 * Wraps one resource UUID as a serializable value whose equality, hash code and text all come from
 * that UUID alone. Equal changes therefore count once in hash-based sets.
 */
package com.vmware.vcops.platform.common.controller;

import java.io.Serializable;
import java.util.UUID;

/**
 * A change of a resource that is passed on to the controller listeners.
 */
public class ResourceChangeParam implements Serializable {

    private static final long serialVersionUID = -2916043407413180062L;

    public final UUID resourceUuid;

    public ResourceChangeParam(UUID resourceUuid) {
        this.resourceUuid = resourceUuid;
    }

    @Override
    public boolean equals(Object obj) {
        // Precondition: resourceUuid must not be null, because equals and hashCode dereference it
        // without a check.
        return obj instanceof ResourceChangeParam && resourceUuid.equals(((ResourceChangeParam) obj).resourceUuid);
    }

    @Override
    public int hashCode() {
        return resourceUuid.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceChangeParam[" + resourceUuid + "]";
    }
}
