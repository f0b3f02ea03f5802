/*
 * A command-line tool command that writes out the metric keys collected for one adapter kind and
 * resource kind. It gets the metric IDs for that pair from the SQL resource DAO, then finds the
 * Cassandra table holding the metric key mapping through namespace_to_classtype. It reads each
 * ID's string value from that table, sorts the values and appends a header, a count and one key
 * per line to the output file. run calls init first because the two DAO fields stay null until
 * init fills them from the Spring service. Errors are printed and swallowed, not thrown.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.ResourceSqlDao;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.cassandra.CassandraDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@Parameters(commandDescription = "Queries the list of metrics by resource kind.(only metrics collected by current resources)")
public class QueryResourceKindMetrics implements IToolCommand {
	private static final String NAME = "QueryResourceKindMetrics";
	/**
	 * JCommander fills these three required options from the command line and rejects the command
	 * if any is absent.
	 */
	@Parameter(names = "--adapter", description = "adapter kind", required = true)
	private String adapterKind;
	@Parameter(names = "--resourceKind", description = "resource kind", required = true)
	private String resourceKind;
	@Parameter(names = "--outputFile", description = "output file name", required = true)
	private File file;

	private static final String CQL_READ_BASE = "SELECT * FROM ";
	private static final String NAMESPACE_TO_CLASSTYPE = "namespace_to_classtype";
	private static final String METRIC_KEY_MAPPING = "metric_key_mapping";
	private static final String NAMESAPCE = "namespace";
	private static final String TABLENAME = "tablename";
	private static final String KEY = "key";
	private static final String STRVALUE = "strvalue";

	/**
	 * Package-private and null until init looks them up; both queries in run depend on them.
	 */
	ResourceSqlDao resourceDao = null;
	CassandraClient cassandraClient = null;

	public String getName() {
		return NAME;
	}

	private void init() {
		// init spring service
		try {
			// Both beans come from the shared Spring service singleton; the second is requested by
			// the CassandraDAO type and then cast to CassandraClient.
			resourceDao = (ResourceSqlDao) SpringService.getInstance().getBean("resourceSqlDao", ResourceSqlDao.class);
			cassandraClient = (CassandraClient) SpringService.getInstance().getBean("kvstoreDAO", CassandraDAO.class);
			if (resourceDao == null || cassandraClient == null) {
				throw new RuntimeException("Failed during initialization");
			}
		} catch (Exception ex) {
			// Any lookup failure, including the null check above, is rethrown unchecked, so run's
			// catch prints it again and returns before any query or file write.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public void run() {
		BufferedWriter bw = null;
		try {
			init();

			// get metrics id set by adapter_kind and resource_kind
			Set<Integer> metricIds = resourceDao.getMetricIds(adapterKind, resourceKind);

			// find metric keys table name
			// SELECT * FROM namespace_to_classtype WHERE namespace =
			// 'metric_key_mapping';
			String tableNameCQL = CQL_READ_BASE + NAMESPACE_TO_CLASSTYPE + " WHERE " + NAMESAPCE + " = ? ;";
			// Here the namespace value is bound as a parameter, unlike the second query, which is
			// built by string concatenation.
			ResultSet result = cassandraClient.executeRead(tableNameCQL, new Object[] { METRIC_KEY_MAPPING });
			if (result == null) {
				System.out.println("no result for query: " + tableNameCQL);
				return;
			}

			// Only the first returned row is read; its tablename column names the mapping table
			// used below.
			Row one = result.one();
			String tableName = one.getString(TABLENAME);
			System.out.println(tableName);

			// SELECT * FROM metric_key_mapping WHERE key in ('','','') ;
			StringBuilder sb = new StringBuilder();
			// Each ID is quoted and followed by a comma, then the last comma is removed, so IDs
			// {3, 17} give '3','17'; an empty or null set leaves the IN list empty.
			if (metricIds != null && !metricIds.isEmpty()) {
				for (Integer metricId : metricIds) {
					sb.append('\'');
					sb.append(metricId);
					sb.append("',");
				}
				sb.deleteCharAt(sb.length() - 1);
			}

			String metricsCQL = CQL_READ_BASE + tableName + " WHERE " + KEY + " in ( " + sb.toString() + " ) ;";
			result = cassandraClient.executeRead(metricsCQL, new Object[] {});
			if (result == null) {
				System.out.println("no result for query: " + metricsCQL);
				return;
			}
			List<String> metrics = new ArrayList<String>(metricIds.size());
			for (Row row : result) {
				metrics.add(row.getString(STRVALUE));
			}

			// Natural string order, so the output is alphabetical whatever order Cassandra returns
			// rows in.
			Collections.sort(metrics);

			// Opened in append mode, so repeated runs add new sections to the same file instead of
			// replacing it.
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.write("metric keys used by adapter:" + adapterKind + ", resource kind:" + resourceKind);
			bw.newLine();
			bw.write("total count:" + metrics.size());
			bw.newLine();

			for (String metric : metrics) {
				bw.write(metric);
				bw.newLine();
			}
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Exceptions here are ignored, so any error printed by the catch above is the only one
			// reported.
			try {
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}
}
