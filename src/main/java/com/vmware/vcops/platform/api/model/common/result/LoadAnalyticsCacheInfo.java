package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult.DistributedTaskInfo;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState;

import java.util.List;
import java.util.Map;

/**
 * The state of the analytics cache loading task: whether the load has finished, how long it and
 * the last rebalance took, its statistics (in total and per slice) and its traces.
 */
public class LoadAnalyticsCacheInfo extends DistributedTaskInfo {

    private static final long serialVersionUID = -730619434580771592L;

    public final boolean isLoaded;

    public final long loadingDuration;

    public final LoadCacheStatistics totalStatistics;

    public final Map<String, LoadCacheStatistics> statistics;

    public final long rebalanceDuration;

    public final List<PlatformTracer> traces;

    public LoadAnalyticsCacheInfo(boolean isLoaded, long loadingDuration, LoadCacheStatistics totalStatistics,
            Map<String, LoadCacheStatistics> statistics, long rebalanceDuration, List<PlatformTracer> traces,
            String name, DistributedTaskState state) {
        super(name, state);
        this.isLoaded = isLoaded;
        this.loadingDuration = loadingDuration;
        this.totalStatistics = totalStatistics;
        this.statistics = statistics;
        this.rebalanceDuration = rebalanceDuration;
        this.traces = traces;
    }
}
