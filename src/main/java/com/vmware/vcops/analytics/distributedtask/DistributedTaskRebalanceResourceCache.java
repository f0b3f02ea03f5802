package com.vmware.vcops.analytics.distributedtask;

import com.galvarex.alive.common.util.SyncEvent;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Periodic task that rebalances the resource caches when slice sizes are uneven, or when a
 * rebalance is forced through triggerForceRebalance().
 */
public class DistributedTaskRebalanceResourceCache extends DistributedTask {

	private static final long serialVersionUID = 1874328408L;
	private final static int START_DELAY_IN_MILLIS = 2 * 60 * 60 * 1000; //2 hours
	private static final long REBALANCE_TASK_PERIOD_MILLIS = 2 * 60 * 60 * 1000; //2 hours
	/**
	 * Index of the force event in the array built by getEvents(); the two must stay in step.
	 */
	private static final int FORCE_REBALANCE_EVENT_ID = 2;

	private static final Logger logger = Logger.getLogger(DistributedTaskRebalanceResourceCache.class);

	private transient SyncEvent forceRebalanceEvent;
	
	public DistributedTaskRebalanceResourceCache() {
		super(DistributedTaskRebalanceResourceCache.class.getSimpleName());
	}

	protected void run() {
		// The loop keeps going only while the wait returns -1 or the force index. Any other result
		// ends run(), including the stop event at index 0.
		int result = waitForAnyEvent(REBALANCE_TASK_PERIOD_MILLIS);
		if (result == -1 || result == FORCE_REBALANCE_EVENT_ID) {
			do {
				
				/*Don't rebalance the resource distribution while a resource cache loading session (key -2) is in progress*/
				if(!AnalyticsMain.analytics.getGemfireCommunicator().getToLoadResources().containsKey(-2)) {
					boolean isRegionBalancingRequired = checkIfRebalanceIsRequired();
					
					// The required-check always runs first. When it returns true the force event
					// is not examined, but it is still reset below.
					if(isRegionBalancingRequired || forceRebalanceEvent.checkEvent()) {
						try{
							AnalyticsMain.analytics.getGemfireCommunicator().rebalanceResourceCaches();
							logger.info("Rebalancing cache operation succesfully invoked");
						}catch(Exception e){
							String msg = "Rebalancing of resource cache operation interrupted - " + ExceptionUtils.getMessage(e);
							logger.error(msg, e);
						}
						
						/*
						 * Reset the force rebalance event outside the try block,
						 * so that it is cleared even if the rebalance operation fails.
						 */
						forceRebalanceEvent.resetEvent();
						
					}
			}
			} while ((result = waitForAnyEvent(REBALANCE_TASK_PERIOD_MILLIS)) == -1 || result == FORCE_REBALANCE_EVENT_ID );
		}

	}

	@Override
	protected SyncEvent[] getEvents() {
		
		return new SyncEvent[] {getExecutor().getStopEvent(), rebalanceEvent, getForceRebalanceEvent() };
		
	}

	private boolean checkIfRebalanceIsRequired() {
		
		Map<String, Set<Integer>> resourceDistribution = AnalyticsEngine.getResourceCacheDistribution();
		List<Integer> resCountsInSlices = new ArrayList<Integer>();
		if(resourceDistribution != null && !resourceDistribution.isEmpty()) {
			/*Find the total number of resources across all the slices*/
			int totalNumberOfResources = 0;
			int numSlices = resourceDistribution.keySet().size();
			for(Set<Integer> res : resourceDistribution.values()) {
				if(res != null) {
					totalNumberOfResources+=res.size();					
				}
			}
			
			// numSlices is at least 1 because the map is non-empty. Null slices count in numSlices
			// but add nothing, which lowers the average.
			int avgNumResPerSlice = totalNumberOfResources/numSlices;
			int maxResourcesPerSlice = 1000;
			
			/*If average is more than the default capacity of a slice (1000), round it up to the next multiple of that capacity*/
			if(avgNumResPerSlice > 1000) {
				// An average of 2500 gives 1000 * (2 + 1) = 3000, so the threshold is 1500 and the
				// trigger difference is 750. An average of exactly 1000 keeps 1000.
				maxResourcesPerSlice = 1000 * ((avgNumResPerSlice)/(1000) + 1);
			}
			
			/*A slice holding more than half of the max resources per slice is loaded enough to consider rebalancing*/
			int minResourceThresholdForRebalance = maxResourcesPerSlice / 2;
			
			/*Trigger rebalance if the number of resources in slices differ by more than 25% of the max threshold*/
			int maxCountDifferenceToTriggerRebalance = maxResourcesPerSlice / 4;
			
			//Evaluate various parameters for deciding if rebalancing is required
			boolean areAllSlicesBelowThreshold = true;
			int minResourcesInSlice = Integer.MAX_VALUE;
			int maxResourcesInSlice = 0;
			
			/*Evaluate the parameters*/
			for (Set<Integer> res : resourceDistribution.values()) {
				if (res != null) {
					int resCount = res.size();
					if (resCount > minResourceThresholdForRebalance) {
						areAllSlicesBelowThreshold = false;
					}
					if (resCount < minResourcesInSlice) {
						minResourcesInSlice = resCount;
					}
					if (resCount > maxResourcesInSlice) {
						maxResourcesInSlice = resCount;
					}
					resCountsInSlices.add(res.size());
				}
			}
			
			/*No rebalance if every slice is below the threshold*/
			if(areAllSlicesBelowThreshold) {
				return false;
			}
			
			/*Trigger rebalance only if the number of resources in slices differ by more than 25% of the max threshold*/
			if(maxResourcesInSlice - minResourcesInSlice < maxCountDifferenceToTriggerRebalance) {
				return false;
			}

			/*Trigger rebalance*/
			return  true;
		}
		
		return false;
	}

	/**
	 * Created lazily because the field is transient and is null after deserialization.
	 */
	private SyncEvent getForceRebalanceEvent() {
		if (forceRebalanceEvent == null) {
			forceRebalanceEvent = new SyncEvent(false);
		}
		return forceRebalanceEvent;
	}

	public void triggerForceRebalance() {
		getForceRebalanceEvent().setEvent();
	}

}
