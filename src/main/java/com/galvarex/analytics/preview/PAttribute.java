package com.galvarex.analytics.preview;

import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMException;
import com.galvarex.alive.common.computedmetric.CMWhereClause;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.common.AttributeKey;

/**
 * PAttribute represents an attribute in the preview engine.
 * 
 * It works as a data cache instanced from PResource::getAttribute() which loads its data on demand 
 * when getValue() or getCombinedMetrics() is called.  
 * 
 * Attributes are instanced in its resource and kept in a HashMap (PResource::attributes).
 * 
 * We represent an attribute in a collection of timestamped Points and we keep track of the last offset of 
 * Points accessed, so that the next getCombinedMetrics() call continues from there.
 * 
 */
class PAttribute
{
	private int attrId; 
	private AttributeKey attrKey;
	
	/** The index of the data series for the next starting position */
	private int startPos;
	
	/** Parent resource */
	private PResource res;
	
	private DataPointList metricData; ///< Attribute's loaded data points
	
	/** Constructor of PAttribute
	 * @param res
	 * @param attrId
	 * @param attrKey
	 */
	PAttribute(PResource res, int attrId, AttributeKey attrKey)
	{			
		assert(null != res && 0 != attrId);
		this.attrId = attrId;
		this.attrKey = attrKey;
		this.startPos = 0;
		this.res = res;
		this.metricData = null;
	}

	public int getAttrId()
	{
		return this.attrId;
	}
	
	public AttributeKey getAttrKey()
	{
		return this.attrKey;
	}

	private void loadMetricData() throws CMException
	{
		assert(null == this.metricData);
		PreviewEngine prevEng = this.res.getPreiewEngine();
		// With no preloaded points, an empty list is used, so search returns -1 and loading is not
		// repeated.
		this.metricData = prevEng.getPreloadedDataPoints(this.res.getResId(), this.attrId);
		if (this.metricData == null) {
			this.metricData = new DataPointList(new long[0], new double[0]);
		}
	}

	/**
	 * Search node depending on the given timestamp.
	 * 
	 * @param ts
	 * @return index of the last point at or before the given timestamp, or -1 if there is none
	 */
	private int search(long ts)
	{
		assert(null != this.metricData);
		long[] times = metricData.getTimeStamps();
		if (0 == times.length)
			return -1;
		
		int m = 0;
		int l = 0;
		int r = times.length - 1;
		while (l <= r)
		{
			// Points are assumed to be in ascending timestamp order.
			m = (l + r) / 2;
			if (ts == times[m])
				return m;
			if (ts < times[m])
				r = m - 1;
			else
				l = m + 1;
		}
		
		// m is the last probe. Example: times {10,20,30} and ts 25 end with m = 2, and since 30 is
		// not below 25 the result is 1. With ts 5 the result is -1.
		return (times[m] < ts) ? m : m - 1;
	}

	/**
	 * Loads the data on first use and returns the last point at or before timestamp, or null if
	 * there is none.
	 */
	private CMCallback.Point getValue(long timestamp) throws CMException
	{
		// Attribute's data is not loaded yet. Need to load them.
		if (null == metricData) {
			loadMetricData();
		}

		int index = this.search(timestamp);
		if (index >= 0) {
			return new CMCallback.Point(this.metricData.getTimeStamps()[index], this.metricData.getValues()[index]);
		} else {
			return null;
		}
	}

	/**
	 * Return the value of the attribute at the given time, or null if no data for the given attribute at the given time.
	 * @param timestamp The values will be returned only for that time
	 * @param condition An optional expression to use in order to filter the returned result.
	 * @return a Point containing the result or null
	 * @throws CMException
	 */
	public CMCallback.Point getValue(long timestamp, CMWhereClause condition) throws CMException
	{
		CMCallback.Point point = this.getValue(timestamp); 
		if (null != point && !this.checkCondition(condition, point.value, point.time)) { point = null; } 
		return point;		
	}

	/**
	 * Add the timestamps and values of this attribute's data up to the given time to the given array.
	 * @param arr an initialized PointArray
	 * @param calcTime a processing time
	 * @param condition an optional condition to filter on.
	 * @return
	 * @throws CMException
	 */
	public CMCallback.PointArray getCombinedMetrics(CMCallback.PointArray arr, long calcTime, CMWhereClause condition) throws CMException
	{
		if (this.metricData == null) {
			loadMetricData();
		}
		// startPos is a cursor kept across calls, so each point is added at most once. Example:
		// calls at 20 and then 30 over {10,20,30} add 10 and 20 first, then only 30. A call at an
		// earlier time adds nothing.
		int endPos = this.search(calcTime);
		if (endPos >= this.startPos) {
			arr.ensureCapacity(arr.size() + (endPos - this.startPos + 1));
			double[] values = this.metricData.getValues();
			long[] times = this.metricData.getTimeStamps();
			for (int i = this.startPos; i <= endPos; i++) {
				if (this.checkCondition(condition, values[i], times[i]))
					arr.add(new CMCallback.Point(times[i], values[i]));
			}
			// Points rejected by the condition are also consumed and are not offered again.
			this.startPos = endPos + 1;
		}
		return arr;
	}
	
	/**
	 * Checks if a given inputValue should be kept or dropped from the result set, depending on the given condition at given calcTime.
	 * @param condition
	 * @param inputValue
	 * @param calcTime
	 * @return
	 * @throws CMException
	 */
	public boolean checkCondition(CMWhereClause condition, double inputValue, long calcTime) throws CMException
	{
		if (null == condition) {
			return true;
		} else if (null == condition.metric) {
			return condition.checkCondition(inputValue);
		} 
		else {
			// A condition on another metric is tested against that metric's value at the same
			// timestamp. An unknown metric or a missing value drops the point.
			PAttribute attr = this.res.getAttribute(condition.metric);
			if (attr == null) { return false; }
			CMCallback.Point pt = attr.getValue(calcTime);	
			if (null == pt) { return false;	}
			return condition.checkCondition(pt.value);
		}
	}
}
