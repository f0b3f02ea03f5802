package com.vmware.statsplatform.persistence.resource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity of a resource in persistence: its name, resource kind and adapter kind.
 */
public class ResourceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String resourceName;
    private final String resourceKind;
    private final String adapterKind;

    public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
        this.adapterKind = adapterKind;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceKey)) {
            return false;
        }
        ResourceKey other = (ResourceKey) o;
        return Objects.equals(resourceName, other.resourceName) && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(adapterKind, other.adapterKind);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceName, resourceKind, adapterKind);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + resourceName + ", " + resourceKind + ", " + adapterKind + "]";
    }
}
