/*
 * Declares the storage-level operations of an FSDB member. It repeats the data read, write,
 * deletion, status and synchronization methods of FsdbInterface. It also adds an availability
 * check, property update and read, internal metric collection, receipt of synchronization chunks,
 * top-N ranking, and per-resource flushing. Observations are saved only in their bare form here,
 * since no SaveObservationsParam overload exists. FsdbServerClient reaches addSyncData,
 * getAvailableMetrics, getMetricData and getTopNAnalysis by their method names as strings.
 */
package com.vmware.vcops.platform.common.fsdb;

import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.AvailableResources;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.DegradedResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbRedundancyZones;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SyncResDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;

import java.util.Map;
import java.util.Set;

/**
 * Remote API of the stored data of an FSDB member (FsdbServer, without derived attributes),
 * called as "FsdbServerInterface.method", mostly through FsdbServerClient.
 */
public interface FsdbServerInterface {

    /**
     * Returns a boxed Boolean, not a primitive.
     */
    Boolean isAvailable();

    PlatformResult deleteFile(int resourceId, long startTime, long endTime);

    AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request);

    ResourceAvailableMetricsResult getResourceAvailableMetrics(Set<Integer> resourceIds, ResourceAvailableMetricsRequest request);

    AvailableResources getAvailableResources();

    TimeRangeResult getAvailableTimerange(AvailableTimeRangeRequest request);

    DataPointMapResult getMetricData(MetricDataRequest request);

    ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest request);

    ResourceAttributeLastValueResult getLastDataPoints(Set<Integer> resourceIds, LastDataPointRequest request);

    PlatformResult saveObservations(Observations observations);

    PlatformResult saveFileContent(int resourceId, String fileName, long modTime, byte[] content, Observations observations);

    /**
     * Pairs with getProperties, which reads what the update stores.
     */
    PlatformResult updateProperties(LduProperties properties);

    PropertiesResult getProperties();

    DegradedResult isStorageThreadPoolDegradated();

    InternalMetricData collectInternalMetricData();

    FsdbRedundancyZones getRedundancyZone();

    DistributedTasksResult getRunningDistributedTasks();

    ResourceFsdbGapResult getResourceFsdbGaps(int resourceId);

    PlatformResult markAsSynchronized(int resourceId);

    PlatformResult renameSlice(String sliceNewName);

    /**
     * Receives one chunk of a resource's observations, keyed by resId, that another FSDB sends.
     * FsdbServerClient.addSyncData delivers it to the group of a named shard.
     */
    PlatformResult addSyncData(SyncResDataRequest request);

    /**
     * When called through FsdbServerClient.getTopNAnalysis, the map holds only the resources of
     * this member's group, and the caller merges the partial rankings.
     */
    TopNAnalysisResult getTopNAnalysis(Map<Integer, ResourceKeyUuid> resources, Integer metricId, TopNAnalysisParam param);

    /**
     * Works on a single resource id.
     */
    PlatformResult flushResource(int resourceId);

    /**
     * The resources are passed both as the argument and inside the request's own id set.
     */
    ResourceMetricsResult getActiveMetrics(Set<Integer> resources, ActiveMetricsRequest request);
}
