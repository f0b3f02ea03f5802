/*
 * Holds a resource's name, resource kind, adapter kind and a growable, ordered list of
 * identifiers. Equality keeps only the identifiers flagged as part of uniqueness and compares them
 * with ResourceIdentifierConfig.equals. hashCode uses only the three strings, so adding
 * identifiers later never moves a key to another hash.
 */
package com.galvarex.alive.common.adapter3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;

/**
 * Identity of a resource as an adapter names it: its name, resource kind, adapter kind and identifiers.
 * Two keys are equal when these and the identifiers that take part in uniqueness are.
 */
public class ResourceKey implements Serializable {

    private static final long serialVersionUID = 3981533209658806411L;
    private final String resourceName;
    private final String resourceKind;
    private final String adapterKind;
    /**
     * This is the live list that getIdentifiers hands out, so adding to it there or through
     * addIdentifier changes what equals compares.
     */
    private final List<ResourceIdentifierConfig> identifiers = new ArrayList<ResourceIdentifierConfig>();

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

    public List<ResourceIdentifierConfig> getIdentifiers() {
        return identifiers;
    }

    public void addIdentifier(ResourceIdentifierConfig identifier) {
        identifiers.add(identifier);
    }

    /**
     * Copies the flagged identifiers in their stored order. List.equals is order sensitive, so
     * unique identifiers x then y do not equal y then x.
     */
    private List<ResourceIdentifierConfig> uniqueIdentifiers() {
        List<ResourceIdentifierConfig> result = new ArrayList<ResourceIdentifierConfig>();
        for (ResourceIdentifierConfig identifier : identifiers) {
            if (identifier.isPartOfUniqueness()) {
                result.add(identifier);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceKey)) {
            return false;
        }
        ResourceKey other = (ResourceKey) obj;
        // Example: (r1, K, A) with unique id=5 and non-unique label=a equals (r1, K, A) with id=5
        // and label=b, since label is dropped before the lists are compared.
        return Objects.equals(resourceName, other.resourceName) && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(adapterKind, other.adapterKind)
                && uniqueIdentifiers().equals(other.uniqueIdentifiers());
    }

    @Override
    public int hashCode() {
        // Leaves identifiers out; this keeps hashes consistent with equals, because equal keys
        // always share the three strings.
        return Objects.hash(resourceName, resourceKind, adapterKind);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + resourceName + ", " + resourceKind + ", " + adapterKind + ", " + identifiers + "]";
    }
}
