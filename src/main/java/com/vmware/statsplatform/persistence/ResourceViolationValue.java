/*
 * Pairs a resource id with its violation index, and orders, equates and hashes on both of them
 * together.
 */
package com.vmware.statsplatform.persistence;

import java.io.Serializable;

/**
 * The violation index of a resource; sorts by value, then by resource id.
 */
public class ResourceViolationValue implements Serializable, Comparable<ResourceViolationValue> {

    private static final long serialVersionUID = 1L;

    private final Integer resourceId;
    private final double value;

    public ResourceViolationValue(Integer resourceId, double value) {
        this.resourceId = resourceId;
        this.value = value;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int compareTo(ResourceViolationValue other) {
        int byValue = Double.compare(value, other.value);
        // Example: values (7, 0.5) and (3, 0.5) tie on value, so the resource ids decide and (3,
        // 0.5) sorts first; a null resourceId throws NullPointerException here and in hashCode.
        return byValue != 0 ? byValue : resourceId.compareTo(other.resourceId);
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through compareTo, so it agrees with the ordering; Double.hashCode and
        // Double.compare treat the same values as equal, which keeps hashCode consistent.
        return o instanceof ResourceViolationValue && compareTo((ResourceViolationValue) o) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * resourceId.hashCode() + Double.hashCode(value);
    }
}
