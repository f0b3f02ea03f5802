/*
 * Routes calls to the storage-level FSDB API through the machinery of FsdbClient. The calls go
 * either to the FSDB group of a named shard, or to every group when the call covers many
 * resources. Each call names the remote method as a string and passes the expected result class
 * and the arguments to onFsdb. getInterfaceName supplies the interface part of the call name.
 * getTopNAnalysis splits the resources by group, calls each group, and folds the answers into one
 * result.
 */
package com.vmware.vcops.platform.common.fsdb;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SyncResDataRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;

/**
 * Calls FsdbServerInterface functions: the stored data of the FSDB members, without derived
 * attributes, routed as FsdbClient routes them, or to the FSDB of a named shard.
 */
public class FsdbServerClient extends FsdbClient {

    /**
     * The cache and the enabled flag go to FsdbClient unchanged.
     */
    public FsdbServerClient(Cache cache, boolean fsdbEnabled) {
        super(cache, fsdbEnabled);
    }

    @Override
    protected String getInterfaceName() {
        // Together with a method string such as "addSyncData", this gives the call name
        // FsdbServerInterface.addSyncData, so renaming the interface changes every call name.
        return FsdbServerInterface.class.getSimpleName();
    }

    public PlatformResult addSyncData(String shard, SyncResDataRequest request) {
        // The compiler does not check the method name string or the argument list against
        // FsdbServerInterface, so both must match its signature.
        return onFsdb(getFsdbGroup(shard), "addSyncData", PlatformResult.class, request);
    }

    public AvailableMetrics getAvailableMetrics(String shard, AvailableMetricsRequest request) {
        return onFsdb(getFsdbGroup(shard), "getAvailableMetrics", AvailableMetrics.class, request);
    }

    public DataPointMapResult getMetricData(String shard, MetricDataRequest request) {
        return onFsdb(getFsdbGroup(shard), "getMetricData", DataPointMapResult.class, request);
    }

    /**
     * The top N resources by the metric, each FSDB ranking the resources it serves.
     */
    public TopNAnalysisResult getTopNAnalysis(Map<Integer, ResourceKeyUuid> resources, Integer metricId, TopNAnalysisParam param) {
        TopNAnalysisResult result = null;
        // getFsdbGroups splits the ids by group key. For example, ids {1,2,3} split as A->{1,3}
        // and B->{2} send A a map of 1 and 3 and send B a map of 2.
        for (Map.Entry<String, Set<Integer>> group : getFsdbGroups(resources.keySet()).entrySet()) {
            Map<Integer, ResourceKeyUuid> groupResources = new HashMap<Integer, ResourceKeyUuid>();
            for (Integer resourceId : group.getValue()) {
                groupResources.put(resourceId, resources.get(resourceId));
            }
            TopNAnalysisResult groupResult = onFsdb(group.getKey(), "getTopNAnalysis", TopNAnalysisResult.class, groupResources, metricId,
                    param);
            // The first group's result becomes the accumulator, and each later result is merged
            // into that same object.
            if (result == null) {
                result = groupResult;
            } else {
                result.merge(groupResult);
            }
        }
        // no resource, no ranking
        return result == null ? new TopNAnalysisResult() : result;
    }
}
