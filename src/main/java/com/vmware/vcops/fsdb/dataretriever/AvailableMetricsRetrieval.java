/*
 * Looks up which metric IDs a resource has stored data for within a time range, by querying the
 * FSDB accessor reached through the static FsdbMain.fsdb field. An instance captures the query
 * arguments so a FsdbDataRetriever can run it later through retrieve(), while the static method
 * does the actual lookup and can be called directly. Lookup failures are logged and rethrown.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.FSDB.FSDBException;
import com.vmware.vcops.fsdb.FsdbMain;

import org.apache.log4j.Logger;

public class AvailableMetricsRetrieval implements
		FsdbDataRetriever.Retrieval<long[]> {
	private static final Logger logger = Logger
			.getLogger(AvailableMetricsRetrieval.class.getName());

	final int resourceId;
	final long startTime;
	final long endTime;
	final boolean idWithMask;

	AvailableMetricsRetrieval(int resourceId, long startTime, long endTime,
			boolean idWithMask) {
		this.resourceId = resourceId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.idWithMask = idWithMask;
	}

	@Override
	public long[] retrieve() throws FSDBException {
		// Passes the captured resource id and time bounds to the static lookup.
		return getAvailableMetrics(resourceId, startTime, endTime);
	}

	public static long[] getAvailableMetrics(int resourceID, long startTime,
			long endTime) throws FSDBException {
		try {
			// FsdbMain.fsdb must already be set before this runs; only the metric ID array is
			// taken from the accessor's result.
			return FsdbMain.fsdb.getFsdbAccessor()
					.getAvailableMetricsForTimeRange(resourceID, startTime,
							endTime).getMetricID();
		} catch (FSDBException e) {
			logger.error("Failed to get available metrics for resource by id: "
					+ resourceID);
			// The exception is logged at info level, separately from the error message, and then
			// rethrown unchanged so the caller still sees the failure.
			logger.info(e);
			throw e;
		}
	}
}
