/*
 * Holds one identifier's key, value and uniqueness flag, all fixed at construction.
 * ResourceKey.equals keeps only the identifiers whose flag is set and compares them with equals
 * here.
 */
package com.galvarex.alive.common.adapter3.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * One identifier of a resource: its key and value, and whether it takes part in the resource's identity.
 */
public class ResourceIdentifierConfig implements Serializable {

    private static final long serialVersionUID = -1548703629715286419L;
    private final String key;
    private final String value;
    private final boolean partOfUniqueness;

    public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
        this.key = key;
        this.value = value;
        this.partOfUniqueness = partOfUniqueness;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isPartOfUniqueness() {
        return partOfUniqueness;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResourceIdentifierConfig)) {
            return false;
        }
        ResourceIdentifierConfig other = (ResourceIdentifierConfig) obj;
        // The flag counts too, so id=5 flagged and id=5 unflagged are unequal. Objects.equals lets
        // key or value be null.
        return Objects.equals(key, other.key) && Objects.equals(value, other.value)
                && partOfUniqueness == other.partOfUniqueness;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, partOfUniqueness);
    }

    @Override
    public String toString() {
        // Shows only key and value, so ResourceKey.toString cannot tell flagged identifiers from
        // unflagged ones.
        return key + "=" + value;
    }
}
