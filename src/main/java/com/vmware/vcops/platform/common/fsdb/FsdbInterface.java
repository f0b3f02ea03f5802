/*
 * Declares the remote operations of an FSDB member: metric data reads over time ranges,
 * availability lookups, last values, writes of observations and file content, deletion, and member
 * status and synchronization. Multi-resource reads take a set of resource ids or a map from
 * resource id to attribute ids. Single-resource reads take one resource id or one metric id inside
 * the request. Each write returns a PlatformResult.
 */
package com.vmware.vcops.platform.common.fsdb;

import com.galvarex.alive.common.dataobject.Observations;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.AvailableResources;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.DegradedResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbRedundancyZones;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SaveObservationsParam;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;

import java.util.Set;

/**
 * Remote API of an FSDB member (FsdbDaServer, which adds the derived attributes to the stored
 * metrics), called as "FsdbInterface.method", mostly through FsdbClient.
 */
public interface FsdbInterface {

    /**
     * Reads one resource only, the resourceId held in the request, with its priority fixed at High
     * by the request's constructor.
     */
    AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request);

    /**
     * Covers many resources in one call: the ids are passed beside the request, and the request
     * holds its own copy of an id set.
     */
    ResourceAvailableMetricsResult getResourceAvailableMetrics(Set<Integer> resourceIds, ResourceAvailableMetricsRequest request);

    /**
     * The request names one metric id, and its priority defaults to High unless the two-argument
     * constructor is used.
     */
    TimeRangeResult getAvailableTimerange(AvailableTimeRangeRequest request);

    /**
     * The request's map from resource id to attribute ids selects the points, and its maxSamples
     * of 0 means no limit.
     */
    ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest param);

    ResourceAttributeLastValueResult getLastDataPoints(Set<Integer> resourceIds, LastDataPointRequest request);

    DataPointMapResult getMetricData(MetricDataRequest request);

    /**
     * Deletes by one resource id and a start and end time.
     */
    PlatformResult deleteFile(int resourceId, long startTime, long endTime);

    AvailableResources getAvailableResources();

    /**
     * This overload carries property changes and an aiResourceId next to the observations, either
     * of which the parameter allows to be null.
     */
    PlatformResult saveObservations(SaveObservationsParam param);

    PlatformResult saveObservations(Observations observations);

    /**
     * Sends raw bytes under a file name and modification time, together with observations for the
     * same resource.
     */
    PlatformResult saveFileContent(int resourceId, String fileName, long modTime, byte[] content, Observations observations);

    DegradedResult isStorageThreadPoolDegradated();

    FsdbRedundancyZones getRedundancyZone();

    DistributedTasksResult getRunningDistributedTasks();

    /**
     * The gap result's timestamp tells up to when this member holds the resource's regular data.
     */
    ResourceFsdbGapResult getResourceFsdbGaps(int resourceId);

    PlatformResult markAsSynchronized(int resourceId);

    PlatformResult renameSlice(String sliceNewName);

    ResourceMetricsResult getActiveMetrics(Set<Integer> resources, ActiveMetricsRequest request);
}
