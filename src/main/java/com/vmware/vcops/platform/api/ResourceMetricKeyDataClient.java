/*
 * Fetches the data points of one resource's metrics over a time range by running a named sharding
 * function on the server that owns the resource, through the Geode function executor. The remote
 * trace is nested under a trace started on this side. A failure of the remote call is logged and
 * turned into a failed DataPointMapResult instead of thrown, so the caller gets a result either
 * way.
 */
package com.vmware.vcops.platform.api;

import com.vmware.vcops.controller.rmkds.IResourceMetricKeyDataShardingServer;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

/**
 * Asks the shard that owns a resource for the data points of its derived metrics.
 */
public class ResourceMetricKeyDataClient implements IResourceMetricKeyDataServer {

    private static final Logger logger = Logger.getLogger(ResourceMetricKeyDataClient.class);

    public ResourceMetricKeyDataClient() {
    }

    /**
     * The cache is only checked for null; the calls find it through Geode.
     */
    public ResourceMetricKeyDataClient(Cache gemfireCache) {
        if (gemfireCache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
    }

    @Override
    public DataPointMapResult getMetricData(int resourceId, long[] metricIds, long startTime, long endTime) {
        // The remote function is named after the sharding server interface plus the method, not
        // after this class.
        String funcName = IResourceMetricKeyDataShardingServer.class.getSimpleName() + ".getMetricData";
        PlatformTracer tracer = new PlatformTracer(ResourceMetricKeyDataClient.class.getSimpleName() + ".getMetricData");
        DataPointMapResult result;
        try {
            // Arguments go positionally (resource id, metric ids, start, end); the resource id is
            // also what picks the owning server.
            result = (DataPointMapResult) ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().executeForResourceOnServer(funcName,
                    resourceId, new Object[] {resourceId, metricIds, startTime, endTime});
            // The server's trace becomes a child of the client trace, which then replaces it on
            // the result, so the returned result shows both hops.
            tracer.add(result.getTracer());
            result.setTracer(tracer);
        } catch (Exception e) {
            logger.error(funcName + " failed for resource " + resourceId + ": " + e.getMessage(), e);
            // Built through DataPointMapResult's constructors, with the client tracer attached so
            // a failed call still reports its timing.
            result = PlatformResult.createErrorResult(DataPointMapResult.class, funcName + " failed: " + e.getMessage(), e, tracer);
        }
        // Ended after the try on both paths, so the time covers the remote call or the failure
        // handling.
        tracer.end();
        return result;
    }
}
