/*
 * Keeps the fault state of one resource. Each fault event is looked up in FaultMetadata by the
 * resource kind and the event's fault class. It is then routed to a FaultState, or to a
 * PerDeviceFaultState when the definition is per device, keyed by the definition's key and created
 * on first use. Events that cannot be matched, or whose handling throws, are marked invalid
 * through FaultsUtil. computeFaultScore reports the highest score among the held states and prunes
 * states whose score has dropped to zero or below.
 */
package com.galvarex.analytics.faults;

import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.faults.metadata.FaultMetadata;
import com.galvarex.analytics.faults.state.FaultState;
import com.galvarex.analytics.faults.state.PerDeviceFaultState;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResourceFaultState implements Serializable{

    private static final long serialVersionUID = 9091040739553519610L;
    private static final Logger logger = Logger.getLogger(ResourceFaultState.class);
    
    /**
     * Stays null until the first matched event. It is keyed by the fault definition's key rather
     * than the event's fault class, so the problem and clear events of one definition share a
     * single state.
     */
    private Map<String, FaultState> faultStates;
    private String resourceName;
    private ResourceKindKey resourceKindKey;
    
    /**
     * Only the name and kind are copied out of the cache, and the cache itself is not kept; a null
     * cache is rejected with IllegalArgumentException.
     */
    public ResourceFaultState(ResourceCache resourceCache)
    {
        if(resourceCache != null)
        {
            resourceName = resourceCache.getResourceName();
            resourceKindKey = resourceCache.getResourceKindKey();
        }
        else
        {
            throw new IllegalArgumentException("ResourceFaultState cannot be instantiated with null resource cache");
        }
    }
    
    /**
     * isLoading is passed down to the fault state, where it stops criticality and rollup from
     * being written onto the event.
     */
    public void processFault(FaultEvent faultEvent, boolean isLoading)
    {
        if(faultEvent != null)
        {
            String faultEventKey = faultEvent.getFaultClass();      
            if(faultEventKey != null)
            {            
                // Tracked so the catch block can undo the insertion of a state created for this
                // event, leaving the map as it was when processing throws.
                boolean isNewFaultState = false;
                String faultStateDescriptionKey = null;
                try
                {
                    Fault faultStateDescribe = FaultMetadata.getFaultDescription(resourceKindKey, faultEventKey);
                    if(faultStateDescribe != null)
                    {
                        faultStateDescriptionKey = faultStateDescribe.getKey();
                        if(faultStates == null)
                        {
                            faultStates = new HashMap<String, FaultState>();
                        }
                        
                        FaultState faultState = faultStates.get(faultStateDescriptionKey);
                        
                        if(faultState == null)
                        {
                            //create
                            boolean perDevice = faultStateDescribe.getPerDevice();
                            if(perDevice)
                            {
                                faultState = new PerDeviceFaultState(faultStateDescribe, resourceName);
                            }
                            else
                            {
                                faultState = new FaultState(faultStateDescribe, resourceName);
                            }
                            faultStates.put(faultStateDescriptionKey, faultState);
                            isNewFaultState = true;
                        }
                        
                        // Updates the event in place. The state stays in the map even when it
                        // rejects the event by returning -1 internally, since no exception is
                        // raised.
                        faultState.processFault(faultEvent, isLoading);
                    }
                    else
                    {
                        //Can't do anything now, log
                        logger.error("Found fault event with an undefined fault key " + faultEventKey + " on resource " + resourceName + ", kind " + resourceKindKey);
                        FaultsUtil.setFaultEventAsInvalid(faultEvent);
                        return;
                    }
                }
                catch(Exception e)
                {
                   logger.error("Encountered an exception while processing fault for " + resourceName + ", fault = " + faultEvent, e);
                   FaultsUtil.setFaultEventAsInvalid(faultEvent);
                   // Only a state created during this call is removed; an existing state keeps
                   // whatever processFault changed before the throw.
                   if(isNewFaultState)
                   {
                       faultStates.remove(faultStateDescriptionKey);
                   }
                }
            }
            else
            {
                logger.error("Found fault event with null fault key " + faultEvent + " on resource " + resourceName);
                FaultsUtil.setFaultEventAsInvalid(faultEvent);
            }
        }
        else
        {
            logger.error("Received null fault event for resource " + resourceName);
            return;
        }            
    }
    
    /**
     * Computes the fault score
     * 
     * @return
     */
    public int computeFaultScore()
    {
        // Starts at 0, so a resource with no states, or with only non-positive scores, scores 0.
        int maxFaultScore = 0;
        
        //
        // Get the max fault score
        //
        if (faultStates != null && !faultStates.isEmpty()) 
        {
            for (Iterator<Map.Entry<String, FaultState>> iterator = faultStates.entrySet().iterator(); iterator.hasNext(); ) 
            {
                Map.Entry<String, FaultState> entry = iterator.next();
                
                FaultState faultState = entry.getValue();
                
                if (faultState == null) 
                {
                    // Removing through the iterator lets entries be pruned while the loop is still
                    // walking the map.
                    iterator.remove();
                    continue;
                }
                
                int faultScore = faultState.getFaultScore();  
                
                // A state at score 0 is dropped here, so the next event for that definition gets a
                // fresh state. For example, scores 40 and 0 return 40 and leave one entry.
                if (faultScore <= 0) 
                {
                    iterator.remove();
                    continue;
                }
                
                maxFaultScore = Math.max(maxFaultScore, faultScore);
            }
        }
        
        return maxFaultScore;
    }
    
}
