/*
 * Reports the outcome of loading resource caches on analytics instances. Each instance builds one
 * keyed by its own instance name. Merge gathers the statistics and failed resources of other
 * results into this one. The merged result then maps each instance name to its statistics in name
 * order and holds the union of failed resource ids.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Outcome of loading resource caches: the load statistics of each analytics instance that loaded
 * some, and the resources that failed to load. Merging joins those of another member.
 */
public class LoadCacheResult extends PlatformResult {

    private static final long serialVersionUID = -6650742360717233281L;

    /**
     * The TreeMap keeps instance names sorted. A name met twice in a merge keeps the statistics
     * merged in last.
     */
    private final TreeMap<String, LoadCacheStatistics> statistics = new TreeMap<String, LoadCacheStatistics>();
    private final Set<Integer> failedLoadResources = new HashSet<Integer>();

    /**
     * The statistics of this analytics instance.
     */
    public LoadCacheResult(LoadCacheStatistics statistics, Set<Integer> failedLoadResources, PlatformTracer tracer) {
        super(tracer);
        // The key is the instance this code runs in, so the result must be built where the load
        // ran.
        this.statistics.put(PlatformEnvironment.getAnalyticsInstanceName(), statistics);
        // A null set counts as no failures.
        if (failedLoadResources != null) {
            this.failedLoadResources.addAll(failedLoadResources);
        }
    }

    public LoadCacheResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public TreeMap<String, LoadCacheStatistics> getStatistics() {
        return statistics;
    }

    public Set<Integer> getFailedLoadResources() {
        return failedLoadResources;
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // Self-merge is skipped, and other result types get only the base merge.
        if (other instanceof LoadCacheResult && other != this) {
            statistics.putAll(((LoadCacheResult) other).statistics);
            failedLoadResources.addAll(((LoadCacheResult) other).failedLoadResources);
        }
    }
}
