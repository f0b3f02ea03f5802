package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Data points by metric id. The map is null when the retrieval returned none.
 */
public class DataPointMapResult extends PlatformResult {

    private static final long serialVersionUID = -1730297150663466428L;

    private Map<Long, DataPointList> dataPointsMap;

    public DataPointMapResult() {
    }

    public DataPointMapResult(Map<Long, DataPointList> dataPointsMap) {
        this.dataPointsMap = dataPointsMap;
    }

    public Map<Long, DataPointList> getDataPointsMap() {
        return dataPointsMap;
    }

    /**
     * Null when the metric has no data points here.
     */
    public DataPointList getDataPointList(Long metricId) {
        return dataPointsMap != null ? dataPointsMap.get(metricId) : null;
    }

    /**
     * Adds the given series; a metric already present takes the added one.
     */
    public void addDataPointsMap(Map<Long, DataPointList> map) {
        if (map != null) {
            if (dataPointsMap == null) {
                dataPointsMap = new HashMap<Long, DataPointList>();
            }
            dataPointsMap.putAll(map);
        }
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof DataPointMapResult) {
            addDataPointsMap(((DataPointMapResult) other).dataPointsMap);
        }
        super.merge(other);
    }
}
