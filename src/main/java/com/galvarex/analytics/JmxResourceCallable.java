/*
 * Gathers the analytics server's internal metric data and its capacity computation info into one
 * Serializable array, for a caller that runs it as a Callable. The capacity info is always the
 * last element, after all metric slices.
 */
package com.galvarex.analytics;

import com.vmware.vcops.analytics.AnalyticsServer;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfoResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class JmxResourceCallable implements Callable<Serializable> {

	private final AnalyticsServer analyticsServer;

	public JmxResourceCallable(AnalyticsServer analyticsServer) {
		this.analyticsServer = analyticsServer;
	}

	@Override
	public Serializable call() {
		List<SliceMetricData> data = analyticsServer.collectInternalMetricData().getData();
		// Capacity is one more than the number of slices, leaving room for the capacity info
		// appended after them.
		List<Serializable> result = new ArrayList<Serializable>(data.size() + 1);
		result.addAll(data);
		result.add(gatherClusterMetrics(analyticsServer));
		return result.toArray(new Serializable[result.size()]);
	}


	private Serializable gatherClusterMetrics(AnalyticsServer analyticsServer) {
		CapacityComputationInfoResult capInfoResult = analyticsServer.getCapacityComputationInfo();
		return capInfoResult.capacityComputationInfo;
	}
}
