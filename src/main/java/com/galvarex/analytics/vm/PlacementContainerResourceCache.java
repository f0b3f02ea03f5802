/*
 * Publishes a 0/1 "summary|rebalance_recommended" observation for a VM-family container each time
 * its aggregate metrics are updated. The decision compares a headroom percentage threshold against
 * figures from a PlacementComputedMetrics helper and against this resource's own CPU and memory
 * workload. The threshold is read from the resource's policy once preload completes, and it is
 * carried to other copies through the Geode delta methods, guarded by a status bit. The helper is
 * transient and is only built lazily inside calculatePlacementMetrics. Until then, the
 * resolveEntries and computed-result hooks only run the superclass logic and skip forwarding.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationMinimumHeadroomSettings;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.geode.DataSerializer;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

public class PlacementContainerResourceCache extends VMResourceCache {
	private static final long serialVersionUID = -4354457549024104167L;
	private static final Logger logger = Logger.getLogger(PlacementContainerResourceCache.class);
	private static final ResourceKindKey resourceKindKey = VMConstants.ALL_RESOURCE_KIND_KEY;

	/**
	 * Bit OR-ed into gemFireDeltaStatusFlag when the threshold changes. toDelta writes the
	 * threshold only when this bit is set, and fromDelta reads it only when the status int it
	 * reads carries the bit, so both sides must test the same mask.
	 */
	private static final int flagClusterHeadroomPercentThresholdChd = 0x00040000;

	public static final MetricKey MK_SUMMARY_REBALANCE_RECOMMENDED = MetricKeyReferences.getMetricKey("summary|rebalance_recommended");

	/**
	 * Stays null until loadClusterHeadroomPercentThreshold or the setter supplies a value. While
	 * it is null, calculatePlacementMetrics returns the observations untouched, so no rebalance
	 * metric is emitted.
	 */
	private volatile Double clusterHeadroomPercentThreshold = null;

	/**
	 * Not serialized, so after deserialization this is null. It is recreated in
	 * calculatePlacementMetrics; until that happens, the two forwarding overrides below do nothing
	 * extra.
	 */
	private transient PlacementComputedMetrics placementComputedMetrics = null;

	public PlacementContainerResourceCache(ResourceCacheParam param) {
		super(param);
	}
	
	void setPlacementComputedMetrics(PlacementComputedMetrics placementComputedMetrics) {
		this.placementComputedMetrics = placementComputedMetrics;
	}
	
	/**
	 * Marks the delta bit as well as storing the value, so the next toDelta ships the new
	 * threshold.
	 */
	void setClusterHeadroomPercentThreshold(double clusterHeadroomPercentThreshold) {
		this.clusterHeadroomPercentThreshold = clusterHeadroomPercentThreshold;
		gemFireDeltaStatusFlag |= flagClusterHeadroomPercentThresholdChd;
	}
	
	/**
	 * The superclass resolves its own entries first; the placement helper then adds its requests
	 * to the same wrapper, but only if it has already been created.
	 */
	@Override
	public void resolveEntries(ComputedAndSystemMetricsParamWrapper paramWrapper) {
    	super.resolveEntries(paramWrapper);
        if(placementComputedMetrics != null) {
    		placementComputedMetrics.resolveEntries(paramWrapper);
    	}
    }
    
	/**
	 * Only the computedMetrics part of the result is handed to the placement helper, after the
	 * superclass has consumed the whole result.
	 */
	@Override
    public void setComputedAndSystemMetricsResult(ComputedAndSystemMetricsParamWrapper.ComputedAndSystemMetricsParam request, ComputedAndSystemMetricsResult.ComputedAndSystemMetrics result) {
    	super.setComputedAndSystemMetricsResult(request, result);
    	if(placementComputedMetrics != null) {
    		placementComputedMetrics.setComputedMetricsResult(result.computedMetrics);
    	}
    }
	
	
	/**
	 * Placement runs on the observations the superclass returns, so the rebalance observation is
	 * appended after the regular aggregates.
	 */
	@Override
	public Observations updateAggregateMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations){
		observations = super.updateAggregateMetrics(observations, metricIdsOfUpdatedObservations);
		return calculatePlacementMetrics(observations);
	}

	/**
	 * Returns the given observations, with at most one extra rebalance observation appended. It
	 * returns them unchanged if the threshold is missing, if any of the ten inputs gathered below
	 * is null, or if the non-green workload threshold is not positive.
	 */
	public Observations calculatePlacementMetrics(Observations observations) {
		if (clusterHeadroomPercentThreshold == null) {
			logger.error("Cluster headroom threshold not available for resource " + resourceId + ". Not generating placement related metrics");
			return observations;
		}
		if (logger.isInfoEnabled()) {
		    logger.info("Resource " + resourceId + ": clusterHeadroomPercentThreshold = " + clusterHeadroomPercentThreshold);
		}
		
		if(placementComputedMetrics == null) {
			placementComputedMetrics = new PlacementComputedMetrics(this);
		}
		
		Boolean allClustersHaveDrsEnabledAndFullyAutomated = placementComputedMetrics.isAllDescendantClustersHaveDrsEnabledAndFullyAutomated();
		if (logger.isInfoEnabled()) {
			logger.info("Resource " + resourceId + ": allClustersHaveDrsEnabledAndFullyAutomated = " + allClustersHaveDrsEnabledAndFullyAutomated);
		}

		Double minClusterAvailableCPUCapacity = placementComputedMetrics.getMinClusterAvailableCpuCapacity();
		if (logger.isInfoEnabled()) {
			logger.info("Resource " + resourceId + ": minClusterAvailableCPUCapacity = " + minClusterAvailableCPUCapacity);
		}
		
		Boolean atleastOneClusterCPUWorkloadNonGreen = placementComputedMetrics.isAnyClusterCpuWorkloadNongreen();
		if (logger.isInfoEnabled()) {
			logger.info("Resource " + resourceId + ": atleastOneClusterCPUWorkloadNonGreen = " + atleastOneClusterCPUWorkloadNonGreen);
		}

		Double minClusterAvailableMemCapacity = placementComputedMetrics.getMinClusterAvailableMemCapacity();
		if (logger.isInfoEnabled()) {
			logger.info("Resource" + resourceId + ": minClusterAvailableMemCapacity = " + minClusterAvailableMemCapacity);
		}
		
		Boolean atleastOneClusterMemWorkloadNonGreen = placementComputedMetrics.isAnyClusterMemWorkloadNongreen();
		if (logger.isInfoEnabled()) {
			logger.info("Resource " + resourceId + ": atleastOneClusterMemWorkloadNonGreen = " + atleastOneClusterMemWorkloadNonGreen);
		}
		
		// The container's own CPU workload is the last value held in its attribute cache for this
		// key. A missing cache yields null, which later aborts the calculation.
		AttributeCache attributeCache = getAttributeCache(PlacementComputedMetrics.MK_CPU_WORKLOAD); // negative value is possible
		Double cpuWorkload = attributeCache != null ? attributeCache.getLastValue() : null;
		if (logger.isInfoEnabled()) {
		    logger.info("Resource " + resourceId + ": cpu workload = " + cpuWorkload);
		}
		
		attributeCache = getAttributeCache(PlacementComputedMetrics.MK_MEM_WORKLOAD); // negative value is possible
		Double memWorkload = attributeCache != null ? attributeCache.getLastValue() : null;
		if (logger.isInfoEnabled()) {
		    logger.info("Resource " + resourceId + ": mem workload = " + memWorkload);
		}
		
		// Derived from this resource's badge threshold settings, and used as the upper bound the
		// container's own workloads must stay below.
		Double workloadNonGreenThreshold = BadgeUtils.getNonGreenWorkloadThreshold(getBadgeThresholdSettingsForResource());
		if (logger.isInfoEnabled()) {
		    logger.info("Resource " + resourceId + ": workloadNonGreenThreshold = " + workloadNonGreenThreshold);
		}
		
		Boolean areThereMoreThanOneDescendantDRSClusters = placementComputedMetrics.areThereMoreThanOneDescendantDRSClusters();
		if (logger.isInfoEnabled()) {
		    logger.info("Resource "+resourceId+": areThereMoreThanOneDescendantDRSClusters = "+areThereMoreThanOneDescendantDRSClusters);
		}
		
		Boolean isAnyClusterGreenForWLP = placementComputedMetrics.isAnyClusterGreenForWLP();
		if (logger.isInfoEnabled()) {
		    logger.info("Resource "+resourceId+": isAnyClusterGreenForWLP = " + isAnyClusterGreenForWLP);
		}
		
		
		// Any single missing input stops the calculation, so a partially available set never
		// produces a 0 value.
		if(allClustersHaveDrsEnabledAndFullyAutomated == null || minClusterAvailableCPUCapacity == null || atleastOneClusterCPUWorkloadNonGreen == null ||
		   minClusterAvailableMemCapacity == null || atleastOneClusterMemWorkloadNonGreen == null || cpuWorkload == null || memWorkload == null || 
		   workloadNonGreenThreshold == null || areThereMoreThanOneDescendantDRSClusters == null || isAnyClusterGreenForWLP == null) {
			logger.error("One or more inputs are not available to calculate placement metric for resource " + resourceId);
			return observations;
		}
		
		// A threshold of zero or below is rejected, because no workload could then count as under
		// it.
		if (workloadNonGreenThreshold <= 0.0d) {
			logger.error("workloadNonGreenThreshold of " + workloadNonGreenThreshold + " is out of legal range for resource " + resourceId + ".  Not generating placement related metrics");
			return observations;
		}
		
		// Negative workloads are clamped to zero, so available capacity never exceeds 100.
		if (cpuWorkload < 0.0d) {
			logger.warn("Resource " + resourceId + " has negative cpuWorkload: " + cpuWorkload + ". Using zero instead");
			cpuWorkload = 0.0d;
		}
		
		if (memWorkload < 0.0d) {
			logger.warn("Resource " + resourceId + " has negative memWorkload: " + memWorkload + ". Using zero instead");
			memWorkload = 0.0d;
		}
		
		// Available capacity is the complement of workload on a 0–100 scale; for example, a CPU
		// workload of 35 gives 65.
		double availableCpuCapacity = 100 - cpuWorkload;
		double availableMemCapacity = 100 - memWorkload;

		double rebalanceRecommended = 0.0d;        	
		// Needs more than one DRS cluster, all fully automated, at least one cluster under stress,
		// at least one cluster green for WLP, and the container itself having headroom in both CPU
		// and memory. Example with threshold 20 and non-green 70: a min cluster CPU availability
		// of 15 (<20) counts as stress; container CPU 35 gives available 65 ≥ 20 and 35 < 70;
		// memory 40 gives 60 ≥ 20 and 40 < 70, so the result is 1.0.
		if (areThereMoreThanOneDescendantDRSClusters && allClustersHaveDrsEnabledAndFullyAutomated &&
			(minClusterAvailableCPUCapacity < clusterHeadroomPercentThreshold || atleastOneClusterCPUWorkloadNonGreen ||
			 minClusterAvailableMemCapacity < clusterHeadroomPercentThreshold || atleastOneClusterMemWorkloadNonGreen) &&
			isAnyClusterGreenForWLP && availableCpuCapacity >= clusterHeadroomPercentThreshold && cpuWorkload < workloadNonGreenThreshold && 
			availableMemCapacity >= clusterHeadroomPercentThreshold && memWorkload < workloadNonGreenThreshold) {
			rebalanceRecommended = 1.0d;
		}
		if (logger.isInfoEnabled()) {
			logger.info("Resource " + resourceId + ": rebalance is " + (rebalanceRecommended == 0.0d ? "not " : "") + "recommended");
		}
		
		// A null or non-positive id means the metric could not be bound; the result is then only
		// logged at debug level and not published.
		Integer metricId = bindMetric(MK_SUMMARY_REBALANCE_RECOMMENDED, false);
		if (metricId != null && metricId > 0){
			// One-element parallel arrays, with the attribute id combining resourceId and the
			// bound metric id.
			Observations obs = new Observations(new long[1], new long[1], new double[1]);
			obs.attrIds[0] = CommonUtils.convertToMetricId(resourceId, metricId);
			// Uses the resource's last timestamp when it is positive, otherwise the current
			// wall-clock time.
			obs.timestamps[0] = (lastTimestamp > 0) ? lastTimestamp : System.currentTimeMillis();
			obs.values[0] = rebalanceRecommended;
			// appendObservations returns the combined set, which must be reassigned for the caller
			// to see the new point.
			observations = observations.appendObservations(obs);
			if (logger.isInfoEnabled()){
				logger.info("Appended " + obs.size() + " observations for resource " + resourceId);
			}	        	
		}else{
			if (logger.isDebugEnabled()){
	        	logger.debug("Unable to publish " + MK_SUMMARY_REBALANCE_RECOMMENDED + " metric for resource " + resourceId);
	        }
		}
		
		return observations;
	}

	/**
	 * Once the superclass preload finishes, the resource's policy id is looked up in the alert
	 * symptom assignment cache and the headroom threshold is loaded from that policy.
	 */
	@Override
	public void resourcePreloadCompleted(ResourceCache prevResourceCache, Boolean isHistoricMode) {
		super.resourcePreloadCompleted(prevResourceCache, isHistoricMode);
		if (logger.isInfoEnabled()){
			logger.info("Loading cluster headroom threshold for resource " + resourceId);
		}
		UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdForResourceFromCache(resourceId);
		loadClusterHeadroomPercentThreshold(policyId);		
	}
	
	/**
	 * Requests only the WORKLOAD_MINIMUM_HEADROOM element for the all-kinds key. An empty settings
	 * map, a missing kind entry or a missing element each logs an error and returns, leaving the
	 * previous threshold (possibly null) in place. Only a successful load sets the delta bit.
	 */
	public void loadClusterHeadroomPercentThreshold(UUID policyId){
		Policy policy = AnalyticsEngine.getPolicyService().getPolicyElements(policyId, resourceKindKey, Collections.singleton(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM));
		Map<ResourceKindKey,Map<PolicyElementType,PolicyElementBase>> policySettingsMap = policy.getSettings();
		if (MapUtils.isEmpty(policySettingsMap)) {
			logger.error(String.format("Cannot retrieve policy settings for resource %d, policy %s", resourceId, policyId));
			return;
		}
		
		Map<PolicyElementType, PolicyElementBase> policyElementMap = policySettingsMap.get(resourceKindKey);
		if (MapUtils.isEmpty(policyElementMap)) {
			logger.error(String.format("Cannot retrieve policy element details for resource %d, policy %s, resource kind key %s",
					resourceId, policyId, resourceKindKey));
			return;
		}
		
		// The element stored under this type is cast directly to the headroom settings class.
		WorkloadAutomationMinimumHeadroomSettings headroomSettings = 
				(WorkloadAutomationMinimumHeadroomSettings) policyElementMap.get(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM);
		if (headroomSettings == null) {
			logger.error(String.format("Cannot retrieve cluster headroom threshold for resource %d, policy %s", resourceId, policyId));
			return;
		}
		
		clusterHeadroomPercentThreshold = headroomSettings.getMinimumHeadroomPercentThreshold();
		gemFireDeltaStatusFlag |= flagClusterHeadroomPercentThresholdChd;
	}
	
	/**
	 * Reads the superclass delta first, then this class's status int, mirroring the write order in
	 * toDelta. An InvalidDeltaException is logged and rethrown, while any other Throwable is
	 * logged at fatal level and not propagated.
	 */
	@Override
    public void fromDelta(DataInput in) throws IOException, InvalidDeltaException
    {
    	super.fromDelta(in);
    	try {
	    	int status = in.readInt();
	    	if( (status & flagClusterHeadroomPercentThresholdChd) > 0 ) {
	    		clusterHeadroomPercentThreshold = (Double) DataSerializer.readObject(in);
	    	}
        } catch(InvalidDeltaException ex) {
            logger.warn("fromDelta invalid delta for resId:" + resourceId, ex);
            throw ex;
        } catch(Throwable t) {
        	logger.fatal("fromDelta failed: " + t.getMessage() + " for resourceId:" + resourceId, t);
        }
     }

     /**
      * Writes the whole gemFireDeltaStatusFlag int after the superclass data, then the boxed
      * threshold through DataSerializer only when the threshold bit is set.
      */
     @Override
     public void toDelta(DataOutput out) throws IOException
     {
    	super.toDelta(out);
        try {
        	out.writeInt(gemFireDeltaStatusFlag);
        	if( (gemFireDeltaStatusFlag & flagClusterHeadroomPercentThresholdChd) > 0) {
        		DataSerializer.writeObject(clusterHeadroomPercentThreshold, out);
        	}
        } catch(Throwable t) {
        	logger.fatal("toDelta failed: " + t.getMessage() +" for resourceId:" + resourceId, t);
        }
     }
}
