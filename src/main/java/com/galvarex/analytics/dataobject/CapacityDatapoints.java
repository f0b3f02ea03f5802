/*
 * Stores the most recent capacity data points of one metric in a fixed-size ring buffer. Its size
 * comes from the analytics configuration, read once when the class loads. Writes accept only
 * strictly newer timestamps, and all reads walk the ring from the next write slot, the oldest
 * entry, so results come out oldest-first. Every method is synchronized on the instance.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.model.common.param.ResourceDataPointsParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CapacityDatapoints implements Serializable {

	private static final long		serialVersionUID	= -7918334340039987989L;

	private static final int		ELEMENTS_COUNT		= AnalyticsMain.analytics.getAnalyticsConfiguration().getDataPointsToCachePerMetric();

	private final double[]			value;

	private final long[]			timestamp;

	/**
	 * Index of the next slot to write, kept in a byte and read back unsigned through & 0xFF.
	 */
	private byte					counter				= 0;

	private long					lastTimeStamp;

	public CapacityDatapoints() {
		this.timestamp = new long[ELEMENTS_COUNT];
		this.value = new double[ELEMENTS_COUNT];
	}

	public synchronized void addDatapoint(long timestamp, double value) {
		if (lastTimeStamp >= timestamp) {
			return;
		}
		// The modulo wraps a full ring; with 4 slots, counter 4 gives slot 0.
		int cc = (counter & 0xFF) % ELEMENTS_COUNT;

		this.timestamp[cc] = timestamp;
		this.value[cc] = value;

		lastTimeStamp = timestamp;
		counter = (byte) (cc + 1);
	}

	public synchronized boolean cacheUpdatedAfter(long timeInLong) {
		int elementsIterated = 0;
		int i = counter & 0xFF;

		while (elementsIterated < ELEMENTS_COUNT) {
			i = i % ELEMENTS_COUNT;
			long ts = timestamp[i];
			if (ts > timeInLong) {
				return true;
			}
			elementsIterated++;
			i++;
		}

		return false;
	}

	public synchronized DataPointList getDataPoints(ResourceDataPointsParam param) {
		DataPointList result = null;

		int elementsIterated = 0;
		int i = counter & 0xFF;
		List<Long> timestamps = null;
		List<Double> values = null;
		long startTime = param.getStartTime();
		long endTime = param.getEndTime();

		while (elementsIterated < ELEMENTS_COUNT) {
			i = i % ELEMENTS_COUNT;
			long ts = timestamp[i];
			// Slots never written still hold timestamp 0 and are skipped. The window includes its
			// start and excludes its end.
			if (ts > 0 && ts >= startTime && ts < endTime) {
				if (timestamps == null) {
					timestamps = new ArrayList<Long>();
					values = new ArrayList<Double>();
				}
				timestamps.add(ts);
				values.add(value[i]);
			}
			elementsIterated++;
			i++;
		}

		if (timestamps != null) {
			long deltaTime = endTime - startTime;
			// Needs one point per 5 minutes, with the minutes truncated by long division first. A
			// 3,600,000 ms window needs 60 / 5.0 = 12 points; otherwise the result is null.
			double numberOfRequiredDataPoints = deltaTime / 60000 / 5.0;
			if (timestamps.size() >= numberOfRequiredDataPoints) {
				result = new DataPointList(timestamps, values);
			}
		}

		return result;
	}
}
