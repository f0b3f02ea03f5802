package com.vmware.vcops.platform.common.fsdb.model.request;

import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.platform.api.model.common.RollUpInfo;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.util.TimeZone;

/**
 * Asks FSDB for the data points of metrics of one resource in a time range (0 as the end for
 * "up to now"); null metric ids ask for all metrics of the resource. Requests without a priority
 * are served with High.
 */
public class MetricDataRequest extends TimeRangeRequest {

    private static final long serialVersionUID = -2049261745170038512L;

    public final Priority priority;
    public final int resourceId;
    private long[] metricIds;
    private int maxSamples;
    private boolean skipFsdbCacheData;
    private RollUpInfo rollupInfo;
    private TimeZone timeZone;

    public MetricDataRequest(Priority priority, int resourceId, long[] metricIds) {
        this.priority = priority;
        this.resourceId = resourceId;
        this.metricIds = metricIds;
    }

    public MetricDataRequest(int resourceId, long[] metricIds) {
        this(Priority.High, resourceId, metricIds);
    }

    /**
     * A request for one metric, of the resource its id holds.
     */
    public MetricDataRequest(long metricId) {
        this(CommonUtils.getResourceId(metricId), new long[] {metricId});
    }

    public long[] getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(long[] metricIds) {
        this.metricIds = metricIds;
    }

    /**
     * 0 for no limit.
     */
    public int getMaxSamples() {
        return maxSamples;
    }

    public boolean isSkipFsdbCacheData() {
        return skipFsdbCacheData;
    }

    public void setSkipFsdbCacheData(boolean skipFsdbCacheData) {
        this.skipFsdbCacheData = skipFsdbCacheData;
    }

    /**
     * The rollup to apply in memory; null for the stored points.
     */
    public RollUpInfo getRollupInfo() {
        return rollupInfo;
    }

    /**
     * The zone of the rollup intervals; null for the default zone.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
