/*
 * After the inherited aggregate-metric update, derives placement flags for a cluster from cached
 * property and metric values and appends them as extra observations. Each check yields a Boolean
 * that is null when an input is missing. Null results are skipped, and true or false becomes 1 or
 * 0. Each flag's metric key is then bound to a metric id, flags that fail to bind are dropped, and
 * the rest go into one Observations batch that shares a single timestamp.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusterResourceCache extends VMResourceCache {
	private static final long serialVersionUID = 2085823257945034297L;

	private static final Logger logger = Logger.getLogger(ClusterResourceCache.class);

	public static final MetricKey PK_DRSCONFIG_ENABLED = MetricKeyReferences.getMetricKey("configuration|drsconfig|enabled");
	public static final MetricKey PK_DRSCONFIG_DEFAULTVMBEHAVIOR = MetricKeyReferences.getMetricKey("configuration|drsconfig|defaultVmBehavior");

	public ClusterResourceCache(ResourceCacheParam param) {
		super(param);
	}

	@Override
	public Observations updateAggregateMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations) {
		observations = super.updateAggregateMetrics(observations, metricIdsOfUpdatedObservations);
		return calculatePlacementMetrics(observations);
	}

	public Observations calculatePlacementMetrics(Observations observations) {
		// A positive lastTimestamp wins over the wall clock, so every flag in this batch carries
		// the same time as the cache's latest data.
		long timestamp = lastTimestamp > 0 ? lastTimestamp :System.currentTimeMillis();
		// Sized for the four flags that can be added below.
		List<MetricData> mdList = new ArrayList<MetricData>(4);

		Boolean value = isDrsEnabledAndFullyAutomated();
		if (value != null) {
			mdList.add(new MetricData(PlacementComputedMetrics.MK_DRS_ENABLED_AND_FULLY_AUTOMATED, timestamp, value ? 1d : 0d));
		}

		// The threshold is read once and shared by the three workload checks. If it is null, each
		// of those checks returns null and none of those flags is published.
		Double workloadNongreenThreshold = BadgeUtils.getNonGreenWorkloadThreshold(getBadgeThresholdSettingsForResource());

		value = isCpuWorkloadNonGreen(workloadNongreenThreshold);
		if (value != null) {
			mdList.add(new MetricData(PlacementComputedMetrics.MK_CPU_WORKLOAD_IS_IN_NONGREEN_ZONE, timestamp, value ? 1d : 0d));
		}

		value = isMemWorkloadNonGreen(workloadNongreenThreshold);
		if (value != null) {
			mdList.add(new MetricData(PlacementComputedMetrics.MK_MEM_WORKLOAD_IS_IN_NONGREEN_ZONE, timestamp, value ? 1d : 0d));
		}

		// This re-runs the CPU and memory checks rather than reusing the two results above, so it
		// repeats their logging.
		value = isGreenForWLP(workloadNongreenThreshold);
		if (value != null) {
			mdList.add(new MetricData(PlacementComputedMetrics.MK_SUMMARY_IS_GREEN_FOR_WLP, timestamp, value ? 1d : 0d));
		}

		// appending the new metrics
		if (mdList.size() > 0) {
			// The first pass binds ids and counts successes so the arrays can be sized exactly;
			// for example, four flags with one failed binding gives count 3.
			int count = 0;
			for (MetricData md : mdList) {
				Integer metricId = bindMetric(md.getMetricKey(), false);
				if (metricId == null || metricId <= 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Unable to publish " + md.getMetricKey() + " metric for resource " + resourceId);
					}
					continue;
				}
				md.setMetricId(metricId);
				count++;
			}
			if (count > 0) {
				Observations obs = new Observations(new long[count], new long[count], new double[count]);
				int i = 0;
				for (MetricData md : mdList) {
					Integer metricId = md.getMetricId();
					// This uses the same test as the first pass, so i never exceeds count.
					if (metricId == null || metricId <= 0) {
						continue;
					}
					// The attribute id packs the resource id together with the bound metric id.
					obs.attrIds[i] = CommonUtils.convertToMetricId(resourceId, metricId);
					obs.timestamps[i] = timestamp;
					obs.values[i] = md.getValue();
					i++;
				}
				observations = observations.appendObservations(obs);
				if (logger.isInfoEnabled()) {
					logger.info("Appended " + obs.size() + " observations for resource " + resourceId);
				}
			}
		}

		return observations;
	}

	/**
	 * Returns null when either property's last string value is unavailable. The comparison is
	 * case-insensitive, so "TRUE" with "FULLYAUTOMATED" gives true, while "true" with
	 * "partiallyAutomated" gives false.
	 */
	private Boolean isDrsEnabledAndFullyAutomated() {

		String drsEnabledValue = null;
		String drsBehaviorValue = null;

		PropertyCache drsEnabledProp = getPropertyCache(PK_DRSCONFIG_ENABLED);
		if (drsEnabledProp != null) {
			drsEnabledValue = drsEnabledProp.getLastStrValue();
		}

		PropertyCache drsBehaviorProp = getPropertyCache(PK_DRSCONFIG_DEFAULTVMBEHAVIOR);
		if (drsBehaviorProp != null) {
			drsBehaviorValue = drsBehaviorProp.getLastStrValue();
		}

		if (drsEnabledValue == null || drsBehaviorValue == null) {
			if (logger.isInfoEnabled()) {
				logger.info("Cannot get the last value for either of the properties " + PK_DRSCONFIG_ENABLED.getMetric() + " or " + PK_DRSCONFIG_DEFAULTVMBEHAVIOR.getMetric() + " for resource " +
						resourceId + ". This is either a transient problem or the properties are disabled in resource's effective policy");
			}
			return null;
		}
		return "true".equalsIgnoreCase(drsEnabledValue) && "fullyAutomated".equalsIgnoreCase(drsBehaviorValue);
	}

	private Boolean isCpuWorkloadNonGreen(Double threshold) {
		return metricEqualsOrExceedsThreshold(PlacementComputedMetrics.MK_CPU_WORKLOAD, threshold);
	}

	private Boolean isMemWorkloadNonGreen(Double threshold) {
		return metricEqualsOrExceedsThreshold(PlacementComputedMetrics.MK_MEM_WORKLOAD, threshold);
	}

	/**
	 * Green only when both checks are known and both are below the threshold; one unknown check
	 * makes the result null.
	 */
	private Boolean isGreenForWLP(Double threshold) {
		Boolean cpuNonGreen = isCpuWorkloadNonGreen(threshold);
		Boolean memNonGreen = isMemWorkloadNonGreen(threshold);
		if (cpuNonGreen == null || memNonGreen == null) {
			if (logger.isInfoEnabled()) {
				logger.info("Cannot determine value for " + PlacementComputedMetrics.MK_SUMMARY_IS_GREEN_FOR_WLP.getMetric());
			}
			return null;
		}
		return !cpuNonGreen && !memNonGreen;
	}

	/**
	 * The comparison is inclusive, so a last value of 75 against a threshold of 75 gives true. A
	 * null threshold is logged as an error, while a missing cache or value is logged at info
	 * level.
	 */
	private Boolean metricEqualsOrExceedsThreshold(MetricKey metricKey, Double threshold) {
		if (threshold == null) {
			logger.error("Cannot test metric " + metricKey + " against null threshold for resource " + resourceId);
			return null;
		}

		AttributeCache attributeCache = getAttributeCache(metricKey);
		Double value = attributeCache != null ? attributeCache.getLastValue() : null;

		if (value == null) {
			if (logger.isInfoEnabled()) {
				logger.info("Cannot get last value of " + metricKey.getMetric() +
						" for resource " + resourceId + ". This is either a transient problem or the metric is disabled in resource's effective policy");
			}
			return null;
		}
		return value >= threshold;
	}
}
