/*
 * Copies every integer-to-metric-key mapping read from the Cassandra-backed metric key service
 * into a metric key service backed by the KV store. It runs as the MoveMetricKeyToKV subcommand of
 * PersistenceTool.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameters;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.statsplatform.persistence.impl.MetricKeyDataServiceCassandraImpl;
import com.vmware.statsplatform.persistence.impl.MetricKeyDataServiceKVImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "move metric key to kv, DONT run this command unless you know what you are doing!")
public class MoveMetricKeyToKV implements IToolCommand {
	Logger logger = LoggerFactory.getLogger(MoveMetricKeyToKV.class);

	@Override
	public String getName() {
		return "MoveMetricKeyToKV";
	}

	@Override
	public void run() {
		// Both beans come from SpringService, so Spring must already be initialised, which
		// PersistenceTool does just before calling run.
		MetricKeyDataServiceCassandraImpl impl = (MetricKeyDataServiceCassandraImpl) SpringService
				.getInstance().getBean("metricKeyDataServiceRaw",
						MetricKeyDataServiceCassandraImpl.class);
		KvStore kvImpl = (KvStore) SpringService.getInstance().getBean(
				"kvstore", KvStore.class);
		// The KV-backed service is built by hand here and wired to the kvstore bean rather than
		// fetched from Spring.
		MetricKeyDataServiceKVImpl oldImpl = new MetricKeyDataServiceKVImpl();
		oldImpl.setKvImpl(kvImpl);
		// The full mapping list is loaded into memory before anything is written.
		List<IntegerToMetricKeyMapping> allMetrics = impl
				.getAllMetricsFromDBForMigration();
		logger.info("total metrics in cassandra is:" + allMetrics.size());
		oldImpl.storeAllMetricsInDBForMigration(allMetrics);
		logger.info("put all metrics back to KV");
	}
}
