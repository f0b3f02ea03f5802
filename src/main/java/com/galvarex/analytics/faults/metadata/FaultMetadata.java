/*
 * Holds a process-wide lookup from resource kind and event key to fault definition, built in the
 * static initializer and rebuildable through loadFaultDescriptions. Each definition is indexed
 * under the keys of both its problem events and its clear events, so either kind of event resolves
 * to the same definition. A rebuild fills a fresh map and publishes it with one volatile write, so
 * readers see the old map or the new one whole. Lookups return null when nothing is loaded or
 * nothing matches.
 */
package com.galvarex.analytics.faults.metadata;

import com.galvarex.analytics.vm.DescribeDataUtil;
import com.vmware.statsplatform.persistence.metadata.ClearEvent;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.ProblemEvent;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class FaultMetadata
{
    private FaultMetadata()
    {
        // This will never get called, but we need a constructor
    }

    /**
     * Declared above the static block because static initializers run in textual order; below it,
     * the logger would still be null when loadFaultDescriptions logs.
     */
    private static Logger logger = Logger.getLogger(FaultMetadata.class);

    static
    {
        loadFaultDescriptions();
    }

    /**
     * Has no initializer, so sitting after the static block does not reset the map loaded there;
     * an explicit "= null" here would wipe it.
     */
    private static volatile Map<ResourceKindKey, Map<String, Fault>> faultDescriptionsMap;
    
    public static Fault getFaultDescription(ResourceKindKey resourceKind, String eventKey)
    {
        // A null map means no non-empty definition list has been loaded yet.
        if (resourceKind == null || eventKey == null || faultDescriptionsMap == null)
        {
            return null;
        }
        
        Map<String, Fault> faultsForResourceKind = faultDescriptionsMap.get(resourceKind);
        
        if(faultsForResourceKind == null)
        {
            logger.warn("No fault definitions found for resource kind " + resourceKind);
            return null;
        }
        else
        {
            return faultsForResourceKind.get(eventKey);
        }       
    }

    /**
     * Synchronized so concurrent reloads build and publish one at a time. Readers take no lock and
     * rely on the volatile field instead.
     */
    public static synchronized void loadFaultDescriptions()
    {
        List<Fault> faultList = DescribeDataUtil.getFaultDefinitions();
        constructFaultDescriptionsMap(faultList);
        
        if(logger.isInfoEnabled())
        {
            logger.info("Loaded fault definitions");
        }
    }
       
    /**
     * True only when the kind has at least one indexed event key. A kind whose definitions carry
     * no non-null event keys still gets an empty inner map, so it reports false.
     */
    public static boolean isFaultPresent(ResourceKindKey rk)
    {
        boolean isFaultPresent = false;
        
        if (faultDescriptionsMap != null)
        {
            Map<String, Fault> faultsForResourceKind = faultDescriptionsMap.get(rk);
            
            if (faultsForResourceKind != null)
            {
                isFaultPresent = !faultsForResourceKind.isEmpty();
            }
        }
        
        if (logger.isDebugEnabled())
        {
            if (!isFaultPresent)
            {
                logger.debug("Faults are not present for resource kind " + rk);
            }
            else
            {
                logger.debug("Faults are present for resource kind " + rk);
            }
        }

        return isFaultPresent;
    }
       
    private static void constructFaultDescriptionsMap(List<Fault> faultDescriptions)
    {
        // A null or empty list leaves the previous map in place rather than clearing it.
        if(faultDescriptions != null && !faultDescriptions.isEmpty())
        {
            Map<ResourceKindKey, Map<String, Fault>> newMap = new HashMap<ResourceKindKey, Map<String, Fault>>();
            
            for (Fault fault : faultDescriptions)
            {
                ResourceKindKey resourceKindKey = fault.getResourceKind();
                
                if (resourceKindKey == null)
                {
                    // Definitions without a resource kind are skipped, so no lookup can find them.
                    continue;
                }
                
                Map<String, Fault> faultsForResourceKind = newMap.get(resourceKindKey);
                
                if (faultsForResourceKind == null)
                {
                    faultsForResourceKind = new HashMap<String, Fault>();
                    newMap.put(resourceKindKey, faultsForResourceKind);
                    
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Adding fault definitions for resource kind %s", resourceKindKey));
                    }
                }
                
                //For problem events
                Set<ProblemEvent> problemEventDescribes = fault.getProblemEvents();
                
                if (problemEventDescribes != null)
                {
                    for (ProblemEvent problemEventDescribe : problemEventDescribes)
                    {
                        String problemEventKey = problemEventDescribe.getKey();
                        
                        if (problemEventKey == null)
                        {
                            continue;
                        }
                        
                        // When two definitions of the same kind share an event key, the key maps
                        // to whichever definition is processed last, because put overwrites.
                        faultsForResourceKind.put(problemEventKey, fault);
                        
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(String.format("Added problem event %s for fault definition %s", problemEventKey, fault));
                        }
                    }
                }
                
                //For clear events
                Set<ClearEvent> clearEventDescribes = fault.getClearEvents();
                
                if (clearEventDescribes != null)
                {
                    for (ClearEvent clearEventDescribe : clearEventDescribes)
                    {
                        String clearEventKey = clearEventDescribe.getKey();
                        
                        if (clearEventKey == null)
                        {
                            continue;
                        }
                        
                        faultsForResourceKind.put(clearEventKey, fault);
        
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(String.format("Added clear event %s for fault definition %s", clearEventKey, fault));
                        }
                    }
                }                
            }
            // Assigned only after the whole map is built, so getFaultDescription never sees a
            // half-filled map.
            faultDescriptionsMap = newMap;
        }
        else
        {  
            if(logger.isInfoEnabled())
            {
                logger.info("No fault descriptions available");
            }
        }
    }
}
