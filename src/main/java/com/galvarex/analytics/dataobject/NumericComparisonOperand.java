/*
 * Comparison operand that reads a resource's current numeric value from its local resource cache:
 * the fresh value of the attribute cache when the operand is a metric, otherwise the last value of
 * the property cache.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

public class NumericComparisonOperand extends ComparisonOperand
{

	public NumericComparisonOperand(MetricKey metricKey, boolean isMetric)
	{
		super(metricKey, isMetric);
	}

	@Override
	String getStringValue(int resourceId)
	{
		// for numeric operands, string values are not applicable
		return null;
	}

	@Override
	Double getValue(int resourceId)
	{
		// An outdated operand yields null, as does a missing resource, attribute or property
		// cache, so callers must treat null as no value.
		if (isOutdated)
		{
			return null;
		}
		
		ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(Integer.valueOf(resourceId));
		
		if (resCache == null)
		{
			logger.error("Local resource cache is null. resourceId:" + resourceId);
			return null;
		}
		
		if (isMetric)
		{
			AttributeCache attrCache = resCache.getAttributeCache(metricKey);
			
			if (attrCache == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Did not find attribute cache for metricKey :" + metricKey + " metricId: " + metricId + " in resourceId:" + resourceId);
				}
				return null;
			}
			// For a property, the value instead comes from getLastValue below.
			return attrCache.getFreshValue(null);
		}

		PropertyCache propCache = resCache.getPropertyCache(metricKey);	
		if (propCache == null)
		{
			logger.debug("Did not find property cache for metricKey :" + metricKey + " in resourceId:" + resourceId);
			return null;
		}

		return propCache.getLastValue();
	}

}
