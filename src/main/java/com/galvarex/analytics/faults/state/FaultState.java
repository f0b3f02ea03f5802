/*
 * Tracks the score of one fault definition on one resource and writes the outcome back onto each
 * fault event. processFaultInternal picks the new score: a cancel gives 0, and an adapter-computed
 * definition takes the event's own score. A matching problem event takes the definition's score, a
 * matching clear event gives 0, and anything else gives -1 and marks the event invalid. On -1 the
 * stored score is left alone; otherwise it is stored and mapped to a criticality on the event.
 */
package com.galvarex.analytics.faults.state;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.analytics.faults.FaultsUtil;
import com.vmware.statsplatform.persistence.metadata.ClearEvent;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.ProblemEvent;

import java.io.Serializable;
import java.util.Set;

import org.apache.log4j.Logger;

public class FaultState implements Serializable
{
    
    private static final long serialVersionUID = -5045056079477141159L;
    private static final Logger logger = Logger.getLogger(FaultState.class);
    
    protected Fault faultStateDescribe;
    protected int faultScore;
    protected String resourceName;
    /**
     * Stays false until the first matching problem event; from the second one on, events are
     * flagged updatable.
     */
    private boolean updateFaultAlert = false;

    public FaultState(Fault faultStateDescribe, String resourceName)
    {
        this.faultStateDescribe = faultStateDescribe;
        this.resourceName = resourceName;
    }

    public void processFault(FaultEvent faultEvent, boolean isLoading)
    {
        int faultScoreImpact = processFaultInternal(faultEvent);
        
        // -1 means the event was not applied, so the stored score stays and the event keeps what
        // processFaultInternal set on it.
        if(faultScoreImpact == -1)
        {
            return;
        }
        
        faultScore = faultScoreImpact;  
        setAlertScoreAndCriticality(faultEvent, isLoading);
        
        if(logger.isInfoEnabled())
        {
            logger.info(String.format("Updated fault state %s with score %s due to %s on resource %s", faultStateDescribe.getKey(), faultScore, faultEvent, resourceName));
        }
    }
    
    public int getFaultScore()
    {
        return faultScore;
    }
    
    /**
     * Process the fault and return the imapcted fault score
     * 
     * @param faultEvent
     * @return fault score impact
     */
    protected int processFaultInternal(FaultEvent faultEvent)
    {
        int faultScoreImpact = -1;
        
        // Runs before any branch, so even a rejected or cancelled event carries this definition's
        // key as its fault state.
        setFaultState(faultEvent);

        //Process cancelDate
        if(faultEvent.getCancelDate() != null)
        {
            if(logger.isInfoEnabled())
            {
                logger.info(String.format("Cancel fault received on resource %s",resourceName));
            }
            
            // A cancel date overrides every other rule and resets the score to 0, whatever the
            // event key.
            return 0;
        }
        
        //Process adapter computed fault
        if(faultStateDescribe.getAdapterComputed())
        {
            // The event supplies its own score here. When that score is -1, the previous stored
            // score is kept and written back onto the event; for example, stored 60 and event -1
            // return 60.
            faultScoreImpact = faultEvent.getFaultScore();
            
            faultEvent.setUpdatable(true);            
            faultEvent.setAdapterComputed(true);
            
            if(logger.isInfoEnabled())
            {
                logger.info(String.format("Adapter computed fault received on resource %s",resourceName));
            }
            
            if (faultScoreImpact == -1)
            {
                faultScoreImpact = faultScore;
                if(logger.isInfoEnabled())
                {
                    logger.info(String.format("Resetting adapter computed to previous score %s for %s", faultScore, resourceName));
                }
                
                faultEvent.setFaultScore(faultScoreImpact);
            }
            
            return faultScoreImpact;
        }
        
        //Process problem event
        Set<ProblemEvent> problemEventDescribes = faultStateDescribe.getProblemEvents();
        String faultEventKey = faultEvent.getFaultClass();
        
        // Relies on a non-null fault class, which ResourceFaultState checks before calling in.
        for (ProblemEvent problemEventDescribe : problemEventDescribes)
        {
            if(faultEventKey.equals(problemEventDescribe.getKey()))
            {
                faultScoreImpact = problemEventDescribe.getFaultScore();

                // The first problem event for this state leaves the event unflagged, and later
                // ones are marked updatable. A fresh state, created after computeFaultScore
                // dropped one at score 0, starts from false again.
                if (!updateFaultAlert)
                {
                    updateFaultAlert = true;
                }
                else
                {
                    faultEvent.setUpdatable(true);
                }
                
                return faultScoreImpact;
            }
        }
        
        //Process clear event
        Set<ClearEvent> clearEventDescribes = faultStateDescribe.getClearEvents();
        
        for (ClearEvent clearEventDescribe : clearEventDescribes)
        {
            if(faultEventKey.equals(clearEventDescribe.getKey()))
            {
                faultScoreImpact = 0;
                return faultScoreImpact;
            }
        }
        
        logger.error(String.format("Failed to interpret event with key %s using fault state key %s on resource %s",  faultEventKey, faultStateDescribe.getKey(), resourceName));
        FaultsUtil.setFaultEventAsInvalid(faultEvent);
        
        return faultScoreImpact;
    }
    
    /**
     * Sets the alert score and criticality
     *
     * @param faultEvent
     */
    protected void setAlertScoreAndCriticality(FaultEvent faultEvent, boolean isLoading)
    {
        // Exactly 100 gives critical, any other value of 70 or more gives immediate, 1 to 69 gives
        // warning and 0 gives none. For example, 150 maps to immediate, and only negative scores
        // reach the rejecting branch.
        int criticalityLevel = -1;
        
        if(faultScore == 100)
        {
            criticalityLevel = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel();
        }
        else if(faultScore >= 70)
        {
            criticalityLevel = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel();
        }
        else if(faultScore < 70 && faultScore > 0)
        {
            criticalityLevel = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel();
        }
        else if (faultScore == 0)
        {
            criticalityLevel = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE.getLevel();
        }
        else
        {
            logger.error("Failed to find valid fault score for " + resourceName + ". Will reject fault event " + faultEvent);
            FaultsUtil.setFaultEventAsInvalid(faultEvent);
            return;
        }
        
        faultEvent.setFaultScore(faultScore);
        // While loading, only the score is written, so the event keeps its existing criticality
        // and rollup.
        if(!isLoading)
        {
            faultEvent.setCriticality(criticalityLevel);
            faultEvent.setRollup(criticalityLevel);
        }
    }

    /**
     * Sets the fault state of the fault event
     * 
     * @param faultEvent
     */
    protected void setFaultState(FaultEvent faultEvent)
    {
        faultEvent.setFaultState(faultStateDescribe.getKey());     
    }
}
