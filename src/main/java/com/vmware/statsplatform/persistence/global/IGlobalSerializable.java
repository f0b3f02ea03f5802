package com.vmware.statsplatform.persistence.global;

/**
 * An object kept in global persistence, under its unique key within its namespace.
 */
public interface IGlobalSerializable {

    String getUniqueKey();
}
