/*
 * Immutable, serializable value holding a slice's member name and host name; both are set once by
 * the constructor and only read back.
 */
package com.vmware.statsplatform.persistence.sqldb;

import java.io.Serializable;

/**
 * A slice holding persistence data: its member name and host.
 */
public class SQLDBSliceInfo implements Serializable {

    /**
     * Fixed serial version, so serialized copies stay readable as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String gemfireName;
    private final String hostName;

    public SQLDBSliceInfo(String gemfireName, String hostName) {
        this.gemfireName = gemfireName;
        this.hostName = hostName;
    }

    public String getGemfireName() {
        return gemfireName;
    }

    public String getHostName() {
        return hostName;
    }
}
