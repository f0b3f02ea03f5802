/*
 * Collects observations as three parallel lists of attribute id, timestamp and value, which
 * addMetric keeps equal in length, and converts them into an Observations of abnormality-degree
 * metric ids for one resource.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of observations that is used internally to
 * pass observations and abnormality points between methods.
 *
 */
public class ObservationList implements Serializable
{
	private final List<Integer> attributeIds = new ArrayList<Integer>();
	private final List<Long> timestamps = new ArrayList<Long>();
	private final List<Double> values = new ArrayList<Double>();

	public ObservationList()
	{
	}

	/**
	 * Index i of each list describes the same observation.
	 */
	public void addMetric(int attributeId, long timestamp, double value)
	{
		attributeIds.add(attributeId);
		timestamps.add(timestamp);
		values.add(value);
	}

	/**
	 * The getters return the live lists, so a caller that changes one must keep all three lengths
	 * equal.
	 */
	public List<Integer> getAttributeIds()
	{
		return attributeIds;
	}

	public List<Long> getTimestamps()
	{
		return timestamps;
	}

	public List<Double> getValues()
	{
		return values;
	}

	public boolean isEmpty()
	{
		return (attributeIds.isEmpty());
	}

	public Observations toAbnormalityDegreeObservations(int resourceId)
	{
		// An empty list gives an Observations with zero-length arrays.
		int size = attributeIds.size();
		long[] m = new long[size];
		long[] t = new long[size];
		double[] v = new double[size];

		for ( int i = 0; i < attributeIds.size(); i++)
		{
			// Each id combines resourceId and the attribute id through convertToMetricId and ORs
			// in the abnormality-degree mask bits.
			m[i] = CommonUtils.convertToMetricId(resourceId,  attributeIds.get(i).intValue()) | PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.mask;
			t[i] = timestamps.get(i).longValue();
			v[i] = values.get(i).doubleValue();
		}

		return new Observations(m, t, v);
	}
}
