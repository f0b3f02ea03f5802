package com.vmware.statsplatform.persistence.global;

/**
 * Hears the changes of one namespace whose keys match its filter; it is told the namespace
 * changed, not which key.
 */
public interface KvStoreNamespaceListener extends IGlobalPersistenceLisenter {

    String getNamesapce();
}
