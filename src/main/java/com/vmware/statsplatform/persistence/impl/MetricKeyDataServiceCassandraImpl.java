package com.vmware.statsplatform.persistence.impl;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the metric key dictionary that an earlier release kept in Cassandra: the table named for
 * namespace metric_key_mapping in namespace_to_classtype, with the id in column key and the
 * metric key in column strvalue.
 */
public class MetricKeyDataServiceCassandraImpl {

    private CassandraClient cassandraClient;

    public void setCassandraClient(CassandraClient cassandraClient) {
        this.cassandraClient = cassandraClient;
    }

    public List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration() {
        List<IntegerToMetricKeyMapping> result = new ArrayList<IntegerToMetricKeyMapping>();
        ResultSet tables = cassandraClient.executeRead("SELECT tablename FROM namespace_to_classtype WHERE namespace = ? ;",
                new Object[] { "metric_key_mapping" });
        Row table = tables == null ? null : tables.one();
        if (table == null) {
            return result;
        }
        // A bind marker cannot stand for a table name.
        ResultSet rows = cassandraClient.executeRead("SELECT key, strvalue FROM " + table.getString("tablename") + " ;",
                new Object[] {});
        for (Row row : rows) {
            result.add(new IntegerToMetricKeyMapping(row.getString("key"), row.getString("strvalue")));
        }
        return result;
    }
}
