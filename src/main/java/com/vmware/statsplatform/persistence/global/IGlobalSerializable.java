package com.vmware.statsplatform.persistence.global;

/**
 * An object kept in global persistence, under its unique key within its namespace.
 */
public interface IGlobalSerializable {

    String getUniqueKey();

    /** The version the store gives the object as it is put; an object without one ignores it. */
    default void setVersion(long version) {
    }
}
