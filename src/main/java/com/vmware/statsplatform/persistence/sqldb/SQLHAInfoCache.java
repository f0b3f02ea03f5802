/*
 * Holds the current master slice; it is null until the first set, and each set replaces the
 * previous one.
 */
package com.vmware.statsplatform.persistence.sqldb;

/**
 * Topology of the persistence slices: the master slice.
 */
public class SQLHAInfoCache {

    /**
     * Volatile, so a set on one thread is seen by reads on other threads without locking.
     */
    private volatile SQLDBSliceInfo masterSQLDBSliceInfo;

    public SQLDBSliceInfo getMasterSQLDBSliceInfo() {
        return masterSQLDBSliceInfo;
    }

    public void setMasterSQLDBSliceInfo(SQLDBSliceInfo masterSQLDBSliceInfo) {
        this.masterSQLDBSliceInfo = masterSQLDBSliceInfo;
    }
}
