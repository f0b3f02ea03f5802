package com.vmware.vcops.platform.common.fsdb.model.request;

import com.vmware.vcops.platform.api.model.common.RollUpInfo;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants.Priority;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Asks FSDB for the data points of attributes of several resources, as resource id to attribute
 * ids, in a time range (all of it by default).
 */
public class ResourceMetricDataRequest extends TimeRangeRequest {

    private static final long serialVersionUID = 6803312290743651520L;

    private final Priority priority;
    private final Map<Integer, Collection<Integer>> mapResIdToAttrId;
    private int maxSamples;
    private RollUpInfo rollupInfo;
    private TimeZone timeZone;

    public ResourceMetricDataRequest(Map<Integer, ? extends Collection<Integer>> mapResIdToAttrId) {
        this.priority = Priority.High;
        this.mapResIdToAttrId = new HashMap<Integer, Collection<Integer>>(mapResIdToAttrId);
    }

    public Priority getPriority() {
        return priority;
    }

    public Map<Integer, Collection<Integer>> getMapResIdToAttrId() {
        return mapResIdToAttrId;
    }

    /**
     * 0 for no limit.
     */
    public int getMaxSamples() {
        return maxSamples;
    }

    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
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
