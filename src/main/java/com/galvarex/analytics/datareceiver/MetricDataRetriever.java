/*
 * Reads metric time series and related metadata from an FSDB client and shapes them for analytics
 * callers. Most methods build an FSDB request, set its time range, send it, log any failure and
 * hand back an empty map, a partial result or null instead of propagating the error.
 * getMetricDataAndDT chains the steps: it fetches extra history, asks a DTWrapper for thresholds,
 * trims the series to the requested range and can smooth it. Smoothing uses nextGap and the nested
 * DataUtils helpers. The available-metrics and active-metrics lookups, and the configured
 * look-back windows, go through AnalyticsMain.analytics rather than the injected client.
 */
package com.galvarex.analytics.datareceiver;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.DataPoint;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricHistogramResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult.TimeValue;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class MetricDataRetriever {
	
	private static final Logger logger = Logger.getLogger(MetricDataRetriever.class.getName());

    /**
     * Client used by most reads here; getResourceAvailableMetrics and getResourceActiveMetrics
     * fetch their client from AnalyticsMain.analytics instead.
     */
    private final FsdbClient fsdbClient;
    
    public MetricDataRetriever(FsdbClient fsdbClient) {
    	this.fsdbClient = fsdbClient;
    }
	
	/**
	 * Holds up to three series for one base metric id; a field stays null when FSDB returned no
	 * points of that kind.
	 */
	public static class DataPointBundle {
		public DataPointList dpListRegular = null;
		public DataPointList dpListAbnormality = null;
		public DataPointList dpListDTHistory = null;
	}
	
	
	/**
	 * Stamps wall-clock start and end of the fetch into the caller's tmRange, which must be
	 * non-null; the end is set in finally so it is recorded even if the read throws. All three
	 * data kinds are requested and the FSDB cache is skipped.
	 */
	public Map<Long, DataPointBundle> getDataPointsForDT(int resourceId, long [] metricId, 
			long startDate, long endDate,
			TimeRange tmRange) {
		try {
			tmRange.startTime = System.currentTimeMillis();
			Map<Long, DataPointBundle> result = getDataPointBundle(resourceId, metricId, startDate, endDate, true, true, true, true);
			return result;
		} finally {
			tmRange.endTime = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * Expands each metric id into one request id per selected kind by OR-ing type masks, sends a
	 * single FSDB request, then folds the answers back into bundles keyed by base metric id.
	 * Returns an immutable empty map when there are no ids or no kinds; on failure it logs and
	 * returns whatever was collected, possibly empty.
	 */
	public Map<Long, DataPointBundle> getDataPointBundle(int resourceId,
			long [] metricId, long startDate, long endDate, boolean withoutCachedData,
			boolean regularData, boolean abnormalityData, boolean dtHistoryData) {
		final int size = metricId != null ? metricId.length : 0;
		if (size == 0 || (!regularData && !abnormalityData && !dtHistoryData)) {
			return Collections.<Long, DataPointBundle>emptyMap();
		}
		final Map<Long, DataPointBundle> result = new HashMap<Long, DataPointBundle>(size);
		
		
		// newSize is the id count times the number of selected kinds, e.g. 4 metrics with regular
		// and abnormality selected gives 8 request ids.
		int newSize = 0;
		if (regularData) {
			newSize += size;
		}
		if (abnormalityData) {
			newSize += size;
		}
		if (dtHistoryData) {
			newSize += size;
		}
		assert newSize > 0;
		
		long [] newMetricId = new long[newSize];
		int j = 0;
		// Ids are interleaved per metric in the order regular, abnormality, DT history, so j ends
		// exactly at newSize.
		for (int i = 0; i < size; i++) {
			if (regularData) {
				newMetricId[j++] = metricId[i];
			}
			if (abnormalityData) {
				newMetricId[j++] = metricId[i] | PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.mask;
			}
			if (dtHistoryData) {
				newMetricId[j++] = metricId[i] | PlatformConstants.FSDBDataType.DT_HISTORY_DATA.mask;
			}
		}

		try {
			MetricDataRequest request = new MetricDataRequest(FsdbConstants.Priority.Low, resourceId, newMetricId);
			request.setTimeRange(startDate, endDate);
			request.setSkipFsdbCacheData(withoutCachedData);
			DataPointMapResult dpmr = fsdbClient.getMetricData(request);
			if (dpmr.isSucceeded()) {
				Map<Long, DataPointList> mdMap = dpmr.getDataPointsMap();
				for (Entry<Long, DataPointList> entry : mdMap.entrySet()) {
					DataPointList mdr = entry.getValue();
					// Empty lists are skipped, so a metric with no data of any kind gets no bundle
					// at all.
					if (mdr.length() == 0) {
						continue;
					}
					Long mid = entry.getKey();
					// Clearing the data-type bits recovers the base metric id, which makes all
					// three kinds for one metric land in the same bundle.
					Long midReal = Long.valueOf(mid.longValue() & ~PlatformConstants.FSDB_DATA_TYPE_BITMASK);
					DataPointBundle dpBundle = result.get(midReal);
					if (dpBundle == null) {
						dpBundle = new DataPointBundle();
						result.put(midReal, dpBundle);
					}
					// The kind is chosen from the type bits; any id that is neither abnormality
					// nor DT history is stored as regular. The asserts check that each kind
					// arrives at most once per metric.
					if (PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.isSameType(mid)) {
						assert dpBundle.dpListAbnormality == null;
						dpBundle.dpListAbnormality = new DataPointList(mdr.getTimeStamps(), mdr.getValues());
					} else if (PlatformConstants.FSDBDataType.DT_HISTORY_DATA.isSameType(mid)) {
						assert dpBundle.dpListDTHistory == null;
						dpBundle.dpListDTHistory = new DataPointList(mdr.getTimeStamps(), mdr.getValues());
					} else {
						assert dpBundle.dpListRegular == null;
						dpBundle.dpListRegular = new DataPointList(mdr.getTimeStamps(), mdr.getValues());
					}
				}
				
			} else {
				logger.error(dpmr.getErrorMessage());
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	

	/**
	 * Builds the histogram from the metric's series over the range, or returns an empty result
	 * when the fetch gives null.
	 */
	public MetricHistogramResult getMetricDistributionDensityHistogram(Long metricId,
			long startDate, long endDate, boolean distribution) {
		MetricHistogramResult result;
		DataPointList dataPointList = getDataPointList(metricId, startDate, endDate);
		if (dataPointList != null) {
			result = DataUtils.buildDistributionDensityHistogram(dataPointList, distribution);
		} else {
			result = new MetricHistogramResult(); // empty values
		}
		return result;
	}

	public DataPointList getDataPointList(Long metricID, long startDate, long endDate) {
		return getDataPointList(metricID, startDate, endDate, null);
	}

    /**
     * Single-metric read; when a tracer is given, the FSDB call's trace is merged into it. A
     * failure is only logged, and the list is still taken from the result, so callers check for
     * null. metricID is unboxed, so it must not be null.
     */
    public DataPointList getDataPointList(Long metricID, long startDate, long endDate, PlatformTracer tracer) {
        MetricDataRequest request = new MetricDataRequest(metricID.longValue());
        request.setTimeRange(startDate, endDate);

        DataPointMapResult mapResult = fsdbClient.getMetricData(request);

        if (tracer != null) {
            tracer.add(mapResult.getTracer());        		
        }

        if (mapResult.anyFailure()) {
            logger.error("failed to get data point list: "+mapResult.getErrorMessage());
        }

        return mapResult.getDataPointList(metricID);
    }

	/**
	 * Issues one FSDB read per resource and sleeps sleepTime ms between reads to spread the load.
	 * Resources whose read yields null are left out of the map. An interrupt during the sleep is
	 * caught and the loop moves on to the next resource.
	 */
	public Map<Integer, DataPointList> getDataPointList(Collection<Integer> resourceIds, int attrId, long startDate, long endDate, int sleepTime) {
		Map<Integer, DataPointList> mapResIdToDpList = new HashMap<Integer, DataPointList>();
		DataPointList dpList = null;
		Date start = new Date();
		for (Integer resId : resourceIds) {
			dpList = getDataPointList(CommonUtils.convertToMetricId(resId, attrId), startDate, endDate);			
			if(dpList != null) {
				mapResIdToDpList.put(resId, dpList);
			}
			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException ie) {
				
			}
		}
		// The logged total time includes the sleeps between reads.
		if (logger.isInfoEnabled()) {
			Date end = new Date();
			logger.info("Read metric data for attrkey = " + attrId + 
					" from " + resourceIds.size() + " resources. Read total time = " + 
					(end.getTime()-start.getTime()) + ". Sleep = " + sleepTime + " millis.");
		}
				
		return mapResIdToDpList;
	}

	/**
	 * Reads several attributes of one resource in a single request and keys the answer by
	 * attribute id, extracted back from each returned metric id. When attrIds is null, a null id
	 * array goes into the request.
	 */
	public Map<Integer, DataPointList> getDataPointListForResource(int resourceId, Collection<Integer> attrIds, long startTime, long endTime) {
		long[] metricIds = null;
		if (attrIds != null) {
			int i = 0;
			metricIds = new long[attrIds.size()];
			for (Integer attrId : attrIds) {
				metricIds[i++] = CommonUtils.convertToMetricId(resourceId, attrId);
			}
		}
		// Stays the immutable empty map when the call fails or throws, so callers must not modify
		// the result.
		Map<Integer, DataPointList> result = Collections.<Integer, DataPointList>emptyMap();
    	try {
            MetricDataRequest request = new MetricDataRequest(resourceId, metricIds);
            request.setTimeRange(startTime, endTime);
            DataPointMapResult mapResult = fsdbClient.getMetricData(request);
            if (mapResult.isSucceeded()) {
            	Map<Long, DataPointList> mdrm = mapResult.getDataPointsMap();
            	result = new HashMap<Integer, DataPointList>(mdrm.size());
            	for (Entry<Long, DataPointList> entry : mdrm.entrySet()) {
            		Integer attrId = CommonUtils.getAttributeKeyId(entry.getKey().longValue()); 
            		result.put(attrId, entry.getValue());
            	}
            } else {
            	logger.error("Failed to get data points from FSDB for resource " + 
            			resourceId + ": " + mapResult.getErrorMessage());
            }
        } catch (Exception e) {
            logger.error("Failed to get data points for resource " + resourceId + " : " + e.getMessage(), e);
        }
    	return result;
	}


	/**
	 * Returns null when the call does not fully succeed, a (0, 0) range when FSDB reports no range
	 * or a start of 0, and otherwise a new TimeRange copied from the answer.
	 */
	public TimeRange getAvailableTimeRange(Long metricID) {
		TimeRange timeRange = null;
		TimeRangeResult result = fsdbClient.getAvailableTimerange(new AvailableTimeRangeRequest(metricID.longValue()));
		if (result.isSucceededCompletely()) {
			TimeRange ret = result.getTimeRange();
			if (ret == null || ret.getStartTime() == 0) {
				logger.info("No data found in FSDB for " + metricID + " MetricID");
				timeRange = new TimeRange(0L, 0L);
			} else {
				timeRange = new TimeRange(ret.getStartTime(), ret.getEndTime());
			}
		} else {
			logger.error("Exception in getAvailableTimeRange: " + result.getErrorMessage());
		}
		return timeRange;
	}
	
	/**
	 * Replaces nothing in place but fills the list's smooth values with a moving average. The
	 * window half-width is precision percent of the list length, with a floor of 8: 1000 points at
	 * precision 2 give 20, while 100 points at precision 2 give 2, which is raised to 8. Returns
	 * false for a null or empty list.
	 */
	public boolean smoothDPList(DataPointList dpList, double precision) {
		final double timeShift;
	    if (dpList == null || dpList.length() <= 0) {
	    	return false;
	    }
		timeShift = (double)(precision * dpList.length()) / 100.0;
		final int interval = Math.max((int)timeShift, 8);
		// Must come before calculateSmoothValues, which asserts that a smooth list exists and
		// writes into it.
		dpList.createSmoothList();
		final int end = dpList.length() - 1;
		int begin = 0;
		// smooth each gap-free segment separately
		while (begin <= end) {
			// nextGap returns the last index before a gap, so [begin, mid] is one segment. For
			// timestamps 0h, 1h, 2h, 30h, 31h, the first call returns 2 because 30h minus 2h is at
			// least a day; the next call starts at 3 and returns 4, the end.
			final int mid = nextGap(dpList.getTimeStamps(), begin, end);
			assert mid >= begin && mid <= end;
			DataUtils.calculateSmoothValues(dpList, begin, mid, interval);
			begin = mid + 1;
		}
		return true;
	}
	
	/**
	 * Scans adjacent timestamp pairs from begin and returns the index of the first pair at least
	 * one day (86,400,000 ms) apart, or end when there is none. Math.abs makes a backwards jump
	 * count as a gap too.
	 */
	private int nextGap(final long [] timestamps, final int begin, final int end) {
		assert timestamps != null && timestamps.length > 0;
		assert begin >= 0 && begin < timestamps.length;
		assert end >= 0 && end < timestamps.length;
		assert begin <= end;
		final long defaultGapSize = 24l * 60l * 60l * 1000l;
		for (int i = begin; i < end; i++) {
			if (Math.abs(timestamps[i + 1] - timestamps[i]) >= defaultGapSize) {
				return i;
			}
		}
		return end;
	}
	
	/**
	 * Maps each resource id to its available attribute ids, looking back the configured number of
	 * hours from now, with the end time passed as 0. Returns an immutable empty map for null or
	 * empty input, on failure, or when the result holds no map.
	 */
	public Map<Integer, Set<Integer>> getResourceAvailableMetrics(Set<Integer> resourceIds) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();
		if(resourceIds != null && resourceIds.size() > 0) {
			long t1 = System.currentTimeMillis();
			// Hours are converted to milliseconds, e.g. 24 hours gives 86,400,000.
			long startTime = t1 - (1000L * 60L * 60L * AnalyticsMain.analytics.getAnalyticsConfiguration().getAvailableMetricsGoBackTimeInHours());
			ResourceAvailableMetricsRequest req = new ResourceAvailableMetricsRequest(resourceIds, FsdbConstants.Priority.High);
			req.setTimeRange(startTime, 0L);
			ResourceAvailableMetricsResult availMetrics = AnalyticsMain.analytics.getFsdbClient().getResourceAvailableMetrics(req);
			long t2 = System.currentTimeMillis();

			if(availMetrics.isSucceeded()) {
				if(availMetrics.getResToAvailableMetricsMap() != null) {
					result = availMetrics.getResToAvailableMetricsMap();
				}
			}
			else {
				logger.error(availMetrics.formatErrorMessage("getResourceAvailableMetrics failed: "));
			}

			// Only resources with at least one metric are counted, and these counts feed the log
			// line alone.
			int resReturned = 0;
			int metReturned = 0;
			if (result != null) {
				for (Entry<Integer, Set<Integer>> e : result.entrySet()) {
					if (e.getValue().size() > 0) {
						resReturned++;
						metReturned += e.getValue().size();
					}
				}
			}
			logger.log(CustomLogLevel.information, "getResourceAvailableMetrics for " + resReturned + "/" + resourceIds.size() + " resources and " + metReturned + " metrics, took " + (t2 - t1) + " ms");
		}

		return result;
	}

	/**
	 * Same flow as getResourceAvailableMetrics, using the active-metrics call, optionally with
	 * last values, and no time range.
	 */
	public Map<Integer, ResourceMetricsResult.ResourceMetrics> getResourceActiveMetrics(Set<Integer> resourceIds, boolean retrieveLastValues) {
		Map<Integer, ResourceMetricsResult.ResourceMetrics> result = Collections.emptyMap();
		if(resourceIds != null && resourceIds.size() > 0) {
			long t1 = System.currentTimeMillis();
			ActiveMetricsRequest req = new ActiveMetricsRequest(resourceIds, retrieveLastValues);
			ResourceMetricsResult resourceMetrics = AnalyticsMain.analytics.getFsdbClient().getActiveMetrics(req);
			long t2 = System.currentTimeMillis();

			if(resourceMetrics.isSucceeded()) {
				if(resourceMetrics.getResourceMetrics() != null) {
					result = resourceMetrics.getResourceMetrics();
				}
			}
			else {
				logger.error(resourceMetrics.formatErrorMessage("getResourceActiveMetrics failed: "));
			}

			int resReturned = 0;
			int metReturned = 0;
			if (result != null) {
				for (Entry<Integer, ResourceMetricsResult.ResourceMetrics> e : result.entrySet()) {
					int count = e.getValue().size();
					if (count > 0) {
						resReturned++;
						metReturned += count;
					}
				}
			}
			logger.log(CustomLogLevel.information, "getResourceActiveMetrics "
					+ (retrieveLastValues ? "with last values" : "")
					+ " for " + resReturned + "/" + resourceIds.size() + " resources and " + metReturned + " metrics, took " + (t2 - t1) + " ms");
		}
		
		return result;
	}

	/**
	 * Wraps a single resource into the map form of getLastDataPoints. An endTime of 0 means the
	 * current time from AnalyticsTimer, and the window reaches back the configured hours. Returns
	 * an empty map when attributeIds is empty, and null when the answer has no entry for the
	 * resource.
	 */
	public Map<Integer, TimeValue> getLastMetricDataForResource(int resourceId, Collection<Integer> attributeIds, long endTime) {
		Map<Integer, Map<Integer, TimeValue>> result = null;
		
		if(attributeIds.isEmpty()==false){			
			Map<Integer, Collection<Integer>> mapResIdToAttributeId = new HashMap<Integer, Collection<Integer>>();
			mapResIdToAttributeId.put(resourceId, attributeIds);
			
			if(endTime == 0) {
				endTime = AnalyticsTimer.getCurrentTimeInMillis();
			}
			long hours = AnalyticsMain.analytics.getAnalyticsConfiguration().getLastDataPointsGoBackTimeInHours();
			// hours is a long, so the product is computed in long arithmetic, e.g. 2 hours gives
			// 7,200,000 ms.
			long startTime = endTime - hours*60*60*1000;
			
			result = getLastDataPoints(mapResIdToAttributeId, startTime, endTime);		
		}
		return (result != null) ? result.get(Integer.valueOf(resourceId)) : Collections.<Integer, TimeValue>emptyMap();
	}
	
	/**
	 * Same as the ranged overload, with a window ending at AnalyticsTimer's current time.
	 */
	public Map<Integer, Map<Integer, TimeValue>> getLastDataPoints(Map<Integer, Collection<Integer>> mapResIdToAttributeId) {
		long hours = AnalyticsMain.analytics.getAnalyticsConfiguration().getLastDataPointsGoBackTimeInHours();
		long endTime = AnalyticsTimer.getCurrentTimeInMillis();
		long startTime = endTime - hours*60*60*1000;
		return getLastDataPoints(mapResIdToAttributeId, startTime, endTime);
	}

	/**
	 * A partial failure is logged, but whatever map the call returned is still used; a thrown
	 * exception is logged too. Never returns null.
	 */
	public Map<Integer, Map<Integer, TimeValue>> getLastDataPoints(Map<Integer, Collection<Integer>> mapResIdToAttributeId, long startTime, long endTime) {
		Map<Integer, Map<Integer, TimeValue>> result = null;
		try {
			LastDataPointRequest request = new LastDataPointRequest(mapResIdToAttributeId);
			request.setTimeRange(startTime, endTime);
			ResourceAttributeLastValueResult callResult = fsdbClient.getLastDataPoints(request);
			if(callResult.anyFailure()) {
				logger.error(callResult.formatErrorMessage("getLastDataPoints failed: "));
			}
			result = callResult.getResToAttrTValMap();
		} catch (Exception e) {
			logger.error("Failed to get last data points from FSDB for resources " + mapResIdToAttributeId.keySet()+ ": " + e.getMessage(), e);
		}
		return result != null ? result : Collections.<Integer, Map<Integer, TimeValue>>emptyMap();
	}
	
	/**
	 * Returns attribute id mapped to a pair of the actual series and predicted thresholds, the
	 * latter null when none are available. With predictionDays above 0, all data from time 0 is
	 * read so DT can be computed on full history, and each series is then trimmed to [startTime,
	 * endTime]. Returns null if anything throws.
	 */
	public Map<Integer, Pair<DataPointList, DataPointList>> getResourceMetricsAndProjectionBaseLine(DTWrapper dtWrapper, Integer resourceId, Collection<Integer> attrIds, long startTime, long endTime, int predictionDays, boolean predictionBaseLine, DTType dtType, String bestPluginKey) {
		
		Map<Integer, Pair<DataPointList, DataPointList>> result = new HashMap<Integer, Pair<DataPointList, DataPointList>>(4);
		// Length of the projection window, e.g. 7 days gives 604,800,000 ms; thresholds are
		// predicted from endTime to endTime plus this.
		long dayInMilsec = predictionDays * 24 * 60 * 60 * 1000L;
		try {
			long start = 0;
			Map<Integer, DTObject> mapAttributeDTObject = null;
			if (attrIds != null && attrIds.size() > 0) {
				// with prediction, all data is read to calculate thresholds
				if(predictionDays <= 0) {
					start = startTime;
				}					
				Map<Integer, DataPointList> mapDataPointList = getDataPointListForResource(resourceId, attrIds, start, endTime);			
				if (mapDataPointList != null && mapDataPointList.size() > 0) {
					if(predictionDays > 0) {
						mapAttributeDTObject = dtWrapper.calculataeDTForResourceMetrics(resourceId, mapDataPointList, dtType, bestPluginKey);							
					}
					for (Integer keyId : mapDataPointList.keySet()) {
						DataPointList mainDPList = mapDataPointList.get(keyId);
						if (mainDPList != null) {	
							if(predictionDays > 0) {
								mainDPList = mainDPList.getDataForTimeRange(startTime, endTime);
							}								
							Pair<DataPointList, DataPointList> pair = new Pair<DataPointList, DataPointList>(mainDPList, null);
							result.put(keyId, pair);				
							if (mapAttributeDTObject != null && mapAttributeDTObject.size() > 0) {
								DTObject lastDTObject = mapAttributeDTObject.get(keyId);
								if(lastDTObject != null) {
									// The estimated sampling interval of the trimmed series sets
									// the step of the predicted thresholds.
									long monitoringIntervalInMinutes = getMonitoringIntervalInMinutes(mainDPList);
									DataPointList predictiveDTList = dtWrapper.retrievePredictiveThresholds(endTime, endTime + dayInMilsec, monitoringIntervalInMinutes, lastDTObject);
									if(predictiveDTList != null) {
										// In baseline mode, each predicted point's value becomes
										// the midpoint of its thresholds, e.g. max 60 and min 40
										// give 50.
										if (predictionBaseLine) {
											DataPoint dp = predictiveDTList.begin();
											while (dp.next()) {
												dp.setValue((dp.getMaxThreshold()+dp.getMinThreshold())/2.0);
											}
										}
										pair.setsecond(predictiveDTList);
									}
								}		
							}
						}
					}				
				}
			}			 			
		}
		catch(Exception e) {
			logger.error("getResourceMetricsAndProjectionBaseLine failed: " + e.getMessage(), e);
			return null;
		}		
		return result;
	}
	
	/**
	 * With DT enabled, it reads extra months before startTime so thresholds have history, gets
	 * thresholds, trims the series to [startTime, endTime], and predicts thresholds from the
	 * newest data timestamp to endTime. Smoothing is applied last, to the trimmed series. A null
	 * fetch yields a pair of two nulls.
	 */
	public Pair<DataPointList, DataPointList> getMetricDataAndDT(long metricId, long startTime, long endTime, boolean dtEnabled,
			DTWrapper dtWrapper, DTProperties dtProperties, Long dtInterval, boolean smooth, double smoothPrecision, 
			boolean historicalMode,	DTType dtType, PlatformTracer tracer) {
		
		logger.debug("Getting timeline data for " + CommonUtils.getResourceId(metricId) + "." + CommonUtils.getAttributeKeyId(metricId));

		long startOfData = startTime;
		if (dtEnabled) {
			int monthsToGoBack = dtProperties.getDTProcessingMaxTimerangeInMonths();
			// Calendar arithmetic, e.g. a start on day 15 of the fourth month with 3 months back
			// gives day 15 of the first month.
			long backStartTime = getDateOffset(startTime, monthsToGoBack, Calendar.MONTH, true);
			// protect from negative value
			startOfData = Math.max(0, backStartTime);
		}
		DataPointList dpList = getDataPointList(metricId, startOfData, endTime, tracer);
		DataPointList predictiveDTList = null;
		if (dpList != null) {
			if(dtEnabled) {
				long maxTimestamp = dpList.getMaxTimeStamp();
				// With dtInterval set, the threshold window is the last dtInterval ms ending at
				// the newest point, clipped to [startTime, endTime], and skipped when it does not
				// overlap. For a start of 1000, an end of 5000, a newest point at 6000 and an
				// interval of 2000, the window 4000..6000 clips to 4000..5000.
				if(historicalMode) {
					long dtStartTime = startTime;
					long dtEndTime = endTime;
					boolean shouldRetriveDt = true;
					if (dtInterval != null) {
						dtEndTime = maxTimestamp;
						dtStartTime = dtEndTime - dtInterval;
						if(dtStartTime < endTime && dtEndTime > startTime) {
							if (dtStartTime < startTime) {
								dtStartTime = startTime;
							}
							if(dtEndTime > endTime) {
								dtEndTime = endTime;
							}
						}
						else {
							shouldRetriveDt = false;
						}
					}
					logger.debug("Getting Historical Thresholds for " + CommonUtils.getResourceId(metricId) + "." + CommonUtils.getAttributeKeyId(metricId));
					DTObject lastDtObject = null;
					if (shouldRetriveDt) {
						lastDtObject = dtWrapper.retrieveHistoricalThresholds(metricId, dpList, dtStartTime, dtEndTime, dtType);
					}
					// Trimming comes after threshold retrieval because the DT calls are given the
					// full fetched history.
					dpList = dpList.getDataForTimeRange(startTime, endTime);
					if(lastDtObject != null) {
						long monitoringIntervalInMinutes = getMonitoringIntervalInMinutes(dpList);
						predictiveDTList = dtWrapper.retrievePredictiveThresholds(maxTimestamp, endTime, monitoringIntervalInMinutes, lastDtObject);
					}
				}
				else {
					// Outside historical mode, only the last threshold over the range is retrieved
					// before trimming.
					DTObject lastDtObject = dtWrapper.retrieveLastHistoricalThreshold(metricId, dpList, startTime, endTime, dtType);
					dpList = dpList.getDataForTimeRange(startTime, endTime);
					if(lastDtObject != null) {
						long monitoringIntervalInMinutes = getMonitoringIntervalInMinutes(dpList);
						predictiveDTList = dtWrapper.retrievePredictiveThresholds(maxTimestamp, endTime, monitoringIntervalInMinutes, lastDtObject);
					}
				}
			}			
			if(smooth) {
				smoothDPList(dpList, smoothPrecision);
			}
		}
		return new Pair<DataPointList, DataPointList>(dpList, predictiveDTList);
	}
	
	/**
	 * Moves fromDate by offset units of the given Calendar field, backwards when the flag is true,
	 * in the default time zone. Field numbers outside 0..16 are rejected, and 0 is returned
	 * unchanged. Calendar is lenient by default, so setting month 1 minus 3 rolls back into the
	 * previous year.
	 */
	public long getDateOffset(long fromDate, int offset, int calendarFieldType, boolean trueIfBackFalseIfForth) {
		if (calendarFieldType < 0 || calendarFieldType > 16) { 
			throw new IllegalArgumentException("Incorrect Calendar field provided: " + calendarFieldType + ". Check java.util.Calendar specs.");
		}
		if(fromDate == 0) {
			return fromDate;
		}
		Calendar c = Calendar.getInstance();			
		c.setTimeInMillis(fromDate);
		offset = trueIfBackFalseIfForth ? -offset : offset;
		c.set(calendarFieldType, c.get(calendarFieldType) + offset);
		return c.getTimeInMillis();
	}
	
	/**
	 * Estimates the sampling step as the median of up to 99 most recent consecutive gaps, in
	 * minutes and rounded up; it returns 5 for fewer than two points. Gaps of 300000, 300000 and
	 * 360000 ms give a median of 300000, which is 5. With an even count, 300000 and 360000 average
	 * to 330000, which is 5.5 and rounds up to 6.
	 */
	private long getMonitoringIntervalInMinutes(DataPointList dataPointList) {
		assert dataPointList != null;
		long[] timeStamps = dataPointList.getTimeStamps();
		if (timeStamps.length < 2) {
			return 5; // if list contains 0 or 1 value
		}
		// we take sub array of 100 values for the calculations
		int size = timeStamps.length > 100 ? 100 : timeStamps.length; 
		// Differences are taken from the newest point backwards, so only the tail of the series
		// counts.
		long[] subArray = new long[size-1];
		for (int i = 0; i < size-1; i++) {
			subArray[i] = timeStamps[timeStamps.length - i - 1] - timeStamps[timeStamps.length - i - 2];
		}
		Arrays.sort(subArray);
		if (subArray.length % 2 == 0) {
			return (long)Math.ceil(1.0 * ((subArray[subArray.length/2] + subArray[subArray.length/2-1])/2.0) / 60000.0);
		} else {
			return (long)Math.ceil(1.0 * subArray[subArray.length / 2] / 60000.0);
		}
	}
	
	/**
	 * Stateless numeric helpers for histograms, placeholder future points and segment smoothing.
	 */
	private static class DataUtils
	{
	    /**
	     * Defaults to 25 intervals, each split into 30 subintervals.
	     */
	    public static MetricHistogramResult buildDistributionDensityHistogram(DataPointList dpl, boolean distribution) {
	    	final int N = 25;
	    	final int M = 30;
	        return buildDistributionDensityHistogram(dpl, N, M, distribution);
	    }
	    
	    /**
	     * The range comes from non-negative values only, and a null list is rejected. Each cell
	     * counts values in a window one interval q wide, the windows shifted by q/M. Every M
	     * consecutive cells are averaged and exposed as M*N+1 points in percent, or as cumulative
	     * fractions when distribution is true. Returns an empty result when no value is
	     * non-negative.
	     */
	    public static MetricHistogramResult buildDistributionDensityHistogram(DataPointList dpl, int numberOfIntervals, int numberOfSubintervals, boolean distribution) {
	    	if(dpl == null) {
	    		throw new IllegalArgumentException("The DataPointList is null");
	    	}

	    	final int N = numberOfIntervals;
	    	final int M = numberOfSubintervals;

	            double[] inputData = dpl.getValues();
	            double minValue = Double.POSITIVE_INFINITY;
	            double maxValue = Double.NEGATIVE_INFINITY;

	            for (double dp : inputData) {
	                if(dp >= 0.0) { // negative values don't count toward the range
	            		if (minValue > dp) {
	            			minValue = dp;
	            		}
	            		if (maxValue < dp) {
	            			maxValue = dp;
	            		}
	                }
	            }
	            if (minValue > maxValue) {
	                return new MetricHistogramResult(); // empty values
	            }
	            // The sort works in place on the array returned by getValues.
	            Arrays.sort(inputData); // <- the counting below relies on sorted input

	            // Widens a constant series so q is not zero, e.g. all values 5 give 4.99..5.01 and
	            // q = 0.02/25 = 0.0008.
	            if (maxValue == minValue) {
	                minValue -= 0.01;
	                maxValue += 0.01;
	            }
	            
	            // build values for X axis
	            double q = (maxValue - minValue) / N; // Step along an axis
	            double[] x = new double[M * (N + 2)];
	            for (int j = 0; j < M; j++) {
	            	for (int k = 0; k < N + 2; k++) {
	            		// Index M*k+j orders the grid so that each next index is q/M higher,
	            		// starting at minValue - q + q/M. With min 0, max 100, N 25 and M 30, q is
	            		// 4 and x[0] is about -3.87.
	            		x[M * k + j] = minValue - q + (double)(j + 1) / M * q + k * q;
	            	}
	            }

	            // Slightly optimized algorithm O(KlnK + K + NM)
                double[] y = new double[(N + 1) * M];
                // y[s] stands for the window [x[s], x[s+M]). Cells are visited in increasing s
                // with one pointer into the sorted data, so each value is read once; a value
                // placed at s is added to the M cells from s onward, as the inline note says. y[s]
                // is divided by the total count, negatives included, once the sweep leaves it.
                int inputIndx = 0;
                for (int j = 0; j < N + 1; j++) {
                    for (int k = 0; k < M; k++) {
                        while (inputIndx < inputData.length) {
                            double data = inputData[inputIndx];
                            if (data < x[M * j + k]) {
                                inputIndx++;
                                continue;
                            }
                            if (data >= x[M * (j + 1) + k]) {
                                break;
                            }
                            for (int i = M * j + k; i < M * (j + 1) + k; i++)		// +1 for all values that were copied to the next arrays, so we don't need additional cycle
                            {
                                y[i]++;
                            }
                            inputIndx++;
                        }
                        y[M * j + k] /= inputData.length;
                    }
                }

	            // Builds a smoothing for all values of built matrix.
	            double[] hsa = new double[M * N + 1];
	            // hsa[i] averages y[i] through y[i+M-1]; the last i, M*N, reads up to
	            // y[M*(N+1)-1], the final cell.
	            for (int i = 0; i <= M * N; i++) {
	            	hsa[i] = 0.0;
	                for (int j = 0; j < M; j++) {
	                    hsa[i] += y[i + j];
	                }
	                hsa[i] /= M;
	            }

	            int k = 0;
	            double[] values = new double[M * N + 1];
	            double[] probabilities = new double[M * N + 1];
	            // Takes grid points M-1 through M*(N+1)-1, giving M*N+1 points, each paired with
	            // the average starting M-1 cells earlier. Negative x values are clamped to 0 and
	            // probabilities are scaled to percent.
	            for (int i = M - 1; i < M * (N + 1); i++) {
	            	values[k] = x[i];
	            	probabilities[k] = hsa[i - (M - 1)];
	            	if(values[k] < 0) {
	            		values[k] = 0;
	            	}
	            	probabilities[k] *= 100;
	                k++;
	            }

	            double[] distributions = new double[probabilities.length];
	            double sumDistY = 0.0;
	            double tempSumDistY = 0.0;
	        	// The cumulative share is normalized by the total, and each percentile takes the
	        	// first x whose share exceeds 0.75, 0.90 or 0.95.
	        	for (int i = 0; i < probabilities.length; i++) {
	                sumDistY += probabilities[i];
	            }
	            
	            MetricHistogramResult mh = new MetricHistogramResult();
	        	for (int i = 0; i < probabilities.length; i++) {
	        		tempSumDistY += probabilities[i];
	        		distributions[i] = tempSumDistY / sumDistY;
	                if(mh.getX75_percentileValue() == null && distributions[i] > 0.75) {
	                	mh.setX75_percentileValue(values[i]);
	                }
	                if(mh.getX90_percentileValue() == null && distributions[i] > 0.90) {
	                	mh.setX90_percentileValue(values[i]);
	                }
	                if(mh.getX95_percentileValue() == null && distributions[i] > 0.95) {
	                	mh.setX95_percentileValue(values[i]);	                	
	                }
	            }   
	        	
	            Pair<double[], double[]> dataPoints = null;
	        	if(distribution) {
	        		dataPoints = new Pair<double[], double[]>(values, distributions);	        		
	        	}
	        	else {
	        		dataPoints = new Pair<double[], double[]>(values, probabilities);
	        	}
	            mh.setDataPoints(dataPoints);
	            
	            return mh;
	    }


	    /**
	     * Repeats the last value at four evenly spaced timestamps after endTime, e.g. endTime 0
	     * and futureRange 4000 give 1000, 2000, 3000 and 4000. An empty input yields an empty
	     * list.
	     */
	    public static DataPointList getFutureMetricDataList(DataPointList metricDataList, long endTime, long futureRange)
	    {
	        double[] values = metricDataList.getValues();
	        if (values.length == 0) {
	            return new DataPointList(new long[0], new double[0]);
	        }
	        final int dataPointCount = 4;
	        double[] futureValues = new double[dataPointCount];
	        long[] futureTimestamps = new long[dataPointCount];
	        double lastValue = values[values.length - 1];
	        for (int i = 0; i < dataPointCount; i++) {
	        	futureValues[i] = lastValue;
	        }
	        long step = futureRange / dataPointCount;
	        for (int i = 0; i < dataPointCount; i++) {
	            futureTimestamps[i] = endTime + (i + 1) * step;
	        }

	        return new DataPointList(futureTimestamps, futureValues);
	    }
	    
		/**
		 * Writes a centered moving average over [i-interval, i+interval], clipped to [begin, end],
		 * using a sliding sum. Each step drops the value leaving on the left and adds the one
		 * entering on the right. With interval 8 over 0..20, index 0 averages values 0..8 (9
		 * values) and index 10 averages 2..18 (17 values).
		 */
		public static void calculateSmoothValues(final DataPointList dpList, 
				final int begin, final int end, final int interval)
		{
			assert dpList != null && dpList.length() > 0;
			assert begin >= 0 && begin < dpList.length();
			assert end >= 0 && end < dpList.length();
			assert begin <= end;
			assert dpList.hasSmoothList();
			
			final double [] values = dpList.getValues();
			final double [] smoothValues = dpList.getSmoothValues();
			
			double sum = 0;
			int cnt = 0;
			
			// The initial window is the first point plus up to interval points to its right, but
			// never past end.
			final int right = Math.min(begin + interval, end);

			for (int i = begin; i <= right; i++) {
				sum += values[i];
			}
			cnt = right - begin + 1;
			assert cnt > 0;

			for (int i = begin; i <= end; i++) {
				if (i > begin) {
					if (i - interval - 1 >= begin) {
						sum -= values[i - interval - 1];
						cnt--;
					}
					if (i + interval <= end) {
						sum += values[i + interval];
						cnt++;
					}
				}
				smoothValues[i] = sum / cnt;
			}
		}
	}
}
