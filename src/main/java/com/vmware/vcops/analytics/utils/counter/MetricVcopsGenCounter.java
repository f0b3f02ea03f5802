package com.vmware.vcops.analytics.utils.counter;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.util.count.collector.DataCounter;

/**
 * Metric counter that sums the health attributes count of the provided resources.
 */
public class MetricVcopsGenCounter extends DataCounter<ResourceCache> {

    private int count;

    /**
     * Init attributes.
     */
    public MetricVcopsGenCounter() {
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
        // Every resource is accepted. Both flags are passed as true on every call, and the
        // returned count is added as is.
        count += data.getHealthAttributesCount(true, true);
    }

    public int getCount() {
        return this.count;
    }

}
