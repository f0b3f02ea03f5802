package com.vmware.vcops.kvstore.cassandra;

public class CassandraDAO {
}
