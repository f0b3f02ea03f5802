/*
 * Computes and applies a redistribution of unfinished distributed tasks across analytics slices.
 * getBalancingScheme counts unfinished tasks, asks the analytics client for the current instances,
 * gives each instance a quota, and records each slice's spare capacity below its quota. It then
 * walks each slice's unfinished tasks beyond its quota and assigns each one to a slice with spare
 * capacity in the scheme. rebalance takes a given or computed scheme, groups its moves by source
 * and target slice, and issues every stop call before any execute call.
 */
package com.vmware.vcops.analytics.distributedtask;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult.DistributedTaskInfo;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState.Status;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DistributedTaskBalancer {
    private static final Logger logger = Logger.getLogger(DistributedTaskBalancer.class);

    /**
     * Calculate the balancing scheme. Returns null if the calculation fails.
     * 
     * @param tasks tasks per slice
     * @return scheme of tasks to move
     */
    public DistributedTaskBalancingScheme getBalancingScheme(Map<String, List<DistributedTaskInfo>> tasks) {
	// Only unfinished tasks count; finished ones never take up quota or get moved.
	int taskCount = 0;

	DistributedTaskBalancingScheme scheme = null;

	try {
	    for (Map.Entry<String, List<DistributedTaskInfo>> e : tasks.entrySet()) {
		for (DistributedTaskInfo i : e.getValue()) {
		    if (i.state.getStatus() != Status.FINISHED) {
			taskCount++;
		    }
		}
	    }

	    List<AnalyticsInstances.AnalyticsInstance> instances = AnalyticsMain.analytics.getInitParam().analyticsClient
		    .getAnalyticsInstances().getAnalyticsInstances();

	    Map<String, Integer> taskCountPerSlice = new HashMap<String, Integer>();
	    Map<String, Integer> freeSlices = new HashMap<String, Integer>();

	    int instanceCount = instances.size();
	    for (AnalyticsInstances.AnalyticsInstance instance : instances) {
		String sliceName = instance.getAnalyticsName();

		// Ceiling of the remaining tasks over the remaining instances; for 7 tasks on 3 instances
		// the quotas are 3, then 4/2=2, then 2/1=2, so they sum to the total.
		int taskPerSlice = taskCount / instanceCount + ((taskCount % instanceCount > 0) ? 1 : 0);

		taskCountPerSlice.put(sliceName, taskPerSlice);

		taskCount -= taskPerSlice;
		instanceCount--;

		List<DistributedTaskInfo> list = tasks.get(sliceName);

		// A value of -1 marks a slice at or above its quota, which is left out of freeSlices; a
		// slice with no task list gets its whole quota as spare capacity.
		int count = -1;
		if (list == null) {
		    count = taskPerSlice;
		} else {
		    int runningTaskCount = 0;
		    for (DistributedTaskInfo info : list) {
			if (info.state.getStatus() != Status.FINISHED) {
			    runningTaskCount++;
			}
		    }

		    if (runningTaskCount < taskPerSlice) {
			count = taskPerSlice - runningTaskCount;
		    }
		}

		if (count != -1) {
		    freeSlices.put(sliceName, count);
		}
	    }

	    scheme = new DistributedTaskBalancingScheme();

	    // Moving tasks and filling
	    for (Map.Entry<String, List<DistributedTaskInfo>> entry : tasks.entrySet()) {
		List<DistributedTaskInfo> list = entry.getValue();
		// Slices that hold tasks but are not among the current instances get no quota and are
		// skipped.
		if (taskCountPerSlice.get(entry.getKey()) == null)
		    continue;

		int taskPerSlice = taskCountPerSlice.get(entry.getKey());

		// The list size also counts finished tasks, so this only pre-filters; the real quota check
		// is the counter below.
		if (list.size() > taskPerSlice) {
		    int c = 0;
		    for (DistributedTaskInfo info : list) {

			// Short-circuiting means c counts only unfinished tasks, so the first taskPerSlice
			// unfinished tasks stay and every later one is moved.
			if (info.state.getStatus() != Status.FINISHED && ++c > taskPerSlice) {
			    Iterator<Map.Entry<String, Integer>> it = freeSlices.entrySet().iterator();

			    if (it.hasNext()) {
				// full free slices are dropped until one with spare capacity is found
				String toSlice = it.next().getKey();
				String fromSlice = info.state.getExecutorName();
				Integer value = freeSlices.get(toSlice);
				while (value <= 0 && it.hasNext()) {
				    it.remove();
				    toSlice = it.next().getKey();
				    value = freeSlices.get(toSlice);
				}
				// The chosen target's spare capacity is used up one task at a time.
				if (value > 0) {
				    freeSlices.put(toSlice, value - 1);
				    scheme.moveTask(fromSlice, toSlice, info.name);
				} else {
				    // No target had capacity, so the last exhausted entry is dropped and this task
				    // stays where it is.
				    it.remove();
				}
			    }
			}
		    }
		}
	    }
	} catch (Exception e) {
	    String errorMessage = "getBalancingScheme failed: " + e.getMessage();
	    logger.error(errorMessage, e);
	}

	return scheme;
    }

    /**
     * Execute rebalancing.
     * 
     * @param scheme scheme to apply; calculated from the running tasks if null
     */
    public void rebalance(DistributedTaskBalancingScheme scheme) {
	logger.info("Distributed Task rebalancing started");

	// A null scheme is replaced by one computed from the tasks this executor reports as running.
	if (scheme == null) {
	    scheme = getBalancingScheme(AnalyticsMain.analytics.getTaskExecutor().getRunningDistributedTasks()
		    .getTasks());
	}

	try {
	    Set<String> slices = new HashSet<String>();

	    slices.addAll(scheme.tasksToMove.keySet());

	    AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
	    Map<String, List<String>> tasksToMove = new HashMap<String, List<String>>();
	    Map<String, List<String>> tasksToStop = new HashMap<String, List<String>>();

	    for (String sliceName : slices) {
		// tasksToMove maps a source slice to a map from target slice to task names.
		Map<String, List<String>> move = scheme.tasksToMove.get(sliceName);
		if (move != null && !move.isEmpty()) {

		    for (Map.Entry<String, List<String>> e : move.entrySet()) {

			// collect tasks to stop on the source slice and to start on the target slice
			List<String> l1 = tasksToStop.get(sliceName);
			if (l1 == null) {
			    l1 = new ArrayList<String>(e.getValue());
			    tasksToStop.put(sliceName, l1);
			} else {
			    tasksToStop.get(sliceName).addAll(e.getValue());
			}
			List<String> l2 = tasksToMove.get(e.getKey());
			if (l2 == null) {
			    l2 = new ArrayList<String>(e.getValue());
			    tasksToMove.put(e.getKey(), l2);
			} else {
			    tasksToMove.get(e.getKey()).addAll(e.getValue());
			}

		    }
		}
	    }

	    // Stops run in full before any execute calls, so a task is stopped on its source before it
	    // starts on its target.
	    for (Map.Entry<String, List<String>> e : tasksToStop.entrySet()) {
		analyticsClient.stopTasksForRebalance(e.getKey(), e.getValue());
	    }
	    for (Map.Entry<String, List<String>> e : tasksToMove.entrySet()) {
		analyticsClient.executeTasksForRebalance(e.getKey(), e.getValue());
	    }

	} catch (Exception e) {
	    String errorMessage = "Distributed tasks rebalance failed: " + e.getMessage();
	    logger.error(errorMessage, e);
	}

	logger.info("Distributed Task rebalancing finished");
    }
}
