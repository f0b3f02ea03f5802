package com.galvarex.alive.common.dt.plugins;

import com.galvarex.alive.common.dataobject.DataPointList;

/**
 * What a DT plugin calculates a DT object from: the metric (resource and attribute key), its
 * history and the time the calculation may take (ms, 0 for no limit).
 */
public class PluginParam {

    private final Integer resourceId;
    private final Integer attrKeyId;
    private final DataPointList dataPointList;
    private final long timeout;

    public PluginParam(Integer resourceId, Integer attrKeyId, DataPointList dataPointList, long timeout) {
        this.resourceId = resourceId;
        this.attrKeyId = attrKeyId;
        this.dataPointList = dataPointList;
        this.timeout = timeout;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public Integer getAttrKeyId() {
        return attrKeyId;
    }

    public DataPointList getDataPointList() {
        return dataPointList;
    }

    public long getTimeout() {
        return timeout;
    }
}
