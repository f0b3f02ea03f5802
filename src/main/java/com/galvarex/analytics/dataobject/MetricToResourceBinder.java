/*
 * Batches resource-to-metric binding requests and sends them to the controller in one delayed
 * call. bindMetrics merges each incoming map into a shared pending map under the instance lock,
 * and only the call that finds no pending map schedules a BindTask on the timer 30000 ms ahead.
 * When the task runs it takes the whole pending map through getResIdToMetrics, so later updates
 * start a new batch and a new task. The controller's reply maps metric keys to ids, which are
 * grouped per resource and passed to AnalyticsControlClient to load attribute caches.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.rmi.AnalyticsControlClient;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.common.controller.MetricIdReques;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Class helps to bind the metrics and properties from post-DT correlation requests to resources.
 * Updates received within a short time are collected and processMetricIdRequest is called
 * once after a delay for all of them instead of on every update, which reduces the rate of
 * RPC calls to the Controller.
 * 
 */
public class MetricToResourceBinder
{
	private static final Logger logger = Logger.getLogger(MetricToResourceBinder.class);
	/**
	 * Pending batch, guarded by this; null means no BindTask is waiting, non-null means one is
	 * scheduled and will take it.
	 */
	private Map<Integer, Map<MetricKey, Boolean>> mapResIdToMetrics = null;
	/**
	 * Timer thread named after the class; its tasks run one at a time on that thread.
	 */
	private final Timer timer = new Timer("MetricToResourceBinder");
	
	public MetricToResourceBinder()
	{
	}
	
	public void bindMetrics(Map<Integer, Map<MetricKey, Boolean>> mapResIdToMetrics)
	{
		// Null or empty input neither creates a batch nor schedules a task.
		if (mapResIdToMetrics == null || mapResIdToMetrics.isEmpty())
			return;
		
		synchronized (this)
		{
			boolean isNewTask = false;

			// A null map means the previous batch was already taken, or none existed, so this call
			// opens a new batch and must schedule its task.
			if (this.mapResIdToMetrics == null)
			{
				this.mapResIdToMetrics = new HashMap<>();
				isNewTask = true;
			}
			
			for (Map.Entry<Integer, Map<MetricKey, Boolean>> entry : mapResIdToMetrics.entrySet())
			{
				// Maps from several calls merge per resource; for a metric key seen twice, putAll
				// keeps the later Boolean. Example: {7:{a=true}} then {7:{a=false,b=true}} leaves
				// {7:{a=false,b=true}}.
				Map<MetricKey, Boolean> metricToBind = this.mapResIdToMetrics.get(entry.getKey());
				if (metricToBind == null)
				{
					// A TreeMap with no comparator requires MetricKey to be Comparable.
					metricToBind = new TreeMap<>();
					this.mapResIdToMetrics.put(entry.getKey(), metricToBind);
				}
				metricToBind.putAll(entry.getValue());
			}

			if (isNewTask)
			{
				// Calls within the 30000 ms window only add to the map; the one scheduled task
				// sends everything.
				timer.schedule(new BindTask(), 30000L);
			}
		}
	}
	
	/**
	 * Swaps the pending map out under the lock and returns it, so the caller owns it and the next
	 * bindMetrics opens a fresh batch and timer.
	 */
	private Map<Integer, Map<MetricKey, Boolean>> getResIdToMetrics()
	{
		Map<Integer, Map<MetricKey, Boolean>> tmp = null;
		synchronized (this)
		{
			tmp = mapResIdToMetrics;
			mapResIdToMetrics = null;
		}
		return tmp;
	}
	
	private class BindTask extends TimerTask
	{
		@Override
		public void run()
		{
			Map<Integer, Map<MetricKey, Boolean>> resIdToMetrics = getResIdToMetrics();
			// Null when no batch is pending at run time.
			if (resIdToMetrics == null)
			{
				return;
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("[processMetricIdRequest for resIdToMetrics = " + resIdToMetrics);
			}

			MetricIdReques.MetricIdRequestResult result;
			try
			{
				// Only RuntimeException is caught; on failure the batch is logged and dropped,
				// since it is already detached from the pending map.
				result = AnalyticsMain.analytics.getInitParam().controllerClient.processMetricIdRequest(
						new MetricIdReques.MetricIdRequestParam(resIdToMetrics));
			}
			catch (RuntimeException e)
			{
				logger.error("processMetricIdRequest failed for resIdToMetrics = " + resIdToMetrics, e);
				return;
			}

			// A partial failure is only logged; whatever mapResult holds is still used below.
			if (!result.isSucceededCompletely())
			{
				logger.error(result.getErrorMessage());
			}
			
			Map<Integer, Map<MetricKey, Integer>> mapResIdToMetricIds = result.mapResult;

			if (logger.isDebugEnabled())
			{
				logger.debug("processMetricIdRequest resultMap = " + mapResIdToMetricIds);
			}
			
			if (mapResIdToMetricIds != null && !mapResIdToMetricIds.isEmpty())
			{
				int numberOfAttributes = 0;
				Map<Integer, Set<Integer>> resAttrIDs = new HashMap<>();

				for (Map.Entry<Integer, Map<MetricKey, Integer>> e : mapResIdToMetricIds.entrySet())
				{
					// A HashSet drops repeated ids, so the count is of distinct ids per resource,
					// e.g. {a=5,b=5,c=6} adds 2.
					Set<Integer> attrs = new HashSet<>(e.getValue().values());
					resAttrIDs.put(e.getKey(), attrs);
					numberOfAttributes += attrs.size();
				}

				logger.log(CustomLogLevel.information, "Asynchronously load attribute caches for binded metrics, resources: " + resAttrIDs.size()
						+ ", attributes: " + numberOfAttributes);
				
				AnalyticsControlClient.loadResourceAttributeCaches(resAttrIDs);
			}
		}
	}
}
