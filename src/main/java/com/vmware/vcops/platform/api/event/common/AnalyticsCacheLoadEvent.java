/*
 * Event of kind ANALYTICS_CACHE_LOAD reporting the state of a resource cache load. It may also
 * carry combined statistics, statistics keyed by analytics instance name, the traces of the load
 * and a result. The shorter constructors pass null for what they lack, and toString appends each
 * part only when it is non-null, so a bare STARTED event prints like its base.
 */
package com.vmware.vcops.platform.api.event.common;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;

import java.util.List;
import java.util.TreeMap;

/**
 * Progress of the first resource cache load of the analytics members, with the total statistics,
 * those of each analytics instance and the traces of the load once it is over.
 */
public class AnalyticsCacheLoadEvent extends PlatformOperationEvent {

    private static final long serialVersionUID = 7729163505541320437L;

    private final LoadCacheStatistics totalStatistics;
    /**
     * A TreeMap, so toString lists the instance names in sorted order.
     */
    private final TreeMap<String, LoadCacheStatistics> statistics;
    private final List<PlatformTracer> traces;

    public AnalyticsCacheLoadEvent(State state) {
        // Only the state is set; statistics, traces and result stay null.
        this(state, null, null, null, null);
    }

    public AnalyticsCacheLoadEvent(State state, LoadCacheStatistics totalStatistics, TreeMap<String, LoadCacheStatistics> statistics,
            List<PlatformTracer> traces) {
        // No result, so the base toString adds no error message.
        this(state, totalStatistics, statistics, traces, null);
    }

    public AnalyticsCacheLoadEvent(State state, LoadCacheStatistics totalStatistics, TreeMap<String, LoadCacheStatistics> statistics,
            List<PlatformTracer> traces, PlatformResult result) {
        super(PlatformEventEnum.ANALYTICS_CACHE_LOAD, state, result);
        this.totalStatistics = totalStatistics;
        this.statistics = statistics;
        this.traces = traces;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (totalStatistics != null) {
            // Prints, for example, ", 40 of 50 resources in 1200 ms" from the total statistics'
            // fields.
            sb.append(", ").append(totalStatistics.loadedResourcesCount).append(" of ").append(totalStatistics.resourcesToLoadCount)
                    .append(" resources in ").append(totalStatistics.duration).append(" ms");
        }
        if (statistics != null) {
            sb.append(", instances ").append(statistics.keySet());
        }
        if (traces != null) {
            for (PlatformTracer trace : traces) {
                // Each trace starts on its own line and prints as the indented tree from
                // PlatformTracer.toString.
                sb.append('\n').append(trace);
            }
        }
        return sb.toString();
    }
}
