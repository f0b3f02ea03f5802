package com.vmware.statsplatform.persistence.resource;

/**
 * How the value of a resource property reads.
 */
public enum ResourcePropertyType {
    NUMBER, STRING
}
