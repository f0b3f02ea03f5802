/*
 * Holds at most one Cassandra cluster and session per instance, configured through setters that
 * must run before the first connect. init, tearDown and getSession synchronize on the instance.
 * getSession opens the connection on demand, so subclasses never see a null session, and after
 * tearDown a later call connects again.
 */
package com.vmware.vcops.kvstore.cassandra;

import org.apache.log4j.Logger;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * The connection to the Cassandra key-value store: the hosts (comma separated), port and keyspace
 * that the settings give, opened by init (or at first use) and closed by tearDown.
 */
public abstract class CassandraDAO {

    private static final Logger logger = Logger.getLogger(CassandraDAO.class);

    private String hosts;
    private int port;
    private String keyspace;
    private Cluster cluster;
    private Session session;

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public synchronized void init() {
        // An existing session is reused, so repeated init or getSession calls do not reconnect.
        if (session != null) {
            return;
        }
        if (hosts == null || hosts.trim().isEmpty()) {
            throw new IllegalStateException("No Cassandra host is set");
        }
        // Commas with surrounding spaces split the hosts: " a , b " gives contact points a and b.
        cluster = Cluster.builder().addContactPoints(hosts.trim().split("\\s*,\\s*")).withPort(port).build();
        try {
            session = keyspace == null || keyspace.isEmpty() ? cluster.connect() : cluster.connect(keyspace);
        } catch (RuntimeException e) {
            cluster.close();
            cluster = null;
            throw e;
        }
        logger.info("Connected to Cassandra at " + hosts + ":" + port + (keyspace != null ? ", keyspace " + keyspace : ""));
    }

    public synchronized void tearDown() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cluster != null) {
            cluster.close();
            cluster = null;
        }
    }

    protected synchronized Session getSession() {
        init();
        return session;
    }
}
