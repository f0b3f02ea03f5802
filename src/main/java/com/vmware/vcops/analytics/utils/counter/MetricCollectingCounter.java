package com.vmware.vcops.analytics.utils.counter;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.util.count.collector.DataCounter;
import com.vmware.vcops.platform.common.MetricKeyReferences;

/**
 * Metric counter that sums the fresh value of the {@link CommonConstants.SystemAttributeEnum#ALL_METRICS} system
 * attribute over the provided resources.
 */
public class MetricCollectingCounter extends DataCounter<ResourceCache> {

    /** key of the system attribute holding the count of all metrics of a resource */
    private static final MetricKey SYS_ALL_METRICS_KEY;

    static {
        // Built once when the class loads, from the system attribute group plus the ALL_METRICS
        // key.
        SYS_ALL_METRICS_KEY = MetricKeyReferences.getMetricKey("System Attributes|"
                + CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
    }

    private int count = 0;

    @Override
    protected boolean accept(ResourceCache data) {
        assert data != null;
        // no filter consider all resources for counting
        return true;
    }

    @Override
    protected void processAcceptedData(ResourceCache data) {
        AttributeCache attributeCache = data.getAttributeCache(SYS_ALL_METRICS_KEY);
        if (attributeCache != null) {
            Double metricValue = attributeCache.getFreshValue(null);
            if (metricValue != null) {
                // The int cast applies on every add, so each step drops its fraction. Count 3 plus
                // 2.7 gives 5. Resources with no such attribute or no fresh value add nothing.
                count = (int) (count + metricValue);
            }
        }
    }

    public int getCount() {
        return count;
    }

}
