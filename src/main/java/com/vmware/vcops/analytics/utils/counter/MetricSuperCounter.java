package com.vmware.vcops.analytics.utils.counter;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.util.count.collector.DataCounter;

/**
 * Metric counter that sums the super metrics count of the provided resources.
 */
public class MetricSuperCounter extends DataCounter<ResourceCache> {

    int count;

    /**
     * Init attributes.
     */
    public MetricSuperCounter() {
        super();
        this.count = 0;
    }

    @Override
    protected boolean accept(ResourceCache data) {
        assert data != null;
        // no filter consider all resources for counting
        return true;
    }

    @Override
    protected void processAcceptedData(ResourceCache data) {
        // Every resource is accepted, so each processed resource adds its super metric count once.
        this.count += data.getSuperMetricsCount();
    }

    public int getCount() {
        return this.count;
    }

}
