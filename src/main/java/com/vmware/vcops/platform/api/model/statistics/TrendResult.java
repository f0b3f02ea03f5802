package com.vmware.vcops.platform.api.model.statistics;

import com.galvarex.alive.common.dataobject.DataPointList;

import java.io.Serializable;

/**
 * A trend of a metric: whether a model fits its data, and the predicted points over the data's
 * range (trend) and past its end (forecast), each null when not asked for or when nothing fits.
 */
public class TrendResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean fit;
    private final DataPointList trend;
    private final DataPointList forecast;

    public TrendResult(boolean fit, DataPointList trend, DataPointList forecast) {
        this.fit = fit;
        this.trend = trend;
        this.forecast = forecast;
    }

    @Override
    public String toString() {
        return "TrendResult[fit=" + fit + ", trend=" + trend + ", forecast=" + forecast + "]";
    }
}
