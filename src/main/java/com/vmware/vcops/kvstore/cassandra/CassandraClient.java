package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.ResultSet;

/**
 * Runs CQL against the key-value store.
 */
public class CassandraClient extends CassandraDAO {

    /** Runs the CQL query with the values of its bind markers. */
    public ResultSet executeRead(String cql, Object[] values) {
        return getSession().execute(cql, values);
    }
}
