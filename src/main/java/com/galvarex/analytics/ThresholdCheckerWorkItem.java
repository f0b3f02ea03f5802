/*
 * Runs one threshold-checking pass for a single resource's forwarded data and then persists the
 * result. The pass locks the resource, finds its local cache and, in checkThresholdAndHealth,
 * binds incoming metrics to ids. It then adds derived observations (badges, aggregates, group,
 * computed, health, anomaly, compliance, alert and abnormality metrics) and checks thresholds on
 * each batch as it arrives. The combined batch is written back into the ForwardData. After
 * unlocking, run saves that batch to FSDB. The static calculations gather timing and size figures
 * for each stage, and callers read them through the static getters.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.events.EventData;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.WorkItem;
import com.galvarex.analytics.capacity.CapacityMetricCacheUtil;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeIdLastKnownHolder;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.statistics.StatisticCalculation;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.galvarex.analytics.vm.ComplianceScoreCache;
import com.galvarex.analytics.vm.GroupResourceCache;
import com.vmware.vcops.fsdb.FsdbDaServer;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

public class ThresholdCheckerWorkItem extends WorkItem {
	private static final Logger logger = Logger.getLogger(ThresholdCheckerWorkItem.class.getName());
	private static final Logger zeroTimestampTrackingLogger = Logger.getLogger("ZERO_TIMESTAMP_LOGGER");
	/**
	 * Parent calculation for the whole run; the stage calculations below are registered under the
	 * same first name with a second name for their own stage.
	 */
	private static StatisticCalculation thresholdCheckingStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking").
																			  elements("IncomingObservationsSize").
																			  build();
	private static StatisticCalculation computedMetricsStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking", "SuperMetricComputation").
																			  elements("SuperMetricsCount").
																			  build();
	private static StatisticCalculation dataPersistStatisticCalculation =  StatisticCalculation.withJmx("OverallThresholdChecking", "StoreObservationToFSDB").
																			  elements("StoredObservationsSize").
																			  build();
	private static StatisticCalculation checkThresholdAndHealthStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking", "CheckThresholdAndHealth").
																			  elements("OutcomeObservationsSize").
																			  build();
	private static StatisticCalculation updateResourceCacheStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking", "UpdateResourceCache").
																			  elements("ModificationEstimateCount").
																			  build();
	private static StatisticCalculation managerAlertStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking", "ManageAlerts").
																			  build();
	private static StatisticCalculation updateSymptomsStatisticCalculation = StatisticCalculation.withJmx("OverallThresholdChecking", "UpdateSymptoms").
																			  build();

	/**
	 * Set by setEventHandler and dropped in setScheduled(false), so the free-resource callback
	 * fires at most once for each attachment.
	 */
	private ThresholdCheckerEventHandler handler = null;
	private ThresholdCheckerThreadPool.ResourceState resState = null;

	private final ForwardData forwardData;
	private final int resourceId;
	private long cycleNumber;

	/**
	 * Rejects null data up front because run, checkThresholdAndHealth and
	 * getForwardDataElementsCount all dereference forwardData without checking it again.
	 */
	public ThresholdCheckerWorkItem(ForwardData forwardData, long cycleNumber) {
		if (forwardData == null) {
			throw new IllegalArgumentException("Forward data cannot be null");
		}

		this.forwardData = forwardData;
		this.resourceId = forwardData.getResourceId();
		this.cycleNumber = cycleNumber;  
	}

	public int getResourceId() {
		return resourceId;
	}

	/**
	 * Each static getter delegates to getAndResetStatisticInfo on its calculation; run and
	 * checkThresholdAndHealth feed these calculations through updateStatistics.
	 */
	public static StatisticCalculation.StatisticInfo getThresholdCheckingStatisticInfo() {
		return thresholdCheckingStatisticCalculation.getAndResetStatisticInfo();
	}

	public static StatisticCalculation.StatisticInfo getComputedMetricsStatisticInfo() {
		return computedMetricsStatisticCalculation.getAndResetStatisticInfo();
	}

	public static StatisticCalculation.StatisticInfo getDataPersistStatisticInfo() {
		return dataPersistStatisticCalculation.getAndResetStatisticInfo();
	}

	public static StatisticCalculation.StatisticInfo getCheckThresholdAndHealthStatisticInfo() {
		return checkThresholdAndHealthStatisticCalculation.getAndResetStatisticInfo();
	}

	public static StatisticCalculation.StatisticInfo getUpdateResourceCacheStatisticInfo() {
		return updateResourceCacheStatisticCalculation.getAndResetStatisticInfo();
	}

	public static StatisticCalculation.StatisticInfo getManagerAlertsStatisticInfo() {
		return managerAlertStatisticCalculation.getAndResetStatisticInfo();
	}

    public static StatisticCalculation.StatisticInfo getUpdateSymptomsStatisticInfo() {
        return updateSymptomsStatisticCalculation.getAndResetStatisticInfo();
    }

	public long getCycleNumber() {
		return cycleNumber;
	}

	void setEventHandler(ThresholdCheckerEventHandler handler, ThresholdCheckerThreadPool.ResourceState resState) {
		this.handler = handler;
		this.resState = resState;
	}

	/**
	 * With no ResourceState attached, the resource counts as free.
	 */
	boolean isResourceFree() {
		return resState != null ? resState.isFree : true;
	}

	void setResourceOccupied() {
		if (resState != null) {
			resState.isFree = false;
		}
	}


	@Override
	public synchronized void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;

		if (!scheduled && handler != null) {
			handler.handleResourceIsFree(resourceId);
			handler = null;
			resState = null;
		}
	}

	/**
	 * Callers must hold the resource lock; run takes it through LockManager before calling here.
	 * The timestamp passed in is replaced several times, first by updateLastTimestamp and then by
	 * checkThreshold, and a final value of 0 ends the pass before any calculation starts.
	 */
	protected void checkThresholdAndHealth(ResourceCache resourceCache, ForwardData forwardData, long timestamp) {
		if (timestamp == 0) {
			zeroTimestampTrackingLogger.error("ForwardData collection timestamp of resource " + resourceId + " is 0.");
		}

		assert resourceCache != null;
		assert forwardData != null;

		// Raw metrics are kept only if bindMetric returns an id; the second argument tells it
		// whether the metric carries a string value. If none bind, the observations already on
		// forwardData are left as they are.
		List<MetricData> lstMetricData = forwardData.getMetricDataList();
		if (lstMetricData != null && !lstMetricData.isEmpty()) {
			List<MetricData> filteredLstMetricData = new ArrayList<MetricData>(lstMetricData.size());
			for (MetricData md : lstMetricData) {
				Integer metricId = resourceCache.bindMetric(md.getMetricKey(),  md.getStringValue() != null);
				if (metricId == null) {
					continue;
				}
				md.setMetricId(metricId);
				filteredLstMetricData.add(md);
			}
			if (filteredLstMetricData.size() > 0) {
				forwardData.setObservations(Observations.constructFromMDL3(resourceId, filteredLstMetricData));
				filteredLstMetricData.clear();
			}
		}

		// From here on, the timestamp is the one the cache keeps after merging this data, not the
		// raw collection time.
		timestamp = resourceCache.updateLastTimestamp(forwardData, timestamp);
		if (timestamp == 0) {
			zeroTimestampTrackingLogger.error("Updated timestamp for resource " + resourceId + " is 0.");
		}

		final long DELTA_IN_MILLISECONDS = 30 * 1000;
        // System metrics are due when the time since the last system calculation, plus 30 s of
        // slack, reaches the interval. Example: with a 5-minute interval (300000 ms), a last time
        // of 1000000 and a timestamp of 1270000 give 270000 + 30000 = 300000, so the computation
        // runs.
        boolean doSystemMetricComputation =
            ((timestamp - resourceCache.getSystemMetricTime()) + DELTA_IN_MILLISECONDS) >= 1000L * 60 * resourceCache.getSystemMetricCalcInterval();
        boolean poweredOff = resourceCache.checkIfResoucePoweredOff(forwardData);
        if (poweredOff) {
            resourceCache.setPoweredOff(true);
        }
		Observations observation = forwardData.getObservations();
		List<Observations> abnormalityObservations = new ArrayList<Observations>();
		long startProcessTime = 0;
		long updateSymptomsDuration = 0;

		EventData eventData = forwardData.getEventData();

		// The reloading flag is stored on the cache before processResourceStatus so that status
		// handling sees the current state.
		boolean isResourceReloading = AnalyticsEngine.isResourceReloading(resourceCache.getResourceId());
		resourceCache.setReloading(isResourceReloading);
		resourceCache.processResourceStatus(eventData, timestamp, forwardData.getAirId());
		
		// This is for Custom DataCenter resource, we need to calculate
		// its alerts, INVALID_METRICID is to let alert check only
		boolean dummyObservationAdded = false;
		// A custom datacenter with no observations gets a single placeholder value so that badge
		// computation and threshold checks still run for it.
		if (VMConstants.CUSTOM_DATACENTER_RESOURCE_KIND_KEY.equals(resourceCache.getResourceKindKey()) &&
			(observation == null || observation.size() == 0)) {
			long[] attrIds = { BadgeResourceCache.INVALID_METRICID };
			long[] timestamps = { forwardData.getCollectionTime() };
			double[] values = { 0 };
			observation = new Observations(attrIds, timestamps, values);
			dummyObservationAdded = true;
		}
		if (observation != null && observation.size() > 0) {
			if (logger.isDebugEnabled()) {
				startProcessTime = System.currentTimeMillis();
			}

			AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration(); 
			boolean isHistoricMode = config.isHistoricMode();
			Set<Long> metricIdsOfUpdatedObservations=null;
			// In historic mode, updateAggregateMetrics fills this set; afterwards only
			// observations for those metric ids are kept, and none at all when the set is empty.
			if(isHistoricMode) {
				metricIdsOfUpdatedObservations = new TreeSet<Long>();
			}
			
			Observations badgeObservations = resourceCache.computeBadges(observation, timestamp);
			if(badgeObservations != null && badgeObservations.size() > 0) {
				// Badges replace the placeholder outright and the flag is cleared, so the removal
				// after this block does not strip a real badge.
				if (dummyObservationAdded) {
					observation = badgeObservations;
					dummyObservationAdded = false;
				}
				else {
					observation = observation.appendObservations(badgeObservations);
				}
			}
	
			observation = resourceCache.updateAggregateMetrics(observation,metricIdsOfUpdatedObservations);
			long checkStart = System.currentTimeMillis();
			// Threshold checks put abnormality batches into abnormalityObservations; those batches
			// are appended to the output only near the end of the calculation block.
			timestamp = resourceCache.checkThreshold(observation, ResourceCache.MetricType.COMMON_METRIC, abnormalityObservations);
			updateSymptomsDuration += System.currentTimeMillis() - checkStart;
			
			if(isHistoricMode) {
				if(metricIdsOfUpdatedObservations.isEmpty()) {
					observation = null;
				} else {
					observation = observation.retainObservationsByMetricId(metricIdsOfUpdatedObservations);
				}
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Cycle=" + cycleNumber +
							". ResourceId=" + resourceCache.getResourceId() +
							". Process data observations, check static/dynamic thresholds, create alarms in " +
							(System.currentTimeMillis() - startProcessTime) + " ms");
			}
		}

		// The placeholder is still present only when no badges replaced it, so it is removed
		// before events see the observation count.
		if (dummyObservationAdded && observation != null) {
			observation = observation.removeObservations(Collections.singleton(0));
		}

		// Group metrics are computed only for group caches and only when system metrics are due.
		// Only the new group batch is threshold-checked, because the earlier observations were
		// already checked.
		if (doSystemMetricComputation && resourceCache instanceof GroupResourceCache) {
			GroupResourceCache customGroup = (GroupResourceCache)resourceCache;
			Observations groupObservations = customGroup.calculateGroupMetrics(timestamp);
			if(groupObservations != null && groupObservations.size() > 0) {
				// we append group metrics to previously processed observations
				observation = observation != null ? observation.appendObservations(groupObservations) : groupObservations;
				// ..and process once again
				long checkStart = System.currentTimeMillis();
				customGroup.checkThreshold(groupObservations, ResourceCache.MetricType.GROUP_METRIC, abnormalityObservations);
				updateSymptomsDuration += System.currentTimeMillis() - checkStart;
			}
		}
		
		long checkStart = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			startProcessTime = System.currentTimeMillis();
		}

		// Events are told whether this cycle carried no observations at all, after the placeholder
		// has been removed.
		boolean noObseravtionReceived = observation == null || observation.size() == 0;
		resourceCache.processEvents(eventData, timestamp, noObseravtionReceived);

		if (logger.isDebugEnabled()) {
			logger.debug("Cycle=" + cycleNumber +
						". ResourceId=" + resourceCache.getResourceId() +
						". Process events in " +
						(System.currentTimeMillis() - startProcessTime) + " ms");
		}

		PropertyChanges propertyChanges = forwardData.getPropertyChanges();
		resourceCache.checkRule(propertyChanges);
		// Symptom time covers event processing and property-rule checks together with every
		// threshold check.
		updateSymptomsDuration += System.currentTimeMillis() - checkStart;
		
		// Returning here skips beginCalculation, so no computed, health or alert metrics are
		// added. Whatever observations were set on forwardData during binding stay there and are
		// still saved by run.
		if (timestamp == 0) {
			zeroTimestampTrackingLogger.error("Timestamp of resource " + resourceId +
					" is 0, no attribute cache is loaded yet.");
			return;
		}

		assert timestamp != 0;

		// beginCalculation and endCalculation come as a pair; the finally block guarantees
		// endCalculation even if a step below throws.
		if(resourceCache.beginCalculation(timestamp)) {
			try {
				if (doSystemMetricComputation) {
					if (logger.isDebugEnabled()) {
						startProcessTime = System.currentTimeMillis();
					}

					long startTime = System.currentTimeMillis();
					// Computed metrics are timed and counted on every due cycle, including cycles
					// that produce nothing.
					Observations computedMetricObservations = resourceCache.calculateComputedMetrics(timestamp);
					computedMetricsStatisticCalculation.updateStatistics(
							System.currentTimeMillis() - startTime,
							computedMetricObservations != null ? computedMetricObservations.size() : 0);
					if (computedMetricObservations != null && computedMetricObservations.size() > 0) {
						// we append computed metrics to previously processed observations
						observation = observation != null ? observation.appendObservations(computedMetricObservations) : computedMetricObservations;
						// ..and process once again
						checkStart = System.currentTimeMillis();
						resourceCache.checkThreshold(computedMetricObservations, ResourceCache.MetricType.SUPER_METRIC, abnormalityObservations);
						updateSymptomsDuration += System.currentTimeMillis() - checkStart;
					}
	
					if (logger.isDebugEnabled()) {
						logger.debug("Cycle=" + cycleNumber +
									". ResourceId=" + resourceCache.getResourceId() +
									". Calculate super metrics in " +
									(System.currentTimeMillis() - startProcessTime) + " ms");
					}
				}

				CommonConstants.HealthState.fromHealth((int)resourceCache.getHealth());

				if (doSystemMetricComputation) {
					if (logger.isDebugEnabled()) {
						startProcessTime = System.currentTimeMillis();
					}

					Observations healthObservations = resourceCache.calculateHealth(timestamp);
					assert healthObservations != null;
					if(healthObservations.size() > 0) {
						// we append health to previously processed observations
						observation = observation != null ? observation.appendObservations(healthObservations) : healthObservations;
						// ..and process once again
						checkStart = System.currentTimeMillis();
						resourceCache.checkThreshold(healthObservations, ResourceCache.MetricType.SYSTEM_METRIC, abnormalityObservations);
						updateSymptomsDuration += System.currentTimeMillis() - checkStart;
					}
				}

				// Anomaly observations are calculated on every cycle, unlike health, computed and
				// alert metrics, which are gated by doSystemMetricComputation.
				Observations anomalyObservations = resourceCache.calculateAnomaly(timestamp);
				checkStart = System.currentTimeMillis();
				if (anomalyObservations != null && anomalyObservations.size() > 0) {
					observation = observation != null ? observation.appendObservations(anomalyObservations) : anomalyObservations;
					resourceCache.checkThreshold(anomalyObservations, ResourceCache.MetricType.COMMON_METRIC, abnormalityObservations);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Cycle=" + cycleNumber +
								". ResourceId=" + resourceCache.getResourceId() +
								". Calculate health/system metrics in " +
								(System.currentTimeMillis() - startProcessTime) + " ms");
				}

				// Outdated alarms are cancelled first, then alarms raised on power-off, before
				// comparison symptoms and alert management run.
				resourceCache.cancelOutdatedAlarms();

				if (poweredOff) {
					resourceCache.cancelAlarmsOnPowerOff();
				}

				if (logger.isDebugEnabled()) {
					startProcessTime = System.currentTimeMillis();
				}

				resourceCache.checkComparisonSymptoms(timestamp, false);

				if (logger.isDebugEnabled()) {
					logger.debug("Cycle=" + cycleNumber +
								". ResourceId=" + resourceCache.getResourceId() +
								". Check comparison symptoms in " +
								(System.currentTimeMillis() - startProcessTime) + " ms");
				}
				updateSymptomsDuration += System.currentTimeMillis() - checkStart;

				startProcessTime = System.currentTimeMillis();
				if (doSystemMetricComputation) {
					resourceCache.manageAlerts();
				}
				// The alert statistic is updated on every cycle with a count of 1, even when
				// manageAlerts was skipped.
				managerAlertStatisticCalculation.updateStatistics(System.currentTimeMillis() - startProcessTime, 1);
				if (logger.isDebugEnabled()) {
					logger.debug("Cycle=" + cycleNumber +
								". ResourceId=" + resourceCache.getResourceId() +
								". Manage alerts in " +	(System.currentTimeMillis() - startProcessTime) + " ms");
				}

				// Compliance metrics are produced locally only when ComplianceScoreCache reports
				// no registration.
				if (!ComplianceScoreCache.isVCMRegistered()) {
					Observations complianceObservations = resourceCache.getComplianceMetric(timestamp);
					if (complianceObservations != null && complianceObservations.size() > 0) {
						observation = observation != null ? observation.appendObservations(complianceObservations) : complianceObservations;
						checkStart = System.currentTimeMillis();
						resourceCache.checkThreshold(complianceObservations, ResourceCache.MetricType.COMMON_METRIC, abnormalityObservations);
						updateSymptomsDuration += System.currentTimeMillis() - checkStart;
					}
					if (doSystemMetricComputation) {
						resourceCache.manageComplianceProblemAlerts();
					}
				}
				if (doSystemMetricComputation) {
					Observations alertObservations = resourceCache.updateAlertMetrics();
					assert(alertObservations != null);

					if (alertObservations.size() > 0) {
						// we append alert metrics to previously processed observations
						observation = observation != null ? observation.appendObservations(alertObservations) : alertObservations;
						// ..and process once again
						checkStart = System.currentTimeMillis();
						resourceCache.checkThreshold(alertObservations, ResourceCache.MetricType.SYSTEM_METRIC, abnormalityObservations);
						updateSymptomsDuration += System.currentTimeMillis() - checkStart;
					}
				}

				// Abnormality batches collected from the earlier threshold checks are appended
				// here, after the alert metrics.
				for (Observations nextObservations : abnormalityObservations) {
					observation = observation != null ? observation.appendObservations(nextObservations) : nextObservations;
				}

	            boolean removed = resourceCache.clearExpiredChangeEvents();
				if (removed && logger.isInfoEnabled()) {
					logger.info("Cleared expired change events for resource :" + resourceId + " from resource cache");
				}

				// Published badges are appended last and threshold-checked like the other added
				// batches.
				Observations badgeObservations = resourceCache.publishBadges(timestamp);
				if(badgeObservations != null && badgeObservations.size() > 0) {
					// we append badge metrics to previously processed observations
					observation = observation != null ? observation.appendObservations(badgeObservations) : badgeObservations;
					checkStart = System.currentTimeMillis();
					resourceCache.checkThreshold(badgeObservations, ResourceCache.MetricType.COMMON_METRIC, abnormalityObservations);
					updateSymptomsDuration += System.currentTimeMillis() - checkStart;
				}
				
				// The combined batch replaces the ForwardData's observations; run later reads and
				// saves it.
				forwardData.setObservations(observation);
				updateSymptomsStatisticCalculation.updateStatistics(updateSymptomsDuration, 1);

			} finally {
				// Capacity caching runs only when observations exist. Its failures are logged and
				// not rethrown, so endCalculation is still reached.
				if(forwardData != null && forwardData.getObservations() != null) {
					Set<AttributeIdLastKnownHolder> attrs = CapacityMetricCacheUtil.getAttributesToBeCachedForCapacity(resourceCache);
					if(attrs != null && !attrs.isEmpty()) {
						try {
							CapacityMetricCacheUtil.addLastKnownDatapointToCapacityMetricCache(resourceId, attrs);
						} catch (Exception e) {
							logger.error("Failed to process collected data while adding last known datapoints for caching metrics for capacity precomputation for resource : " + resourceId, e);
						}
					}
				}
				resourceCache.endCalculation();
			}
		}
	}
	
	@Override
	public void run() {
		final long runStartTime = System.currentTimeMillis();
		int incomingObservationsSize = 0;
		ResourceCache resourceCache = null;
		Lock<Integer> lock = LockManager.lockResource(resourceId);
		if (lock!= null) { // lock was acquired
			try {
				// Geode's socket policy for this thread is set to false before the cache is
				// accessed.
				DistributedSystem.setThreadsSocketPolicy(false);
				
				resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
				if (resourceCache != null) {
					int getAirId = forwardData.getAirId();
					// An airId of -1 skips the AIR check. Any other id unknown to the cache causes
					// the data to be skipped, though it is still saved in the finally block.
					if (getAirId != -1 && !resourceCache.isKnownAIR(getAirId)){
						logger.info ("Unknown airId = " + getAirId + " ResourceId = " + resourceId);
					} else {
						assert resourceCache.isActive();

						// Threshold checking runs with the plugin loader as the context class
						// loader of this thread.
						Thread.currentThread().setContextClassLoader(AnalyticsMain.analytics.getDTPluginLoader().getClassLoader());
						long startTime = System.currentTimeMillis();
						try {
							// The element count is taken before processing and again afterwards,
							// so the incoming and outcome statistics can differ. Example: 4 raw
							// metrics that become 4 observations count as 8 before and 8 plus any
							// derived observations after.
							incomingObservationsSize = getForwardDataElementsCount();
							checkThresholdAndHealth(resourceCache, forwardData, forwardData.getCollectionTime());
						} finally {
							long endTime = System.currentTimeMillis();
							long duration = endTime - startTime;
							// Passes slower than 60000 ms are logged as a warning but still
							// counted.
							if ( duration > 60000) {
								logger.warn(String.format("checkThresholdAndHealth for resource %d took longer than 1 minute.", resourceId));
							}
							int outcomeObservationSize = getForwardDataElementsCount();
							checkThresholdAndHealthStatisticCalculation.updateStatistics(duration, outcomeObservationSize);
						}
					}
				} else if (logger.isInfoEnabled()) {
					logger.info("Check threshold is missed for resource " + resourceId + ", resource cache is null.");
					if (AnalyticsMain.analytics.getGemfireCommunicator().isResourceNotLoaded(resourceId)) {
						logger.info("Resource cache was not loaded because resource limit is reached, add more slices to load it: ResourceId=" + resourceId);
					}
				}
			} catch (Throwable e) {
				logger.error("An error occurred during checking thresholds for resource " + resourceId + ": " + ExceptionUtils.getMessage(e), e);
			} finally {
				if (resourceCache != null) {
					long startUpdate = System.currentTimeMillis();
					// The delta count is read before updateExistingResourceCache so the statistic
					// records how many changes were pushed.
					int flagCount = resourceCache.getDeltaCount();
					AnalyticsEngine.updateExistingResourceCache(resourceCache);
					updateResourceCacheStatisticCalculation.updateStatistics(System.currentTimeMillis() - startUpdate, flagCount);
				}
				// The lock is released before the FSDB write, so saving does not keep the resource
				// locked.
				LockManager.unlockResource(lock);

				Observations observations = forwardData.getObservations();
				int totalCount = (observations != null)? observations.size() : 0;
				long startTime = System.currentTimeMillis();
				PlatformResult saveResult = null;
				if (forwardData != null) {
					// With fixed partitioning, only non-empty observations are saved straight
					// through the local FSDB server. Otherwise the whole ForwardData goes through
					// the FSDB client.
					if (AnalyticsMain.analytics.getGemfireCommunicator().isFixedPartitioningEnabled()) {
						Observations observation = forwardData.getObservations();
						if (observation != null && observation.size() > 0) {
							FsdbDaServer fad = (FsdbDaServer)FsdbMain.fsdb.getServer();
							saveResult = fad.saveObservations(observations);
						}
					} else {
						saveResult = AnalyticsMain.analytics.getFsdbClient().saveForwardData(forwardData);
					}
				}
				// Elements count as persisted only when a save ran and did not fail completely. A
				// partial failure still counts the full total.
				int processedElementsCount = ((saveResult != null) && !saveResult.isFailedCompletely())? totalCount : 0;
				dataPersistStatisticCalculation.updateStatistics(System.currentTimeMillis() - startTime, processedElementsCount);
				thresholdCheckingStatisticCalculation.updateStatistics(System.currentTimeMillis() - runStartTime, incomingObservationsSize);
			}
		} else {
				logger.error("Unable to obtain lock within timeout for resourceId - " + resourceId + " and hence unable to do threshold checking");
		}
	}
	
	/**
	 * Sums converted observations and raw metric entries, treating a null list as 0. Example: 10
	 * observations and 3 metric data give 13.
	 */
	private int getForwardDataElementsCount() {
		Observations observations = forwardData.getObservations();
		List<MetricData> mdList = forwardData.getMetricDataList();
		return ((observations != null)? observations.size() : 0) + ((mdList != null)? mdList.size() : 0);
	}
}
