/*
 * Tracks "no data receiving" reports as pairs of adapter instance id and resource id, and forwards
 * them to the analytics client in batches. Add and remove requests go into queues guarded by this
 * object; the first request after a drain schedules a one-shot task 20 s later. That task swaps
 * the queues out, merges them into staging maps, sends them, and records successful adds in a sent
 * map used to drop duplicate adds. A second per-adapter sorted map feeds counts to checker
 * objects, and a third path moves resources away from an adapter instance in a multi-collection
 * setup by sending DELETE task configs. Where two maps are locked together,
 * noDataReceivingResourceIdsMap is taken before noDataReceivingCheckerMap, and the to-be-sent map
 * before the to-remove map.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.communication.task.TaskConfig;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.configuration.CollectorConfigConstructor;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.controller.collector.CommunicatorThread;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The instance is shared by its three timers and the callers of its public methods, so every map
 * below is guarded by its own monitor, or by this object for the two queues.
 */
public class NoDataReceivingEventsHandler
{
    private static final Logger logger = Logger.getLogger(NoDataReceivingEventsHandler.class);
    /**
     * Delay in milliseconds passed to Timer.schedule: 20000 ms means one batch run 20 s after the
     * first queued request, and requests arriving within that window join the same batch.
     */
    private final long waitTime = 20000;
    public static final String strToContain = "Not receiving data from adapter instance";
    public static final String strToContainAlert = " resource(s) do not receive data from this adapter resource";
    /**
     * Checker per adapter instance id, created on demand. It is told how many resource ids are
     * tracked for its adapter, and a count of 0 is passed when the adapter leaves the local cache.
     */
    private final Map<Integer, NoDataReceivingChecker> noDataReceivingCheckerMap;
    /**
     * Upper bound on how many resource names getNoDataReceivingResourceNames lists before it
     * switches to an " and N more." suffix.
     */
    private static final int maxNumberOfResNames = 5;
    /**
     * Resource ids per adapter instance whose add call fully succeeded. Later add requests for the
     * same pair are ignored. Ids leave on a successful remove call, and the whole entry leaves in
     * removeNoDataReceivingResourceIdsOnAdapterStop.
     */
    private Map<Integer, HashSet<Integer>> sentNoDataReceivingResourceIdsMap;
    /**
     * Staged add requests per adapter instance. An entry stays here until its whole set is
     * accepted by the analytics client, so a failed entry is sent again on a later batch run.
     */
    private Map<Integer, HashSet<Integer>> noDataReceivingResourceIdsToBeSentMap;
    /**
     * Staged remove requests per adapter instance. These are ids that were no longer pending as
     * adds when the remove arrived.
     */
    private Map<Integer, HashSet<Integer>> noDataReceivingResourceIdsToRemove;
    /**
     * Sorted resource ids per adapter instance, maintained by the OnAir methods. The set size is
     * the count reported to the checker.
     */
    private Map<Integer, TreeSet<Integer>> noDataReceivingResourceIdsMap;
    /**
     * Add queue filled by processNoDataReceivingResourceIdImpl. Null, together with a null remove
     * queue, means no batch task is pending, which is what triggers the next schedule. Guarded by
     * this.
     */
    private HashMap<Integer, HashSet<Integer>> noDataReceivingResourceIdsToAddQ;
    /**
     * Remove queue with the same null convention and lock as the add queue.
     */
    private HashMap<Integer, HashSet<Integer>> noDataReceivingResourceIdsToRemoveQ;
    /**
     * Timer for the delayed batch task.
     */
    private final Timer timerForNDRE = new Timer("NoDataReceivingEventHandler");
    /**
     * Timer for the adapter-removal task.
     */
    private final Timer timer2 = new Timer("NoDataReceivingEventHandlerOnAdapterRemove");
    
    /**
     * Timer for the resource config cleanup task.
     */
    private Timer timerForRCC = new Timer("ResourceConfigCleanuperExtention");
    /**
     * Adapter instance id mapped to the resource ids chosen for config cleanup by checkAndCleanup.
     * Going from empty to non-empty schedules one cleanup task, which drains this map through
     * getNdrAirToNdrResRDsAndClean.
     */
    private Map<Integer, Set<Integer>> ndrAirToNdrResRDs = new HashMap<Integer, Set<Integer>>();
    
    /**
     * Both queues start null, so the very first queued request schedules a batch task.
     */
    public NoDataReceivingEventsHandler()
    {
        noDataReceivingResourceIdsToBeSentMap = new HashMap<Integer, HashSet<Integer>>();
        noDataReceivingResourceIdsToRemove = new HashMap<Integer, HashSet<Integer>>();
        noDataReceivingResourceIdsMap = new HashMap<Integer, TreeSet<Integer>>();
        noDataReceivingCheckerMap = new HashMap<Integer, NoDataReceivingChecker>();
        sentNoDataReceivingResourceIdsMap  = new HashMap<Integer, HashSet<Integer>>();
        this.noDataReceivingResourceIdsToAddQ = null;
        this.noDataReceivingResourceIdsToRemoveQ = null;
    }
    
    /**
     * Runs three independent passes, each holding its map's monitor across the remote calls.
     * Callers that check the same map in processNoDataReceivingResourceIdImpl wait until the pass
     * ends. An entry is dropped only after a fully successful call, so failures remain for the
     * next run.
     */
    private void doRun()
    {
        Integer adapterResourceId;
        //Update alive DB
        synchronized(noDataReceivingResourceIdsToBeSentMap)
        {
            if (!noDataReceivingResourceIdsToBeSentMap.isEmpty())
            {
                for (Iterator<Entry<Integer, HashSet<Integer>>> iterator = noDataReceivingResourceIdsToBeSentMap.entrySet().iterator(); iterator.hasNext();)
                {
                    Entry<Integer, HashSet<Integer>> thisEntry = iterator.next();
                    adapterResourceId = thisEntry.getKey();
                    HashSet<Integer> thisEventSet = thisEntry.getValue();
                    // The client is looked up again for every entry rather than cached in a field.
                    AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
                    PlatformResult platformResult = analyticsClient.addNoDataReceivingEvents(adapterResourceId, thisEventSet);
                    // A partial success counts as failure: the whole set stays staged and is sent
                    // again, including ids the server may already hold.
                    if(platformResult.isSucceededCompletely())
                    {
                        // Nested lock order here is to-be-sent map, then sent map. No method in
                        // this class takes them in the reverse order.
                        synchronized(sentNoDataReceivingResourceIdsMap)
                        {
                            HashSet<Integer> sentEvents = sentNoDataReceivingResourceIdsMap.get(adapterResourceId);
                            if (sentEvents == null)
                            {
                                sentEvents = new HashSet<Integer>();
                                sentNoDataReceivingResourceIdsMap.put(adapterResourceId, sentEvents);
                            }
                            sentEvents.addAll(thisEventSet);
                        }
                        // Removing through the iterator is required while iterating a HashMap's
                        // entry set; calling map.remove here would throw
                        // ConcurrentModificationException on the next step.
                        iterator.remove();
                    }
                    else
                    {
                        logger.warn("addNoDataReceivingEvents failed. " + platformResult.getErrorMessage());
                    }
                }
            }
        }
        // Remove pass: sends staged removals and, on success, subtracts them from the sent map so
        // that a later add of the same pair is not filtered out as a duplicate.
        synchronized(noDataReceivingResourceIdsToRemove)
        {
            if (!noDataReceivingResourceIdsToRemove.isEmpty())
            {
                for (Iterator<Entry<Integer, HashSet<Integer>>> iterator = noDataReceivingResourceIdsToRemove.entrySet().iterator(); iterator.hasNext();)
                {
                    Entry<Integer, HashSet<Integer>> thisEntry = iterator.next();
                    adapterResourceId = thisEntry.getKey();
                    HashSet<Integer> thisEventSet = thisEntry.getValue();
                    AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
                    PlatformResult platformResult = analyticsClient.removeNoDataReceivingEvents(adapterResourceId, thisEventSet);
                    if(platformResult.isSucceededCompletely())
                    {
                        synchronized(sentNoDataReceivingResourceIdsMap)
                        {
                            HashSet<Integer> currentSet = sentNoDataReceivingResourceIdsMap.get(adapterResourceId);
                            if (currentSet != null)
                            {
                                currentSet.removeAll(thisEventSet);
                                // Empty sets are dropped so the sent map holds only adapters that
                                // still have sent ids.
                                if (currentSet.size() < 1)
                                {
                                    sentNoDataReceivingResourceIdsMap.remove(adapterResourceId);
                                }
                            }
                        }
                        iterator.remove();
                    }
                    else
                    {
                        logger.warn("removeNoDataReceivingEvents failed. " + platformResult.getErrorMessage());
                    }
                }
            }
        }
        // Third pass over the per-adapter sorted map. It acts only on adapter ids for which
        // getLocalResourceCache returns null, and such an entry is removed once the add call fully
        // succeeds.
        synchronized(noDataReceivingResourceIdsMap)
        {
            if (!noDataReceivingResourceIdsMap.isEmpty())
            {
                for (Iterator<Entry<Integer, TreeSet<Integer>>> iterator = noDataReceivingResourceIdsMap.entrySet().iterator(); iterator.hasNext();)
                {
                    Entry<Integer, TreeSet<Integer>> thisEntry = iterator.next();
                    adapterResourceId = thisEntry.getKey();
                    // If adapter instance not exists, mark it fixed in RIT
                    if(AnalyticsEngine.getLocalResourceCache(adapterResourceId) != null)
                    {
                        continue;
                    }
                    TreeSet<Integer> thisEventSet = thisEntry.getValue();
                    AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
                    PlatformResult platformResult = analyticsClient.addNoDataReceivingEvents(adapterResourceId, thisEventSet);
                    if(platformResult.isSucceededCompletely())
                    {
                        iterator.remove();
                    }
                    else
                    {
                        logger.warn("addNoDataReceivingEvents failed. " + platformResult.getErrorMessage());
                    }
                }
            }
        }
    }
    
    /**
     * One-shot task: each scheduling from processNoDataReceivingResourceIdImpl produces one run,
     * which handles everything queued up to the moment getQs swaps the queues out.
     */
    private class NoDataReceivingResourceIdsHandlingTask extends TimerTask
    {
        public NoDataReceivingResourceIdsHandlingTask()
        {
        }

        public void run()
        {
            try
            {
            	// After this swap, new requests land in fresh queues and schedule a fresh task, so
            	// nothing queued later is lost or run twice.
            	Map<String, HashMap<Integer, HashSet<Integer>>> allEvents = getQs();

            	if (allEvents == null)
            	{
            		return;
            	}

            	// Either value may be null when no request of that kind arrived in the window.
            	HashMap<Integer, HashSet<Integer>> eventsToAdd = allEvents.get("ADD");
            	HashMap<Integer, HashSet<Integer>> eventsToRemove = allEvents.get("REMOVE");
            	
            	// add and remove events to staging / ready to be sent maps
            	if (eventsToAdd != null && !eventsToAdd.isEmpty())
            	{
            		// Adds are merged before removes so a remove can cancel an add from the same
            		// window. For example, add (5,100) and remove (5,100) within 20 s: 100 enters
            		// to-be-sent[5], then the remove finds it there and deletes it, and neither
            		// call is made.
            		addNoDataReceivingResourceId(eventsToAdd);
            	}
            	if (eventsToRemove != null && !eventsToRemove.isEmpty())
            	{
            		removeNoDataReceivingResourceId(eventsToRemove);
            	}

            	// do processing
            	doRun();
            }
            catch(Exception ex)
            {
                // Catching everything keeps the Timer thread alive; an uncaught exception would
                // end the timer and cancel its later tasks.
                logger.error("EventHandlingTask failed: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Clears every tracked id of one adapter instance on the analytics side. Scheduled on timer2
     * by removeAllNoDataReceivingResourceIdsFromAir.
     */
    private class NoDataReceivingResourceIdsHandlingOnAdapterRemoveTask extends TimerTask
    {
        private Integer airId;
        public NoDataReceivingResourceIdsHandlingOnAdapterRemoveTask(Integer airId)
        {
            this.airId = airId;
        }

        public void run()
        {
            try
            {
                boolean contains = false;
                synchronized(noDataReceivingCheckerMap)
                {
                    // The work is done only when a checker existed for this adapter; an adapter
                    // never seen by the OnAir methods or setNumberOfDownResource is skipped.
                    if (noDataReceivingCheckerMap.remove(airId) != null)
                    {
                        contains = true;
                    }
                }
                if(contains)
                {
                    // Walks the sorted ids in ascending order and calls
                    // removeNDREventsOnAdapterStop for each non-null id that differs from the
                    // previous one. resId starts at 0 before the first comparison.
                    int resId = 0;
                    synchronized(noDataReceivingResourceIdsMap)
                    {
                        // Removing the entry first means doRun's third pass will not send these
                        // ids again.
                        TreeSet<Integer> eventSet = noDataReceivingResourceIdsMap.remove(airId);
                        AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
                        // remove all the events in alive DB associated to the resources monitored by the airId being deleted
                        if (eventSet != null && !eventSet.isEmpty())
                        {
                            for (Integer event : eventSet)
                            {
                                if(event != null && event != resId)
                                {
                                    resId = event;
                                    PlatformResult platformResult = analyticsClient.removeNDREventsOnAdapterStop(resId, airId);
                                    // A failed call is logged and the loop goes on with the next
                                    // resource id.
                                    if(!platformResult.isSucceededCompletely())
                                    {
                                        logger.warn("removeNDREventsOnAdapterStop failed for the resource " + resId + " and Adapter instance " + airId);
                                        logger.warn(platformResult.getErrorMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                logger.error("EventHandlingOnAdapterRemoveTask failed: " + ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Accepts only a MessageEvent with event class 3 and subclass 9. It takes the adapter instance
     * id from the message text, using the last space-separated word before the first colon.
     * Returns null when the event is rejected, otherwise whatever
     * processNoDataReceivingResourceIdImpl returns. addOrRemove true means add.
     */
    public Boolean processNoDataReceivingResourceId(EventBase event, boolean addOrRemove)
    {
        if (event == null || !(event instanceof MessageEvent))
        {
            logger.error("Illegal argument, event type should be MessageEvent.");
            return null;
        }
        Integer airId = null;
        if(event.getEventClass() == 3 && event.getEventSubclass() == 9)
        {
            try
            {
                String fullMessageInfo = event.getMessageInfo();
                if(fullMessageInfo == null || fullMessageInfo.isEmpty())
                {
                    return null;
                }
                // Example: "x y 42: z" splits to "x y 42", and the text after the last space gives
                // 42. With no colon the whole message is used, and with no space lastIndexOf
                // returns -1 so the whole part is parsed.
                String messageInfo = fullMessageInfo.split(":")[0];
                // parsing should not fail since we checked for uniqueness of EVENT_CLASS and SUBCLASS already
                airId = Integer.parseInt(messageInfo.substring(messageInfo.lastIndexOf(" ") + 1));
            }
            catch(Exception e)
            {
                logger.error("Could not parse the event message.", e);
                return null;
            }
        }
        else
        {
            logger.error("Illegal event class or subclass.");
            return null;
        }
        // The resource id comes from the event itself, not from the message text.
        int eventResId = event.getResId();
        return processNoDataReceivingResourceIdImpl(airId, eventResId, addOrRemove);
    }
    
    /**
     * Returns false when checkAndCleanup took over an add, null when the request duplicates one
     * already sent or staged, and true when it was queued for the next batch. The checks run as
     * separate locked steps, so a pair can change state between them.
     */
    public Boolean processNoDataReceivingResourceIdImpl(int airId, int eventResId, boolean addOrRemove)
    {
        try
        {
            // Cleanup is attempted only for add requests, and only when the controller property
            // enables it.
            if (addOrRemove && ControllerMain.controller.getProperties().isEnableNdrArdResconfCleanup())
            {
                // True means checkAndCleanup registered this pair for resource config cleanup, so
                // no event is queued for it.
                boolean checkCleanup = checkAndCleanup(eventResId, airId);
                if (checkCleanup)
                {
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            // A failure during the cleanup check is logged, and the request continues as an
            // ordinary add.
            logger.error("Exception while removing resource configs" + ExceptionUtils.getMessage(ex), ex);
            logger.warn("Alert generation flow will continue normally for resource " + eventResId + " and adapter instance " + airId);
        }
        //if the event has been generated, do nothing.
        synchronized (sentNoDataReceivingResourceIdsMap)
        {
            // Only adds are checked against the sent map; removes always continue.
            if(addOrRemove && sentNoDataReceivingResourceIdsMap.get(airId) != null && sentNoDataReceivingResourceIdsMap.get(airId).contains(eventResId))
            {
                return null;
            }
        }
        //if already in the ToBeSent Map don't process
        synchronized (noDataReceivingResourceIdsToBeSentMap)
        {
        	// Skips an add already staged but not yet sent. Ids still in the add queue are not
        	// checked here, and the HashSet below absorbs those duplicates.
        	if(addOrRemove && noDataReceivingResourceIdsToBeSentMap.get(airId) != null && noDataReceivingResourceIdsToBeSentMap.get(airId).contains(eventResId))
            {
                return null;
            }
        }
        //if already in the ToBeRemoved Map don't process
        synchronized (noDataReceivingResourceIdsToRemove)
        {
        	// Skips a remove already staged for sending.
        	if(!addOrRemove && noDataReceivingResourceIdsToRemove.get(airId) != null && noDataReceivingResourceIdsToRemove.get(airId).contains(eventResId))
            {
                return null;
            }
        }
        //TODO: Should the events lists be sorted? Should remove and add events be grouped by adapter instances?
        synchronized (this)
        {
            //restart the timer only on first element
            if(noDataReceivingResourceIdsToAddQ == null && noDataReceivingResourceIdsToRemoveQ == null)
            {
                // Example: a request at t=0 schedules a run at t=20 s, and requests at t=5 s only
                // join the queues. After the run's getQs nulls both queues, the next request
                // schedules a new run.
                timerForNDRE.schedule(new NoDataReceivingResourceIdsHandlingTask(), waitTime);
            }
            if (addOrRemove)
            {
            	if (noDataReceivingResourceIdsToAddQ == null)
            	{
            		noDataReceivingResourceIdsToAddQ = new HashMap<Integer, HashSet<Integer>>();
            	}
            	HashSet<Integer> resIds = noDataReceivingResourceIdsToAddQ.get(airId);
            	if (resIds == null)
            	{
            		resIds = new HashSet<Integer>();
            		noDataReceivingResourceIdsToAddQ.put(airId, resIds);
            	}
            	// HashSet collapses repeated requests for the same pair within one window.
            	resIds.add(eventResId);
            }
            else
            {
            	if (noDataReceivingResourceIdsToRemoveQ == null)
            	{
            		noDataReceivingResourceIdsToRemoveQ = new HashMap<Integer, HashSet<Integer>>();
            	}
            	HashSet<Integer> resIds = noDataReceivingResourceIdsToRemoveQ.get(airId);
            	if (resIds == null)
            	{
            		resIds = new HashSet<Integer>();
            		noDataReceivingResourceIdsToRemoveQ.put(airId, resIds);
            	}
            	resIds.add(eventResId);
            }
        }
        return true;
    }
    
    /**
     * Detaches both queues under the same lock used for queueing and leaves them null, which
     * re-arms scheduling. The returned map is always non-null, holding keys "ADD" and "REMOVE"
     * whose values may be null.
     */
    private Map<String, HashMap<Integer, HashSet<Integer>>> getQs()
    {
    	HashMap<Integer, HashSet<Integer>> tmpAdd = null;
    	HashMap<Integer, HashSet<Integer>> tmpRem = null;
    	synchronized (this)
    	{
    		tmpAdd = noDataReceivingResourceIdsToAddQ;
    		noDataReceivingResourceIdsToAddQ = null;
    		tmpRem = noDataReceivingResourceIdsToRemoveQ;
    		noDataReceivingResourceIdsToRemoveQ = null;
    	}

		Map<String, HashMap<Integer, HashSet<Integer>>> tmp = new HashMap<String, HashMap<Integer, HashSet<Integer>>>();
    	tmp.put("ADD", tmpAdd);
    	tmp.put("REMOVE", tmpRem);
    	return tmp;
    }

    /**
     * Merges a detached add queue into the staging map. Null adapter keys are skipped.
     */
    private void addNoDataReceivingResourceId(HashMap<Integer, HashSet<Integer>> eventsToAdd)
    {
    	synchronized (noDataReceivingResourceIdsToBeSentMap)
    	{
    		for (Entry<Integer, HashSet<Integer>> entry : eventsToAdd.entrySet())
    		{
    			Integer airId = entry.getKey();
    			if (airId == null)
    			{
    				continue;
    			}
    			for (Integer resId : entry.getValue())
    			{
    				HashSet<Integer> eventSet = noDataReceivingResourceIdsToBeSentMap.get(airId);
    				if(eventSet == null)
    				{
    					eventSet = new HashSet<Integer>();
    					noDataReceivingResourceIdsToBeSentMap.put(airId, eventSet);
    				}
    				eventSet.add(resId);
    			}
    		}
    	}
    }
    
	/**
	 * For each id, cancels a pending staged add if there is one. Otherwise it stages a remove, so
	 * a remove call goes out only for ids not still waiting to be added.
	 */
	private void removeNoDataReceivingResourceId(Map<Integer, HashSet<Integer>> eventsToRemove)
	{
		synchronized (noDataReceivingResourceIdsToBeSentMap)
		{
			synchronized (noDataReceivingResourceIdsToRemove)
			{
				for (Entry<Integer, HashSet<Integer>> entry : eventsToRemove.entrySet())
				{
					Integer airId = entry.getKey();
					for (Integer resId : entry.getValue())
					{
						HashSet<Integer> airEventsSet = noDataReceivingResourceIdsToBeSentMap.get(airId);
						if (airEventsSet != null && airEventsSet.contains(resId))
						{
							// The id never reached the analytics client, so dropping it from
							// staging is enough and no remove call is needed.
							airEventsSet.remove(resId);
							continue;
						}
						HashSet<Integer> eventSetToRemove = noDataReceivingResourceIdsToRemove.get(airId);
						if(eventSetToRemove == null)
						{
							eventSetToRemove = new HashSet<Integer>();
							noDataReceivingResourceIdsToRemove.put(airId, eventSetToRemove);
						}
						eventSetToRemove.add(resId);
					}
				}
			}
		}
	}

	/**
	 * Adds resource ids to the sorted per-adapter set and reports the new size to the adapter's
	 * checker. When the adapter is missing from the local cache, it drops both entries, reports 0
	 * to the removed checker and returns false. It also returns false when an exception is caught,
	 * and true otherwise.
	 */
	public boolean addNoDataReceivingResourceIdOnAir(Integer airId, Set<Integer> noDataReceivingEvents)
	{
	    try
	    {
	        synchronized(noDataReceivingResourceIdsMap)
	        {
	            if(AnalyticsEngine.getLocalResourceCache(airId) == null)
	            {
	                noDataReceivingResourceIdsMap.remove(airId);
	                synchronized(noDataReceivingCheckerMap)
	                {
	                    NoDataReceivingChecker tempCheker = noDataReceivingCheckerMap.remove(airId);
	                    if (tempCheker != null)
	                    {
    	                    // The checker is told 0 once, just before it is discarded.
    	                    tempCheker.checkAvailability(0);
	                    }
	                }
	                return false;
	            }
	            synchronized(noDataReceivingCheckerMap)
	            {
	                if (!noDataReceivingCheckerMap.containsKey(airId))
	                {
	                    noDataReceivingCheckerMap.put(airId, new NoDataReceivingChecker(airId));
	                }
	                TreeSet<Integer> tempSet = noDataReceivingResourceIdsMap.get(airId);
	                if (tempSet == null)
	                {
	                    tempSet = new TreeSet<Integer>();
	                    noDataReceivingResourceIdsMap.put(airId, tempSet);
	                }
	                // TreeSet ignores duplicates, so the count is distinct ids. Example: {3,7}
	                // plus {7,9} gives {3,7,9}, and checkAvailability(3) is called.
	                tempSet.addAll(noDataReceivingEvents);
	                noDataReceivingCheckerMap.get(airId).checkAvailability(tempSet.size());
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        logger.error("Failed to add NDR event on adapter instance: " + airId, e);
	        return false;
	    }
	    return true;
	}

	/**
	 * Mirror of the add path. An adapter with no tracked set returns true without creating a
	 * checker. After removing the given ids, the remaining size is reported. Example: {3,7,9}
	 * minus {3,7,9} leaves 0, so checkAvailability(0) is called and then both entries are removed.
	 */
	public boolean removeNoDataReceivingResourceIdOnAir(Integer airId, Set<Integer> noDataReceivingEvents)
	{
	    try
	    {
	        synchronized(noDataReceivingResourceIdsMap)
	        {
	            if(AnalyticsEngine.getLocalResourceCache(airId) == null)
	            {
	                noDataReceivingResourceIdsMap.remove(airId);
	                synchronized(noDataReceivingCheckerMap)
	                {
	                    NoDataReceivingChecker tempCheker = noDataReceivingCheckerMap.remove(airId);
	                    if (tempCheker != null)
	                    {
	                        tempCheker.checkAvailability(0);
	                    }
	                }
	                return false;
	            }
	            if (noDataReceivingResourceIdsMap.get(airId) == null)
	            {
	                return true;
	            }
	            synchronized(noDataReceivingCheckerMap)
	            {
	                if (!noDataReceivingCheckerMap.containsKey(airId))
	                {
	                    noDataReceivingCheckerMap.put(airId, new NoDataReceivingChecker(airId));
	                }
	                // Removing ids that are not in the set has no effect; the size still gets
	                // reported.
	                noDataReceivingResourceIdsMap.get(airId).removeAll(noDataReceivingEvents);
	                noDataReceivingCheckerMap.get(airId).checkAvailability(noDataReceivingResourceIdsMap.get(airId).size());
	                // An emptied set also drops the checker, so a later add creates a new checker.
	                if (noDataReceivingResourceIdsMap.get(airId).size() < 1)
	                {
	                    noDataReceivingResourceIdsMap.remove(airId);
	                    noDataReceivingCheckerMap.remove(airId);
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        logger.error("Failed to remove NDR event from adapter instance: " + airId, e);
            return false;
	    }
	    return true;
	}
	
	/**
	 * Returns at once. The removal runs on timer2's thread after a 10 ms delay, so callers must
	 * not expect the ids to be gone on return.
	 */
	public void removeAllNoDataReceivingResourceIdsFromAir(Integer airId)
	{
        timer2.schedule(new NoDataReceivingResourceIdsHandlingOnAdapterRemoveTask(airId), 10);
	}
	
	/**
	 * Makes sure a checker exists for the adapter, then gives it the resource count parsed from
	 * the message. A message with no space or a non-numeric first word throws from this method.
	 */
	public void setNumberOfDownResource(int airId, String eventMsgInfo)
	{
	    NoDataReceivingChecker noDataReceivingChecker;
	    // Same lock order as above: the new checker reads the resource id map.
	    synchronized(noDataReceivingResourceIdsMap)
	    {
	        synchronized(noDataReceivingCheckerMap)
	        {
	            noDataReceivingChecker = noDataReceivingCheckerMap.get(airId);
	            if(noDataReceivingChecker == null)
	            {
	                noDataReceivingChecker = new NoDataReceivingChecker(airId);
	                noDataReceivingCheckerMap.put(airId, noDataReceivingChecker);
	            }
	        }
	    }
	    // the resource count is the first word of the message
	    int indexOfSpc = eventMsgInfo.indexOf(" ");
	    // Example: "12 resource(s) ..." has its space at index 2, so the substring is "12" and
	    // resCount is 12.
	    int resCount = Integer.parseInt(eventMsgInfo.substring(0, indexOfSpc));
	    noDataReceivingChecker.setResCount(resCount);
	}
	
	/**
	 * Only airId is used: every sent id for that adapter is forgotten, so later adds for any of
	 * its resources are no longer filtered as duplicates.
	 */
	public void removeNoDataReceivingResourceIdsOnAdapterStop(Integer resId, Integer airId)
	{
	    synchronized (sentNoDataReceivingResourceIdsMap)
	    {
	        //remove the left over info from sentNoDataReceivingResourceIdsMap
	        sentNoDataReceivingResourceIdsMap.remove(airId);
	    }
	}

	/**
	 * Builds a display list of up to five resource names for an adapter, comma separated and
	 * ending in "." or " and N more.". Returns an empty string when nothing is tracked for the
	 * adapter.
	 */
	public String getNoDataReceivingResourceNames(Integer airId)
	{
	    String names = "";
	    TreeSet<Integer> tempSet;
	    synchronized(noDataReceivingResourceIdsMap)
	    {
	        tempSet = noDataReceivingResourceIdsMap.get(airId);
	        // The copy lets the name lookups below run without holding the map's lock.
	        tempSet = tempSet == null ? null : new TreeSet<Integer>(tempSet);
	    }
	    if(tempSet != null && !tempSet.isEmpty())
	    {
	        int numberOfEvents = tempSet.size();
	        int i = 0;
	        IResourceDataCachingService resourceDataCachingService = AnalyticsEngine.getResourceDataCachingService(); 
	        // Ids whose key is null or whose lookup throws are skipped and do not count toward the
	        // five names.
	        for (Integer resId : tempSet)
	        {
	            try
	            {
	                ResourceKey resKey = resourceDataCachingService.getResourceKeyByIntegerId(resId);
	                if (resKey == null)
	                	continue;
	                
                    if(i > 0)
                    {
                        names += ", ";
                    }
                    names += resKey.getResourceName();
                    i++;
                } catch (Exception ex)
                {
                    continue;
                }
                // Stops once five names have been written.
                if(i >= maxNumberOfResNames)
                {
                    break;
                }
            }
	        if(numberOfEvents > maxNumberOfResNames)
	        {
	            // N is taken from the total id count, not from the names written. Example: 7 ids
	            // where one cannot be resolved gives five names followed by " and 2 more.".
	            names += " and " + (numberOfEvents - maxNumberOfResNames) + " more.";
	        }
	        else
	        {
	            names += ".";
	        }
	        return names;
	    }
	    return names;
	}

    
    /**
     * Returns true only when the resource is monitored by at least two adapter instances of the
     * reporting adapter's kind, that kind handles multi-collection, and the other instances sit in
     * a collector group that contains the reporting adapter's collector. In that case the pair is
     * recorded for config cleanup and a cleanup task is scheduled if none is pending.
     */
    private boolean checkAndCleanup(Integer ndrResId, Integer ndrAirId)
    {
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
        IAdapterKindDescribeDataService describeDataService = dataServiceContainer.getDescribeDataService();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        
        CachedResourceData cNDRResData = localResourceDataCachingService.fetchById(ndrResId);
        
        Set<Integer> aiIdsForResource = cNDRResData.getMonitoredByAdapterIds();
                
        // Working copy, so the iterator removals below do not alter the set held by the cached
        // resource data.
        Set<Integer> adaptersForResource = new HashSet<Integer>(aiIdsForResource);
        
        // dont go ahead
        if (adaptersForResource == null || adaptersForResource.size() < 2)
        {
            return false;
        }
        
        CachedResourceData cNDRAIRData = localResourceDataCachingService.fetchById(ndrAirId);
        
        String ndrAdapterKindKey = cNDRAIRData.getResourceKey().getAdapterKind();
        AdapterKind ndrAdapterKind = describeDataService.fetch(ndrAdapterKindKey);
        if (ndrAdapterKind != null)
        {
            // A null multi-collection flag is treated as false.
            boolean handleMultiCollection = ndrAdapterKind.getHandleMultiCollection() != null && ndrAdapterKind.getHandleMultiCollection();
            
            if (!handleMultiCollection)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        
        // select only same adapters kind
        Iterator<Integer> adaptersForResourceIt = adaptersForResource.iterator();
        Map<Integer, CachedResourceData> aiIntIdToCRDMap = new HashMap<Integer, CachedResourceData>(adaptersForResource.size());
        while (adaptersForResourceIt.hasNext())
        {
            Integer adapterForResIntId = adaptersForResourceIt.next();
            CachedResourceData aiCachedData = localResourceDataCachingService.fetchById(adapterForResIntId);
            String airAdapterKindKey = aiCachedData.getResourceKey().getAdapterKind();
            if (!airAdapterKindKey.equalsIgnoreCase(ndrAdapterKindKey))
            {
                adaptersForResourceIt.remove();
            }
            else
            {
                aiIntIdToCRDMap.put(adapterForResIntId, aiCachedData);
            }
        }
        
        // dont go ahead
        if (adaptersForResource.size() < 2)
        {
            return false;
        }
        
        //Try find collectors
        Iterator<Integer> adaptersForResIt2 = adaptersForResource.iterator();
        
        XDBDocumentID ndrAiDocId = cNDRAIRData.getDocId();
        CollectorInfo collectorInfoOfNdrAI = resourceDataService.getCollectorinfoByAI(ndrAiDocId, null);
        XDBDocumentID collectorIdOfNdrAi = collectorInfoOfNdrAI.getId();
        
        while(adaptersForResIt2.hasNext())
        {
            Integer adapterForResIntId = adaptersForResIt2.next();
            // The reporting adapter is never filtered out here, so it always counts toward the two
            // required below.
            if (adapterForResIntId.equals(ndrAiDocId.getInternalId()))
            {
                continue;
            }
            CachedResourceData adapterForResCRD = aiIntIdToCRDMap.get(adapterForResIntId);
            CollectorInfo collectorInfoByAI = resourceDataService.getCollectorinfoByAI(adapterForResCRD.getDocId(), null);
            // An adapter whose collector info is missing stays in the set, and only a warning is
            // logged.
            if (collectorInfoByAI != null && collectorInfoByAI.getId() != null)
            {
                Integer adaptersForResCollectorId = collectorInfoByAI.getId().getInternalId();
                Collection<Integer> otherCollectorIds = Collections.singleton(adaptersForResCollectorId);
                List<CollectorGroup> otherCollectorGroups = resourceDataService.getCollectorGroups(null, null, otherCollectorIds, null, null);
                // An adapter whose collector is in no group cannot share collection and is
                // removed.
                if (otherCollectorGroups == null || otherCollectorGroups.isEmpty())
                {
                    adaptersForResIt2.remove();
                    continue;
                }
                
                if (otherCollectorGroups != null)
                {
                    // Only checked when the JVM runs with assertions enabled; otherwise only the
                    // first group is read.
                    assert otherCollectorGroups.size() == 1;
                    Set<XDBDocumentID> collectorIdsInGroup = new HashSet<XDBDocumentID>();
                    CollectorGroup otherCollectorGroup = otherCollectorGroups.get(0);
                    Set<CollectorIdGroupAdapters> collIdGroupAis = otherCollectorGroup.getCollIdGroupAis();
                    for (CollectorIdGroupAdapters collectorIdGroupAdapters : collIdGroupAis)
                    {
                        XDBDocumentID collectorId = collectorIdGroupAdapters.getCollectorId();
                        collectorIdsInGroup.add(collectorId);
                    }
                    
                    if (!collectorIdsInGroup.contains(collectorIdOfNdrAi))
                    {
                        adaptersForResIt2.remove();
                    }
                }
            }
            else
            {
                logger.warn("Collector might be removed. Manual cleanup/fix of pinned adapters are required. AirID: " + adapterForResCRD.getIntId());
            }
        }
        
        // dont go ahead
        if (adaptersForResource.size() < 2)
        {
            return false;
        }
        //Add to set
        synchronized (ndrAirToNdrResRDs)
        {
            // Only the transition from empty schedules a task. The task empties the map through
            // getNdrAirToNdrResRDsAndClean, after which the next registration schedules again. The
            // delay is 10 * 1000 ms = 10 s.
            boolean shouldSchedule = ndrAirToNdrResRDs.isEmpty();
            Set<Integer> resourceIntIds = ndrAirToNdrResRDs.get(ndrAirId);
            if (resourceIntIds == null)
            {
                resourceIntIds = new HashSet<Integer> ();
                ndrAirToNdrResRDs.put(ndrAirId, resourceIntIds);
            }
            resourceIntIds.add(ndrResId);
            
            if (shouldSchedule)
            {
                ResourceConfigCleanuperExtentionTask task = new ResourceConfigCleanuperExtentionTask();
                
                try
                {
                    timerForRCC.schedule(task, 10 * 1000);
                }
                catch (IllegalStateException ise)
                {
                    // Timer.schedule throws this when the timer was cancelled. It is logged and
                    // the method still returns true.
                    logger.error("IllegalStateException while scheduling a TimerTask: " + ise.getMessage(), ise);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Drains the pending cleanup pairs. In one serializable transaction it detaches each adapter
     * instance from its resources, saves the resources and removes their statuses from the
     * analytics caches. DELETE task configs are collected during the transaction and sent
     * afterwards.
     */
    private class ResourceConfigCleanuperExtentionTask extends TimerTask
    {
        /**
         * Shadows the outer field of the same name and holds only this run's snapshot.
         */
        private Map<Integer, Set<Integer>> ndrAirToNdrResRDs;
        public void run()
        {
            try
            {
                
               doRun();
               
            }
            catch (Exception e)
            {
                // The drained pairs are not put back, so on failure these pairs are not cleaned up
                // by this run.
                logger.error("Failed to cleanup resource configs when NoDataReceivingEvent was generated: " + (ExceptionUtils.getMessage(e)) + "\nAlarm generation is terminated. Will retry on next threshold checking", e);
            }
        }
        
        private void doRun()
        {
            ndrAirToNdrResRDs = getNdrAirToNdrResRDsAndClean();
            if (ndrAirToNdrResRDs.isEmpty())
            {
                return; // return if there is nothing to do
            }
            
            // Filled inside the transaction and sent only after executeInTransaction returns. If
            // it throws, the send loop is never reached and no task goes out.
            final List<TaskConfig> tesksToSend = new ArrayList<TaskConfig>();
            
            CommunicatorThread communicator = ControllerMain.controller.getCommunicator();
            
            
            CallableVoid stmt = new CallableVoid()
            {
                public void callVoid() throws Exception
                {
                    Iterator<Entry<Integer, Set<Integer>>> iterator = ndrAirToNdrResRDs.entrySet().iterator();
                    
                    List<ResourceData> resourcesResDatasToUpdate = new ArrayList<ResourceData>();
                    
                    DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
                    IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
                    IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
                    
                    ResourceStatusParam updateResStatusParam = new ResourceStatusParam();
                    
                    // Adapter and resource ids are collected together so one getByInternalIds call
                    // loads all their ResourceData.
                    Collection<Integer> idList = new HashSet<Integer>();
                    for (Map.Entry<Integer, Set<Integer>> entry : ndrAirToNdrResRDs.entrySet())
                    {
                        idList.add(entry.getKey());
                        idList.addAll(entry.getValue());
                    }
                    
                    List<ResourceData> ndrAirAndResDatas = resourceDataService.getByInternalIds(idList);
                    
                    //Map for ERD
                    Map<Integer, ResourceData> resIntIdToResDataMap = new HashMap<Integer, ResourceData>(idList.size());
                    
                    for (ResourceData resData : ndrAirAndResDatas)
                    {
                        resIntIdToResDataMap.put(resData.getId().getInternalId(), resData);
                    }
                    
                    while (iterator.hasNext())
                    {
                        Map.Entry<Integer, Set<Integer>> next = iterator.next();
                        Integer airIntId = next.getKey();
                        Set<Integer> resIntIds = next.getValue();
                        
                        ResourceData adapterResData = resIntIdToResDataMap.get(airIntId);
                        List<ResourceData> resourcesResData = new ArrayList<ResourceData>();
                        Set<CachedResourceData> cachedResourceDatas = new HashSet<CachedResourceData>();
                        
                        // Selecting all resource, AI for taskConfig
                        // Remove from cache config for DELETE task
                        
                        XDBDocumentID adapterDocId = adapterResData.getId();
                        CachedResourceData aiResource = localResourceDataCachingService.fetchById(adapterDocId);
                        
                        // An adapter instance gone from the local cache loses its entry, and no
                        // task or status change is made for it.
                        if(aiResource == null) 
                        {
                            if (logger.isDebugEnabled())
                                logger.debug("adapter instance resource not found, id = " + adapterDocId.getInternalId());
                            iterator.remove();
                            continue;
                        }
                        
                        for (Integer resIntId : resIntIds)
                        {
                            ResourceData rd = resIntIdToResDataMap.get(resIntId);
                            CachedResourceData resCachedData = localResourceDataCachingService.fetchById(rd.getId());
                            // Resources missing from the cache are left out of the task and of the
                            // saved list. For the rest, the adapter's document id is taken out of
                            // the map returned by getAdaptersFromDB before they are saved below.
                            if (resCachedData != null)
                            {
                                resourcesResData.add(rd);
                                cachedResourceDatas.add(resCachedData);
                                
                                Map<XDBDocumentID, AdapterInfo> adaptersFromDB = rd.getAdaptersFromDB();
                                adaptersFromDB.remove(adapterDocId);
                            }
                        }
                        
                        // With no cached resources left there is nothing to put in a DELETE task.
                        if (cachedResourceDatas.isEmpty())
                        {
                            iterator.remove();
                            continue;
                        }
                        
                        CollectorConfigConstructor colConfConst = new CollectorConfigConstructor();
                        
                        // A null config is only logged; the resource saves and status removals for
                        // this adapter still go ahead.
                        TaskConfig taskConfig = colConfConst.constructConfig(CollectorConfigConstructor.TaskTypeEnum.DELETE, aiResource, cachedResourceDatas);
                        if (taskConfig != null)
                        {
                            tesksToSend.add(taskConfig);
                        } else {
                            logger.warn("Failed to construct taskConfig. " + "AI or resources may have been deleted.");
                        }
                        
                        resourcesResDatasToUpdate.addAll(resourcesResData);
                        // Statuses are removed for every registered id, including those skipped as
                        // uncached above.
                        for (Integer resIntId : resIntIds)
                        {
                            updateResStatusParam.removeStatus(resIntId, airIntId);
                        }
                    }
                    
                    //DB update ResAdaiptersInfo & ResouceData
                    resourceDataService.insertOrUpdateResources(resourcesResDatasToUpdate);
                    
                    //Caches updates in analytics
                    AnalyticsClient analyticsClient = ControllerMain.controller.getAnalyticsClient();
                    PlatformResult updateResourceStatusesResult = analyticsClient.updateResourceStatuses(updateResStatusParam);
                    
                    // Only complete failure throws; the exception ends the transaction call and
                    // reaches run's catch. A partial failure passes silently.
                    if(updateResourceStatusesResult.isFailedCompletely())
                    {
                        String errMsg = "Failed to remove resource statuses from analytics caches. Cache and DB will be out of sync: " + updateResourceStatusesResult.getErrorMessage();
                        logger.error(errMsg);
                        throw new Exception(errMsg);
                    }
                }
            };
            
            
            PersistenceService.executeInTransaction(stmt, TransactionAttribute.SERIALIZABLE);
            
            // Sending task after transaction
            for (TaskConfig taskConfig : tesksToSend)
            {
                communicator.sendTask(taskConfig);
            }
        }
    }
    
    /**
     * For an adapter instance resource, runs checkAndCleanup for every resource it monitors and
     * ignores the results. Each call may register a pair and schedule the cleanup task.
     */
    public void handleAdapterDownEvent(Integer airId)
    {
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        
        CachedResourceData airCachedData = localResourceDataCachingService.fetchById(airId);
        CommonConstants.ResourceKindType resourceKindType = airCachedData.getResourceKindType();
        // only adapter instance resources are handled
        if (7 != resourceKindType.type)
        {
            return;
        }
        // Null or empty means the adapter monitors nothing here, so there is nothing to check.
        Set<XDBDocumentID> resourcesForAdapterDocIds = localResourceDataCachingService.getResourcesForAdapter(airCachedData.getDocId());
        if(resourcesForAdapterDocIds == null || resourcesForAdapterDocIds.isEmpty())
        {
            return;
        }
        Set<Integer> resForAdapterIds = new HashSet<Integer>(resourcesForAdapterDocIds.size());
        // Null document ids are skipped, and the HashSet collapses repeated internal ids.
        for (XDBDocumentID xdbDocumentID : resourcesForAdapterDocIds)
        {
            if (xdbDocumentID!=null)
            {
                resForAdapterIds.add(xdbDocumentID.getInternalId());
            }
        }
        
        for (Integer resourceInternalId : resForAdapterIds)
        {
            checkAndCleanup(resourceInternalId, airId);
        }
    }
    
    /**
     * Snapshot-and-clear under the map's lock. The inner sets move to the returned map, and the
     * now empty field lets the next checkAndCleanup registration schedule a new task.
     */
    private Map<Integer, Set<Integer>> getNdrAirToNdrResRDsAndClean()
    {
        Map<Integer, Set<Integer>> returnMap;
        synchronized (ndrAirToNdrResRDs)
        {
            returnMap = new HashMap<Integer, Set<Integer>>(ndrAirToNdrResRDs);
            ndrAirToNdrResRDs.clear();
        }
        return returnMap;
        
    }
}
