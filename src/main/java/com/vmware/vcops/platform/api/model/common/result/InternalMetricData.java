/*
 * Collects slice metric data, one item per call to addSliceMetricData; merge appends the other
 * result's items, so the list ends up with every member's slices in merge order.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;

import java.util.ArrayList;
import java.util.List;

/**
 * The internal metric slices that the members collected about themselves.
 */
public class InternalMetricData extends PlatformResult {

    private static final long serialVersionUID = 2744651923034107380L;

    /**
     * No constructor takes data or an error, so the list always starts empty.
     */
    private final List<SliceMetricData> data = new ArrayList<SliceMetricData>();

    public List<SliceMetricData> getData() {
        return data;
    }

    public void addSliceMetricData(SliceMetricData sliceMetricData) {
        data.add(sliceMetricData);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof InternalMetricData) {
            data.addAll(((InternalMetricData) other).data);
        }
        super.merge(other);
    }
}
