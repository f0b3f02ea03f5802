/*
 * Serves time-series queries and writes by wrapping an FsdbServer and adding derived attributes on
 * top of its stored base metrics. For available metrics, available time ranges, last data points
 * and metric data, it asks the derived attribute service to split or expand metric ids. It sends
 * the base ids to fsdbServer and the derived ids to the resource metric key data service, then
 * merges both answers into one result. All other FsdbInterface calls go straight to fsdbServer.
 * initFsdbServer must run before any merging call, because both services stay null until it stores
 * them.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.his.HisStorageThreadPool;
import com.vmware.vcops.platform.api.IDerivedAttributeService;
import com.vmware.vcops.platform.api.IResourceMetricKeyDataServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.AvailableResources;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.DegradedResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbRedundancyZones;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult.TimeValue;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbInterface;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SaveObservationsParam;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class FsdbDaServer implements FsdbInterface, IShardingServer {
	private final static Logger logger = Logger.getLogger(FsdbDaServer.class);

	/**
	 * Created eagerly but holds no accessors until initFsdbServer passes them on.
	 */
	private FsdbServer fsdbServer = new FsdbServer();
	private IResourceMetricKeyDataServer resourceMetricKeyDataService;
	private IDerivedAttributeService derivedAttributeService;

	/**
	 * Must be called before the query methods: getAvailableMetrics, getAvailableTimerange,
	 * getLastDataPoints and getMetricData use the stored services without null checks.
	 */
	public void initFsdbServer (FSDBAccessorEx fsdbAccessor, FSDBAccessorEx fsdbAccessorRollUp,
		                         IResourceMetricKeyDataServer resourceMetricKeyDataService, IDerivedAttributeService derivedAttributeService) {
		this.resourceMetricKeyDataService = resourceMetricKeyDataService;
		this.derivedAttributeService = derivedAttributeService;
		fsdbServer.initFsdbServer(fsdbAccessor, fsdbAccessorRollUp);
	}

	/**
	 * The tracer name joins the home LDU id, the fsdb resource name, this class's simple name and
	 * the method name with dots, so FsdbMain.fsdb must already be set.
	 */
	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(FsdbMain.fsdb.getHomeLDUId() + "." + PlatformEnvironment.getFsdbResourceName()
			+ "." + FsdbDaServer.class.getSimpleName() + "." + methodName);
	}

	public IDerivedAttributeService getDerivedAttributeService() {
		return derivedAttributeService;
	}

	public IResourceMetricKeyDataServer getResourceMetricKeyDataService() {
		return resourceMetricKeyDataService;
	}

	public FsdbServer getFsdbServer() {
		return fsdbServer;
	}

	@Override
	public AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request) {
		PlatformTracer tracer = newTracer("getAvailableMetrics");
		AvailableMetrics metrics = fsdbServer.getAvailableMetrics(request);
		// Derived attributes are added only when the base query fully succeeded and the service
		// returned at least one id; otherwise the fsdbServer result comes back unchanged and this
		// tracer is neither attached nor ended.
		if (metrics.isSucceededCompletely()) {
			Result<long[]> daResult = getDerivedAttributeService().availableDerivedAttributes();
			if (daResult.isSucceededCompletely() && daResult.getValue().length > 0) {
				// derived attributes are appended after the base metrics
				long[] derivedMetrics = daResult.getValue();
				// Converts the array returned by the service in place: each id is cast to int and
				// combined with request.resourceId into a full metric id.
				for (int i = 0; i < derivedMetrics.length; i++) {
					derivedMetrics[i] = CommonUtils.convertToMetricId(request.resourceId, (int)derivedMetrics[i]);
				}
				long[] allMetrics = ArrayUtils.addAll(metrics.getMetrics(), derivedMetrics);
				// A fresh AvailableMetrics replaces the fsdbServer result, so anything else that
				// result carried is not kept.
				metrics = new AvailableMetrics(allMetrics);
				metrics.setTracer(tracer);
				tracer.end();
			}
		}
		return metrics;
	}

	/**
	 * Delegates directly, so derived attributes are not included in this listing.
	 */
	@Override
	public ResourceAvailableMetricsResult getResourceAvailableMetrics(Set<Integer> resourceIds, ResourceAvailableMetricsRequest request) {
	// TODO add derived attribute
		return fsdbServer.getResourceAvailableMetrics(resourceIds, request);
	}

	@Override
	public TimeRangeResult getAvailableTimerange(AvailableTimeRangeRequest request) {
		PlatformTracer tracer = newTracer("getAvailableTimerange");
		TimeRangeResult result = null;
		// Starts from the widest range, 0 to now, and each base metric can only narrow it.
		TimeRange timeRange = new TimeRange(0, System.currentTimeMillis());

		// The single requested id is expanded and each returned id is queried as a base metric, so
		// a derived attribute's range is the overlap of its inputs.
		Result<long[]> daResult = getDerivedAttributeService().expandDerivedAttributes(new long[]{request.metricId});
		if (daResult.isSucceededCompletely()) {
			// narrow the range to the intersection of all base metrics' ranges
			long[] baseMetricIds = daResult.getValue();
			// Example: with now = 1000 and base ranges [100,500] and [300,900], the start goes
			// 0→100→300 and the end goes 1000→500→500, giving [300,500]. If no ids are returned,
			// the result stays [0, now].
			for (long id : baseMetricIds) {
				TimeRangeResult fsdbResult = fsdbServer.getAvailableTimerange(new AvailableTimeRangeRequest(request.priority, id));
				// The first failing base metric stops the loop, and its result is returned instead
				// of a range.
				if (!fsdbResult.isSucceededCompletely()) {
					logger.error("Fsdb.getAvailableTimerange failed: " + fsdbResult.getErrorMessage());
					result = fsdbResult;
					break;
				}

				TimeRange avTimeRange = fsdbResult.getTimeRange();
				if (avTimeRange.getStartTime() > timeRange.getStartTime()) {
					timeRange.setStartTime(avTimeRange.getStartTime());
				}
				if (avTimeRange.getEndTime() < timeRange.getEndTime()) {
					timeRange.setEndTime(avTimeRange.getEndTime());
				}
			}
		}
		else {
			logger.error("DerivedAttributeService.expandDerivedAttributes failed: " + daResult.getErrorMessage());
			result = new TimeRangeResult(daResult.getErrorMessage(), tracer);
		}

		// A null result here means neither the expansion nor any base lookup failed.
		if (result == null) {
			result = new TimeRangeResult (timeRange);
		}

		result.setTracer(tracer);
		tracer.end();
		return result;
	}

	@Override
	public ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest param) {
		// no derived attribute
		return fsdbServer.getResourceDataPoints(resourceIds, param);
	}

	@Override
	public ResourceAttributeLastValueResult getLastDataPoints(Set<Integer> resourceIds, LastDataPointRequest request) {
		PlatformTracer tracer = newTracer("getLastDataPoints");
		// Regular ids stay as Integer attribute ids for fsdbServer; derived ids are turned into
		// full metric ids for the key data service.
		Map<Integer, Collection<Integer>> regularMapResIdToMetricId = new HashMap<Integer, Collection<Integer>> ();
		Map<Integer, long[]> derivedMapResIdToMetricId = new HashMap<Integer, long[]> ();

		for (int resId : resourceIds) {
			// Resources that have no entry in the request map add nothing to either map.
			Collection<Integer> attrIds = request.mapResIdToMetricId.get(resId);
			if (attrIds != null) {
				long[] metricIds = new long[attrIds.size()];
				int i = 0;
				for (Integer attrId:attrIds) {
					metricIds[i++] = attrId.longValue();
				}
				// If separation fails, every id is treated as regular, so derived ones go to
				// fsdbServer as is.
				Pair<long[], long[]> separatedMetrics = separateDerivedAttributes(metricIds);
				if (separatedMetrics.getfirst().length > 0) {
					List<Integer> regularMetricIds = new ArrayList<Integer> (separatedMetrics.getfirst().length);
					for (long id : separatedMetrics.getfirst()) {
						regularMetricIds.add((int)id);
					}
					regularMapResIdToMetricId.put(resId, regularMetricIds);
				}
				if (separatedMetrics.getsecond().length > 0) {
					long[] daMetricIds = separatedMetrics.getsecond();
					for (int j = 0; j < daMetricIds.length; j++) {
						// Combines resId with each attribute id, changing the separated array in
						// place.
						daMetricIds[j] = CommonUtils.convertToMetricId(resId, (int)daMetricIds[j]);
					}
					derivedMapResIdToMetricId.put(resId, daMetricIds);
				}
			}
		}
		long startTime = request.getStartTime();
		long endTime = request.getEndTime();

		// The priority and time range are carried over; the full resourceIds set is passed even
		// though the map may lack some of its resources.
		LastDataPointRequest requestForRegular = new LastDataPointRequest(request.priority, regularMapResIdToMetricId);
		requestForRegular.setTimeRange(startTime, endTime);
		ResourceAttributeLastValueResult result = fsdbServer.getLastDataPoints(resourceIds, requestForRegular);

		// Derived values are merged only when the base query at least partly succeeded; a failed
		// base result is returned without them.
		if (result.isSucceeded() && !derivedMapResIdToMetricId.isEmpty()) {
			Map<Integer, Map<Integer, TimeValue>> resToAttrTVal = new HashMap<Integer, Map<Integer, TimeValue>> (resourceIds.size());
			for (Integer resId : resourceIds) {
				long[] metricId = derivedMapResIdToMetricId.get(resId);
				if (ArrayUtils.isEmpty(metricId)) {
					continue;
				}

				// One key data call per resource that has derived ids.
				DataPointMapResult daData = getResourceMetricKeyDataService().getMetricData(resId, metricId,
				         startTime, endTime);

				// keep only the last data point of each derived metric
				if (daData.isSucceeded()) {
					for (Map.Entry<Long, DataPointList> entry : daData.getDataPointsMap().entrySet()) {
						long[] srcTimeStamp = entry.getValue().getTimeStamps();
						double[] srcVal = entry.getValue().getValues();
						// Series with no timestamps are skipped; otherwise the last element of
						// each array is taken as the last value.
						if (srcTimeStamp != null && srcTimeStamp.length > 0) {
							// The resource id and attribute key id are decoded from the returned
							// metric id key, not taken from the loop variable.
							int retResId = CommonUtils.getResourceId(entry.getKey());
							Map<Integer, TimeValue> attrToTVal = resToAttrTVal.get(retResId);
							if (attrToTVal == null) {
								attrToTVal = new HashMap<Integer, TimeValue> (metricId.length);
								resToAttrTVal.put(retResId, attrToTVal);
							}
							attrToTVal.put(CommonUtils.getAttributeKeyId(entry.getKey()), new TimeValue(srcTimeStamp[srcTimeStamp.length - 1], srcVal[srcVal.length - 1]));
						}
					}
				}
			}
			// Derived values are merged into the base map: an existing resource map gets putAll,
			// so a derived value replaces a base value under the same attribute key.
			for (Entry<Integer, Map<Integer, TimeValue>> entry : resToAttrTVal.entrySet()) {
				if (result.getResToAttrTValMap().containsKey(entry.getKey())) {
					result.getResToAttrTValMap().get(entry.getKey()).putAll(entry.getValue());
				}
				else {
					result.getResToAttrTValMap().put(entry.getKey(), entry.getValue());
				}
			}
		}
		result.setTracer(tracer);
		tracer.end();
		return result;
	}

	@Override
	public DataPointMapResult getMetricData(MetricDataRequest request) {
		PlatformTracer tracer = newTracer("getMetricData");

		// query base metrics
		Pair<long[], long[]> separatedMetrics = separateDerivedAttributes(request.getMetricIds());
		DataPointMapResult result = null;
		boolean gotData = false;

		// With no base ids, fsdbServer is not called and the result starts as an empty map, with
		// gotData still false.
		if (separatedMetrics.getfirst() != null && separatedMetrics.getfirst().length <= 0) {
			result = new DataPointMapResult(new HashMap<Long, DataPointList>());
		}
		else {
			// Replaces the ids in the caller's request object, so after this call it holds only
			// the base ids.
			request.setMetricIds(separatedMetrics.getfirst());
			result = fsdbServer.getMetricData(request);
			gotData = result.isSucceeded();
			if (!result.isSucceededCompletely()) {
				logger.error("Fsdb.getMetricDataForResource failed: " + result.getErrorMessage());
			}
		}

		// query derived attributes
		if (result.isSucceeded() && separatedMetrics.getsecond().length > 0) {
			DataPointMapResult daData = getResourceMetricKeyDataService().getMetricData(request.resourceId,
					separatedMetrics.getsecond(), request.getStartTime(), request.getEndTime());
			// merge result
			if (daData.isSucceeded()) {
				result.addDataPointsMap(daData.getDataPointsMap());
				gotData = true;
			}
			else {
				logger.error("ResourceMetricKeyDataService.getMetricData failed: " + daData.getErrorMessage());
				// A derived failure keeps the base data and adds its error messages to the result.
				result.addErrorMessages(daData.getErrorMessages());
			}
		}
		// Partial success is set to whether either the base or the derived query returned data.
		result.setSucceededPartially(gotData);

		result.setTracer(tracer);
		tracer.end();
		return result;
	}

	/**
	 * Returns base ids first and derived ids second. If the service call does not fully succeed,
	 * all ids count as base and the second array is empty, for example [5,7] gives ([5,7], []), so
	 * callers can read its length without a null check.
	 */
	private Pair<long[], long[]> separateDerivedAttributes (long[] metricIds) {
		Result<Pair<long[], long[]>> daResult = getDerivedAttributeService().separateDerivedAttributes(metricIds);
		if (daResult.isSucceededCompletely()) {
			return daResult.getValue();
		} else {
			return new Pair<long[], long[]> (metricIds, new long[]{});
		}
	}

	/**
	 * This and the later methods pass straight through to fsdbServer without handling derived
	 * attributes.
	 */
	@Override
	public PlatformResult deleteFile(int resourceId, long startTime, long endTime) {
		return fsdbServer.deleteFile(resourceId, startTime, endTime);
	}

	@Override
	public AvailableResources getAvailableResources() {
		return fsdbServer.getAvailableResources();
	}

	@Override
	public PlatformResult saveObservations(SaveObservationsParam param) {
		// The default empty PlatformResult is returned when there are no observations, so the
		// outcome never reflects the property change handling.
		PlatformResult result = new PlatformResult();
		if (param.observations != null) {
			result = saveObservations(param.observations);
		}
		if (param.propertyChanges != null) {
			// Property changes go to the controller's HIS storage thread pool, separately from the
			// fsdb save above.
			HisStorageThreadPool hisStorageThreadPool = ControllerMain.controller.getHisServiceContainer().getHisStorageThreadPool();
			hisStorageThreadPool.addData(param.resourceId, param.aiResourceId, param.propertyChanges, param.confirmStoredProperties);
		}
		return result;
	}

	@Override
	public PlatformResult saveObservations(Observations observations) {
		return fsdbServer.saveObservations(observations);
	}

	@Override
	public PlatformResult saveFileContent(int resourceId, String fileName, long modTime, byte[] content,
		                                   Observations observations) {
		return fsdbServer.saveFileContent(resourceId, fileName, modTime, content, observations);
	}

	/**
	 * Reports only the degraded state of fsdbServer's storage thread pool.
	 */
	@Override
	public DegradedResult isStorageThreadPoolDegradated() {
		return fsdbServer.isStorageThreadPoolDegradated();
	}

	@Override
	public FsdbRedundancyZones getRedundancyZone(){
		return fsdbServer.getRedundancyZone();
	}

	@Override
	public DistributedTasksResult getRunningDistributedTasks(){
		return fsdbServer.getRunningDistributedTasks();
	}

	@Override
	public ResourceFsdbGapResult getResourceFsdbGaps(int resourceId) {
		return fsdbServer.getResourceFsdbGaps(resourceId);
	}

	@Override
	public PlatformResult markAsSynchronized(int resourceId) {
		return fsdbServer.markAsSynchronized(resourceId);
	}

	@Override
	public PlatformResult renameSlice(String sliceNewName) {
		return fsdbServer.renameSlice(sliceNewName);
	}

	/**
	 * Active metrics come only from fsdbServer, so derived attributes are not listed.
	 */
	@Override
	public ResourceMetricsResult getActiveMetrics(
			Set<Integer> resources,
			ActiveMetricsRequest request) {
		return fsdbServer.getActiveMetrics(resources, request);
	}
}
