/*
 * Variant of the fault state for per-device definitions. It keeps a map of device keys to
 * descriptions and drops the score to zero only once every device has been cleared. Problem events
 * add their devices and set the score, clear events remove theirs, and a cancel clears all devices
 * at once. The resulting device map is copied onto each applied event before criticality is set.
 */
package com.galvarex.analytics.faults.state;

import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.vmware.statsplatform.persistence.metadata.Fault;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PerDeviceFaultState extends FaultState
{
    private static final Logger logger = Logger.getLogger(PerDeviceFaultState.class);
    
    /**
     * Stays null until a problem event carries devices; after that it is only ever cleared, never
     * set back to null.
     */
    private Map<String, String> devices = null;
    
    public PerDeviceFaultState(Fault faultStateDescribe, String resourceName)
    {
        super(faultStateDescribe, resourceName);
    }
    
    @Override
    public void processFault(FaultEvent faultEvent, boolean isLoading)
    {
        int faultScoreImpact = processFaultInternal(faultEvent);
        
        if(faultScoreImpact == -1)
        {
            return;
        }
        
        Map<String, String> devicesFromEvent = faultEvent.getDeviceKeyToDescription();
        
        if (faultScoreImpact == 0)
        {
            if (faultEvent.getCancelDate() != null || devices == null)
            {
                // on a cancel, or with no known devices, the score is taken directly
                faultScore = faultScoreImpact;
                if (devices != null)
                {
                    devices.clear();
                }
            }
            else 
            {
                Set<String> currentDeviceKeys = devices.keySet();
                if(devicesFromEvent != null)
                {
                    Set<String> deviceKeysToRemove = devicesFromEvent.keySet();            
                    // removeAll on the key-set view removes those entries from devices itself. For
                    // example, with devices {a,b} and a clear for {a}, b remains and the score is
                    // unchanged.
                    currentDeviceKeys.removeAll(deviceKeysToRemove);
                    
                    if(logger.isInfoEnabled())
                    {
                        logger.info(String.format("Removing devices %s for fault %s on resource %s", devicesFromEvent, faultStateDescribe.getKey(), resourceName));
                    }
                }
                
                // Otherwise the previous score stays, since other devices are still tracked.
                if (devices.isEmpty())
                {
                    faultScore = faultScoreImpact;
                    
                    if(logger.isInfoEnabled())
                    {
                        logger.info(String.format("All devices cleared for fault %s on resource %s", faultStateDescribe.getKey(), resourceName));
                    }
                }
            }
        }
        else 
        {                      
            if(devices != null && !devices.isEmpty())
            {
                if (devicesFromEvent != null)
                {
                    devices.putAll(devicesFromEvent);
                }
            }
            else if(devicesFromEvent == null)
            {
                // A problem event without devices, when none are tracked, yields score 0 instead
                // of the definition's score. When devices already exist, a null device map keeps
                // them and still takes the new score.
                faultScoreImpact = 0;
            }
            else
            {
                // Copied so that later changes to the event's map do not alter the tracked
                // devices.
                devices = new HashMap<String, String>(devicesFromEvent);
            }
            
            if(logger.isInfoEnabled())
            {
                logger.info(String.format("Adding devices %s for fault %s on resource %s", devicesFromEvent, faultStateDescribe.getKey(), resourceName));
            }

            faultScore = faultScoreImpact;            
        }
        
        if(devices != null)
        {
            // The event gets its own copy, so the event and this state never share one map.
            faultEvent.setDeviceKeyToDescription(new HashMap<String, String>(devices));
            faultEvent.setUpdateDevices(true);
        }

        setAlertScoreAndCriticality(faultEvent, isLoading);
        
        if(logger.isInfoEnabled())
        {
            logger.info(String.format("Updated fault state %s with score %s due to %s on resource %s", faultStateDescribe.getKey(), faultScore, faultEvent, resourceName));
        }
    }
}
