-- Sample metric keys of the earlier release for PersistenceTool (README): one row a key, its id in column key and the
-- metric key in column strvalue (nodes joined by |, an instance after :). Add or change rows as needed and apply the
-- file after schema.cql with CreateSchema.java; MoveMetricKeyToKV then moves the keys into the node.
INSERT INTO analytics_kv.metric_key_mapping (key, strvalue) VALUES ('5001', 'cpu|usage');
INSERT INTO analytics_kv.metric_key_mapping (key, strvalue) VALUES ('5002', 'mem|usage');
INSERT INTO analytics_kv.metric_key_mapping (key, strvalue) VALUES ('5003', 'disk|legacy');
INSERT INTO analytics_kv.metric_key_mapping (key, strvalue) VALUES ('5004', 'disk:sda|read');
