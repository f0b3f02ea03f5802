/*
 * Process-wide lazy singleton that caches key attribute lists per resource kind and fetches misses
 * from DescribeDataUtil; every access is synchronized on the instance.
 */
package com.galvarex.analytics.vm;

import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class KeyAttributeMetricsCache
{

    private static Logger logger = Logger.getLogger(KeyAttributeMetricsCache.class);

    private static KeyAttributeMetricsCache instance;

    private Map<ResourceKindKey, List<AttributeKey>> summaryMetricsByResKind = new HashMap<ResourceKindKey, List<AttributeKey>>();

    private KeyAttributeMetricsCache()
    {
    }

    public synchronized static KeyAttributeMetricsCache getInstance()
    {
        if(instance == null) {
            instance = new KeyAttributeMetricsCache();
        }
        return instance;
    }

    public synchronized List<AttributeKey> getKeyAttrubutes(ResourceKindKey resourceKindKey)
    {
        if(resourceKindKey == null)
            return null;
        // A null or empty cached list counts as a miss, so a kind with no key attributes is
        // fetched again on every call.
        List<AttributeKey> attrubutes = summaryMetricsByResKind.get(resourceKindKey);
        if(attrubutes == null || attrubutes.isEmpty()) {
            if(logger.isDebugEnabled())
                logger.debug("Requesting key attributes for " + resourceKindKey);
            attrubutes = DescribeDataUtil.getKeyAttributes(resourceKindKey);
            summaryMetricsByResKind.put(resourceKindKey, attrubutes);
        }
        else {
            if(logger.isDebugEnabled())
                logger.debug("Found key attributes in cache for " + resourceKindKey);
        }
        if(attrubutes == null) {
            attrubutes = new LinkedList<AttributeKey>();
        }
        // Returns a fresh copy that callers may change without touching the cache; a null fetch
        // yields an empty list.
        return new LinkedList<AttributeKey>(attrubutes);
    }

    public synchronized void clear()
    {
        // Swaps in a new map, so later lookups refetch.
        summaryMetricsByResKind = new HashMap<ResourceKindKey, List<AttributeKey>>();
    }
}
