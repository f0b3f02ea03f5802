package com.vmware.vcops.kvstore.cassandra;

public class CassandraClient {
}
