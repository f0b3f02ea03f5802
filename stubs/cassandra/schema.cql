-- The tables of the earlier release that PersistenceTool reads (keyspace analytics_kv, README): namespace_to_classtype
-- names, for namespace metric_key_mapping, the table of metric keys, with the id in column key and the metric key in
-- column strvalue. Applied to the running Cassandra by CreateSchema.java.
CREATE KEYSPACE IF NOT EXISTS analytics_kv WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS analytics_kv.namespace_to_classtype (namespace text PRIMARY KEY, tablename text);
CREATE TABLE IF NOT EXISTS analytics_kv.metric_key_mapping (key text PRIMARY KEY, strvalue text);
INSERT INTO analytics_kv.namespace_to_classtype (namespace, tablename) VALUES ('metric_key_mapping', 'metric_key_mapping');
