/*
 * Carries one data point series, or an error message and tracer; on merge the first non-null
 * series is kept and later ones are dropped, so members that found nothing do not hide one that
 * did.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * A single series of data points; null when there is none.
 */
public class DataPointListResult extends PlatformResult {

    private static final long serialVersionUID = 6034726019837446162L;

    private DataPointList dataPointList;

    public DataPointListResult(DataPointList dataPointList) {
        this.dataPointList = dataPointList;
    }

    public DataPointListResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public DataPointList getDataPointList() {
        return dataPointList;
    }

    @Override
    public void merge(PlatformResult other) {
        // Example: merging A(null) with B(list1) and then C(list2) leaves list1; C's series is
        // ignored because the field is no longer null.
        if (other instanceof DataPointListResult && dataPointList == null) {
            dataPointList = ((DataPointListResult) other).dataPointList;
        }
        super.merge(other);
    }
}
