/*
 * Turns the result of evaluating one alert definition's plan against one resource into problem
 * alerts raised by events. checkEvent calls checkForViolation, which evaluates the plan. On pass
 * TWO, with a result that is neither FALSE nor NOT_DECIDED, it builds one AlertBase for each
 * violating event symptom. checkEvent then matches each new alert to an active alert by trigger
 * alarm ID, so the new alert keeps the old alert ID. The criticality field from the superclass
 * overrides each alert's event severity unless it is AUTO. The definition's type, subtype and
 * impact come from AlertDefinitionCache.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationElement;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventAlertDefinitionObjectWrapper extends AlertDefinitionObjectWrapper {

    /**
     * Logs under the parent class name, so this class's messages appear in the
     * AlertDefinitionObjectWrapper log category.
     */
    private static final Logger logger = Logger.getLogger(AlertDefinitionObjectWrapper.class);

	public EventAlertDefinitionObjectWrapper(EventConstants.AlertCriticalityEnum criticality) {
        super(criticality);
    }

    /**
     * Returns null when nothing is raised; otherwise it returns the alerts keyed by trigger alarm
     * ID. Example: active A1 (alarm X) and A2 (alarm Y) and new N (alarm X) give this trace: N
     * takes A1's alert ID and replaces it in the map, A2 is dropped when the new list does not
     * contain it, and the result holds only N. Two new alerts that share an alarm ID collapse to
     * the one put last.
     */
    public Collection<ProblemAlertEvent> checkEvent(ResourceCache resourceCache, long timestamp, String alertDefId, List<AlertEvaluationElement> plan, int wc, int cc, ProblemAlertManager.Pass pass, ProblemAlertManager problemAlertManager, List<ProblemAlertEvent> activeAlerts) {
	
		Collection<ProblemAlertEvent> eventList = checkForViolation(alertDefId, plan, resourceCache, wc, cc, pass, problemAlertManager, activeAlerts);
		
		// An empty list from the NOT_DECIDED branch also ends here with null.
		if(eventList != null && !eventList.isEmpty()) {
			Map<XDBDocumentID, ProblemAlertEvent> alertEventMap = new HashMap<>();
			if(activeAlerts != null && !activeAlerts.isEmpty()) {
			    for(ProblemAlertEvent event : activeAlerts) {
			        alertEventMap.put(event.getAlertBase().getTriggerAlarmID(), event);
			    }
			}
			
			// Replaces matched map values with the new alerts, so afterwards the map holds the new
			// alerts plus any active alerts that no new alert matched.
			checkWithExistedAlert(timestamp, eventList, alertEventMap);
			
			// Removals are collected first because removing from the map while iterating its
			// values view would make the iterator throw ConcurrentModificationException.
			List<ProblemAlertEvent> itemsToRemove = new ArrayList<>();
			for(Iterator<ProblemAlertEvent> it = alertEventMap.values().iterator(); it.hasNext();) {
			    ProblemAlertEvent existingEvent = it.next();
			    if(!eventList.contains(existingEvent)) {
			        itemsToRemove.add(existingEvent);
			    }
			}
			
			if(!itemsToRemove.isEmpty()) {
			    for(ProblemAlertEvent removedAlert : itemsToRemove) {
			        alertEventMap.remove(removedAlert.getAlertBase().getTriggerAlarmID());
			    }
			}
			return alertEventMap.values();
		}
        return null;
    }

    private void checkWithExistedAlert(long timestamp, Collection<ProblemAlertEvent> eventList, Map<XDBDocumentID, ProblemAlertEvent> alertEventMap) {
        for(ProblemAlertEvent alertEvent : eventList) {
            if(alertEvent != null) {
                ProblemAlertEvent newAlert = checkWithExistedAlert(timestamp, alertEvent, alertEventMap.get(alertEvent.getAlertBase().getTriggerAlarmID()));
                alertEventMap.put(newAlert.getAlertBase().getTriggerAlarmID(), newAlert);
            }
        }
    }

    /**
     * With a match, the new alert takes over the existing alert ID for the same trigger alarm;
     * with no match, it keeps whatever ID it was built with.
     */
    private ProblemAlertEvent checkWithExistedAlert(long timestamp, ProblemAlertEvent newAlert, ProblemAlertEvent existingEvent) {
        if(existingEvent == null) {
            return newAlert;
        }
        newAlert.getAlertBase().setAlertID(existingEvent.getAlertBase().getAlertID());        
        
        return newAlert;
    }

    private Collection<ProblemAlertEvent> checkForViolation(String alertDefId, List<AlertEvaluationElement> plan, ResourceCache resourceCache, int wc, int cc, ProblemAlertManager.Pass pass, ProblemAlertManager problemAlertManager, List<ProblemAlertEvent> activeEvents) {        
        
        Map<String, SymptomSetEvalInfo> violatingAlarms = new HashMap<>();        
        
        // The evaluator receives the empty map, and constructAlert later reads the violating
        // symptom sets from it, keyed by symptom set ID.
        AlertPlanEvaluator.EvalResult result = new AlertPlanEvaluator().evaluatePlan(plan, violatingAlarms, resourceCache, alertDefId, criticality, pass, problemAlertManager);
        
        // The plan is evaluated on every pass, but alerts are built only on pass TWO; any other
        // pass returns null here.
        if(pass != ProblemAlertManager.Pass.TWO) {
            return null;
        }
        
        if(result.getResult() == AlertPlanEvaluator.EvalEnum.FALSE) {
            return null;
        }
        
        // When the plan cannot be decided, the current active alerts are returned unchanged, and
        // checkEvent re-keys them with their own IDs.
        if(result.getResult() == AlertPlanEvaluator.EvalEnum.NOT_DECIDED) {
            logger.info("No decision can be made for resourceId:" + resourceCache.getResourceId() + " alertDefId:" + alertDefId);
            if(activeEvents == null) {
                return Collections.emptyList();
            }
            return activeEvents;
        }
        
        List<AlertBase> alertBaseList = constructAlert(alertDefId, resourceCache, violatingAlarms, result.getTimestamp());        
        
        if(alertBaseList == null || alertBaseList.isEmpty()) {
            return null;
        }        
        
        List<ProblemAlertEvent> resultList = new ArrayList<>(alertBaseList.size());
        
        // A fixed definition criticality overwrites the per-event severity set in constructAlert;
        // AUTO keeps the event's own severity.
        for(AlertBase alertBase : alertBaseList) {
            if(criticality != EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO) {
                alertBase.setCriticality(criticality.getLevel());
            }
            ProblemAlertEvent alertEvent = new ProblemAlertEvent(alertBase, wc, cc);
            resultList.add(alertEvent);
        }

        return resultList;
    }

    /**
     * Constructs the alert, noting specific properties based on the fact that the problem was caused by an event (or events).
     * @param alertDefId 
     * @param resourceCache
     * @param eventsMap
     * @param startTs 
     * @return
     */
	private List<AlertBase> constructAlert(String alertDefId, ResourceCache resourceCache, Map<String, SymptomSetEvalInfo> eventsMap, long startTs) {
		
		List<AlertBase> resultList = new ArrayList<>(eventsMap.size());
		
		for(Map.Entry<String, SymptomSetEvalInfo> eventEntry : eventsMap.entrySet()) {
			
			String symptomSetId = eventEntry.getKey();
			SymptomSetEvalInfo symptomSetEvalInfo = eventEntry.getValue();
			Statistics stats = symptomSetEvalInfo.getStatistics();
			
			// Only ProblemEventInfo symptoms yield alerts; other IProblemSymptomInfo kinds are
			// skipped. The active flag passed on is true only when the whole symptom set evaluated
			// TRUE.
			for (IProblemSymptomInfo sympInfo : symptomSetEvalInfo.getViolatingAlarms()) {
			    if (sympInfo instanceof ProblemEventInfo) {
    				ProblemEventInfo event = (ProblemEventInfo) sympInfo;
    				
    				resultList.add(
    						constructAlert(
    								alertDefId,
    								symptomSetEvalInfo.getEvalResult() == AlertPlanEvaluator.EvalEnum.TRUE,
    								resourceCache, 
    								startTs, 
    								symptomSetId, 
    								stats, 
    								event
    								)
    				);
			    }
			}
		}
		
		return resultList;
	}

	private AlertBase constructAlert(String alertDefId, boolean result, ResourceCache resourceCache, long startTs, String symptomSetId, Statistics stats, ProblemEventInfo event) {
		AlertBase newAlert = new AlertBase();
		newAlert.addActiveAlarm(symptomSetId, result, stats, event.getAlarmID(), event.getSymptomDefIds(), event.getResourceId());
		newAlert.setResourceId(resourceCache.getResourceId());

		String alertInfo = "Event alert: " + event.getAlertInfo();

		newAlert.setResourceType(resourceCache.getResourceKindType().type);

		// Both the start date and the update date take the resource cache's alert timestamp, not
		// the startTs argument.
		newAlert.setStartDate(resourceCache.getTimestampForAlerts());
		newAlert.setUpdateDate(resourceCache.getTimestampForAlerts());
		newAlert.setStatus(0);

		/**
		 * Apply the criticality of the event directly into the alert
		 */
		if(event.getSymptomSeverity() == 0) {
			/**
			 * If criticality of the event is NONE
			 * Then we cannot give the same criticality for the alert
			 * We will always set alerts to be INFO instead
			 */
			logger.warn("The event has NONE severity, so setting the alert to INFO. event:" + event.getAlertInfo());
			newAlert.setCriticality(1);
		}
		else {
			// Any nonzero severity is copied as is; checkForViolation may overwrite it afterwards.
			newAlert.setCriticality(event.getSymptomSeverity());
		}
		
		// Type and subtype come from this definition's cached evaluation plan, which is looked up
		// again for each alert built.
		AlertEvaluationPlanData evalPlan = AlertDefinitionCache.getInstance().getEvalPlan(alertDefId);
		newAlert.setType(evalPlan.getAlertDefinition().getAlertType());
		newAlert.setSubtype(evalPlan.getAlertDefinition().getAlertSubType());

		newAlert.setTriggerAlarmID(event.getAlarmID());
		newAlert.setInfo(alertInfo);
		newAlert.setAlertDefinitionId(alertDefId);
		// only the first alert state is used for the impact
		AlertState state = null;
		for(AlertState s : evalPlan.getAlertDefinition().getAlertStates()) {
			state = s;
			break;
		}
		// The loop above exits after one element. With no states, or a null impact, the alert's
		// impact stays unset; otherwise the impact key is stored in lower case.
		if (state != null) {
			Impact impact = state.getImpact();
			if (impact != null) {
				newAlert.setImpact(impact.getKey().toLowerCase());
			}
		}
		return newAlert;
	}

}
