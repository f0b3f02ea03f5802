/*
 * Comparison operand that reads a resource's current string value from the local resource cache.
 * For a metric, the cached numeric value is turned back into a string through AnalyticsEngine; for
 * a property, the property cache's last string is used. The numeric getValue always returns null.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

public class StringComparisonOperand extends ComparisonOperand {
    public StringComparisonOperand(MetricKey metricKey, boolean isMetric) {
        super(metricKey, isMetric);
    }

    @Override
    String getStringValue(int resourceId) {
        // An outdated operand yields null before any cache lookup is made.
        if (isOutdated) {
            return null;
        }
        ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(Integer.valueOf(resourceId));
        if (resCache == null) {
            logger.error("Local resource cache is null. resourceId:" + resourceId);
            return null;
        }

        // For a metric, the cache holds a number, which AnalyticsEngine.getStringValue turns back
        // into the string it stands for.
        if (isMetric) {
            AttributeCache attrCache = resCache.getAttributeCache(metricKey);
            if (attrCache == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Did not find attribute cache for string metricKey :" + metricKey + " metricId: "
                            + metricId + " in resourceId:" + resourceId);
                }
                return null;
            }
            Double dVal = attrCache.getFreshValue(null);
            // A null fresh value means there is no usable current value, so the operand gives null
            // rather than a string.
            if (dVal == null) {
                return null;
            } else {
                return AnalyticsEngine.getStringValue(dVal);
            }
        } else {
            PropertyCache propCache = resCache.getPropertyCache(metricKey);
            if (propCache == null) {
                logger.debug("Did not find property cache for string metricKey :" + metricKey + " in resourceId:"
                        + resourceId);
                return null;
            } else {
                // For a property, the last string value is returned as stored, or read from
                // history when historic view mode is on.
                return propCache.getLastStrValue();
            }
        }
    }

    @Override
    Double getValue(int resourceId) {
        return null; // do nothing. Applying number onto String field will not make sense.
    }
}
