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

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Evaluates an alert evaluation plan for one criticality and applies the
 * alert creation and cancellation logic.
 * <p>
 * It essentially acts as a data holder for:
 * <ul>
 * <li> The criticality
 * <li> The wait / cancellation cycle counters
 * </ul>
 *
 */
public class AlertDefinitionObjectWrapper implements Serializable {
	/**
	 * Static, so the logger is not serialized with the counters.
	 */
	private static final Logger logger = Logger.getLogger(AlertDefinitionObjectWrapper.class);

	/**
	 * Counts the consecutive violations. When the count reaches the wait cycle
	 * of the new event, the alert is fired.
	 */
	protected int violationCounter = 0;

	/**
	 * The number of consecutive inbound checks, i.e. when no violations are
	 * found. When the count reaches the cancel cycle of the active alert, the
	 * alert is canceled.
	 */
	protected int inboundCounter = 0;
	
	protected EventConstants.AlertCriticalityEnum criticality;

	public AlertDefinitionObjectWrapper(EventConstants.AlertCriticalityEnum criticality) {
		this.criticality = criticality;
	}

	public EventConstants.AlertCriticalityEnum getCriticality() {
		return criticality;
	}

	/**
	 * Set counters to represent the fact an alert exists
	 * <p>
	 * Useful on Alert Restoration at startup.
	 */
	public void setAlertCounters() {
		// 1000 counts as already past the wait cycle. The next violation makes it 1001, so
		// shouldAlert passes for any wait cycle up to 1001. Inbound counting starts over.
		this.violationCounter = 1000;
		this.inboundCounter = 0;
	}
	
	public void resetAlertCounters() {
		this.violationCounter = 0;
		// This mirrors setAlertCounters. The next clean check makes inboundCounter 1001, so an
		// active alert with cancel cycle up to 1001 is cancelled, and a new alert needs full wait
		// cycles.
		this.inboundCounter = 1000;
	}

	/**
	 * Check if the alert needs to be fired now or not, based on the
	 * violation counter and the wait cycle of the event.
	 *
	 * @param alertEvent alert event to evaluate
	 * @return if the alert needs to be fired.
	 */
	protected boolean shouldAlert(final ProblemAlertEvent alertEvent) {
		assert alertEvent != null;

		// For example, with wait cycle 3, the first and second consecutive violations are skipped
		// and the third fires. The counter keeps rising, so every later violation fires again.
		boolean b = this.violationCounter >= alertEvent.getWaitCycle();

		if (logger.isDebugEnabled() && !b) {
			logger.debug("Alert Violation of resource " + alertEvent.getAlertBase().getResourceId() + ", metricId "
					+ alertEvent.getAlertBase().getAttributeKeyId() + " is skipped because of Violation cycle counter.");
		}
		return b;
	}

	/**
	 * Verify timer counters to decide whether to raise or cancel an alert.
	 *
	 * @param timestamp current timestamp
	 * @param newAlert alert event that was generated (can be null)
	 * @param alertEvent currently active alert event (can be null)
	 * @return the new event if it must be fired, the active event if it is kept,
	 *         null otherwise.
	 */
	private ProblemAlertEvent checkWaitAndCancelCycles(final long timestamp, final ProblemAlertEvent newAlert, final ProblemAlertEvent alertEvent) {

		// Every violation raises violationCounter and zeroes inboundCounter, so cancellation needs
		// consecutive clean checks.
		if (newAlert != null) {
			// Count the violation and check whether the wait cycles allow
			// the new alert to be fired.

			this.violationCounter = this.violationCounter + 1;
			this.inboundCounter = 0;

			if (logger.isDebugEnabled()) {
				logger.debug("Violation counter = " + this.violationCounter);
				logger.debug("New event wait cycles = " + newAlert.getWaitCycle());
			}

			// The active alert's id is copied onto the new event when one exists. While the wait
			// cycles are not reached, this returns null even if an alert is active.
			if (this.shouldAlert(newAlert)) {
				// Keep the id of the active alert
				if(alertEvent != null)
					newAlert.getAlertBase().setAlertID(alertEvent.getAlertBase().getAlertID());

				return newAlert;
			}
	
		} else { 
			// Nothing new to alert about ...
			// May or may not have an active alert at this point. Is the
			// case at this point of checking for alert cancellation

			this.violationCounter = 0;
			// One clean check zeroes violationCounter, so the wait cycles count only consecutive
			// violations.
			this.inboundCounter = this.inboundCounter + 1;

			if (logger.isDebugEnabled()) {
				logger.debug("No violation. Inbound counter = " + this.inboundCounter);
			}

			if (alertEvent == null) {
				// Nothing to do. No new alert, there isn't any active one
				this.onInbound();
			} else {
				// there is an active alert; check the cancel cycles
				if (logger.isDebugEnabled()) {
					logger.debug("Event cancel cycles = " + alertEvent.getCancelCycle());
				}

				// For example, with cancel cycle 2, the first clean check (inbound 1) keeps the
				// alert and the second (inbound 2) cancels it.
				if (this.inboundCounter < alertEvent.getCancelCycle()) {
					// Cancel cycles not reached yet, keep the active alert
					return alertEvent;
				} else {
					// this alert is liable to cancellation

					if (logger.isDebugEnabled()) {
						logger.debug("Cancelling the alert event by id = " + alertEvent.getAlertBase().getAlertID());
					}

					// Null is returned after cancelling. The counters are not reset, so
					// inboundCounter keeps growing on later clean checks.
					this.onCancel(alertEvent, timestamp);
				}
			}
		}

		return null;
	}

	/**
	 * Check if this alert should be fired based on the passed alert evaluation plan.
	 *
	 * @param resourceCache       ResourceCache containing resourceDefinition wrapper
	 *                            object
	 * @param timestamp           current timestamp
	 * @param alertDefId          alertDefinitionId to be used for the provided alert
	 *                            definition plan
	 * @param plan                alert plan, which will be evaluated against the
	 *                            provided resource
	 * @param wc                  wait cycles to be used while generating any new alert
	 * @param cc                  cancel cycles to be used while cancelling any alert
	 * @param pass                Pass that is currently being evaluated
	 * @param problemAlertManager the calling problem alert manager
	 * @param activeAlerts        List of active problem alerts for the current
	 *                            resource
	 * @return ProblemAlertEvent alert event that should be fired
	 */
	// CHECKSTYLE: OFF: ParameterNumber.
	ProblemAlertEvent check(final ResourceCache resourceCache, 
			final long timestamp,
			final String alertDefId, 
			final List<AlertEvaluationElement> plan,
			final int wc, 
			final int cc, 
			final ProblemAlertManager.Pass pass,
			final ProblemAlertManager problemAlertManager, 
			final List<ProblemAlertEvent> activeAlerts) {
		// CHECKSTYLE: ON: ParameterNumber.
		
		ProblemAlertEvent alertEvent = null;
		
		if (activeAlerts != null && !activeAlerts.isEmpty()) {
			// At most one active alert is expected. Only the first is used, and the assert runs
			// only when assertions are enabled.
			assert activeAlerts.size() == 1;
			alertEvent = activeAlerts.get(0);
		}
		
		// Checks for alert criticality violation.
		ProblemAlertEvent newEvent = this.checkForViolation(
			alertDefId, plan, resourceCache, wc, cc, pass, problemAlertManager, alertEvent);
		
		// Counters advance only on pass two, so wait and cancel cycles count pass-two checks.
		if (pass != ProblemAlertManager.Pass.TWO) {
			return null;
		}
		
		return this.checkWaitAndCancelCycles(timestamp, newEvent, alertEvent);
	}

	/**
	 * Checks for alert criticality violation.
	 *
	 * @param alertDefId          id of the alert definition that was violated
	 * @param plan                alert evaluation plan to facilitate the alert definition violation evaluation
	 * @param resourceCache       ResourceCache containing resourceDefinition wrapper
	 *                            object
	 * @param wc                  wait cycles for a new alert event
	 * @param cc                  cancel cycles for a new alert event
	 * @param pass                Pass that is currently being evaluated
	 * @param problemAlertManager the calling problem alert manager
	 * @param alertEvent          currently active alert event (can be null)
	 * @return alert event
	 */
	private ProblemAlertEvent checkForViolation(final String alertDefId, 
			final List<AlertEvaluationElement> plan,
			final ResourceCache resourceCache, 
			final int wc, 
			final int cc, 
			final ProblemAlertManager.Pass pass,
			final ProblemAlertManager problemAlertManager, 
			final ProblemAlertEvent alertEvent) {
		
		Map<String, SymptomSetEvalInfo> violatingAlarms = new HashMap<String, SymptomSetEvalInfo>();
		
		AlertPlanEvaluator.EvalResult result = new AlertPlanEvaluator().evaluatePlan(plan, violatingAlarms,
				resourceCache, alertDefId, this.criticality, pass, problemAlertManager);

		if (pass != ProblemAlertManager.Pass.TWO) {
			return null;
		}

		if (result.getResult() == AlertPlanEvaluator.EvalEnum.FALSE) {
			// The current alert plan was not violated.
			return null;
		}

		if (result.getResult() == AlertPlanEvaluator.EvalEnum.NOT_DECIDED) {
			// No decision possible; keep the currently active alert event.
			logger.info("No decision can be made for resourceId:" + resourceCache.getResourceId() + " alertDefId:" + alertDefId);
			// The active alert (possibly null) comes back as the new event. When it is non-null,
			// the caller counts it as a violation, and when it is null, as a clean check.
			return alertEvent;
		}

		// violatingAlarms is a local map and never null here, so only the empty case applies.
		if (violatingAlarms == null || violatingAlarms.isEmpty()) {
			// Not fatal: log it and still create the alert.
			logger.error("Log to help debug: alert being created with no violating alarms!!! alertDefId:" + alertDefId
					+ " resourceId:" + resourceCache.resourceId + "resultTs:" + result.getTimestamp());
		}

		// Alert plan was violated. Construct an Alert
		AlertBase alertBase = this.constructAlert(alertDefId, resourceCache, violatingAlarms, result.getTimestamp());
		
		// For AUTO, the criticality derived from symptom severities in constructAlert is kept.
		// Otherwise this wrapper's fixed level overrides it.
		if(this.criticality != EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO) {
			alertBase.setCriticality(this.criticality.getLevel());
		}
		
		ProblemAlertEvent newEvent = new ProblemAlertEvent(alertBase, wc, cc);

		return newEvent;
	}

	/**
	 * Constructs an Alert based on the evaluation plan results.
	 *
	 * @param alertDefId    id of the alert definition to create the alert for
	 * @param resourceCache ResourceCache containing resourceDefinition wrapper
	 *                      object
	 * @param eventsMap     a map of evaluated symptom sets
	 * @param startTs       the start timestamp of the result
	 * @return newly constructed alert
	 */
	private AlertBase constructAlert(final String alertDefId, final ResourceCache resourceCache,
			final Map<String, SymptomSetEvalInfo> eventsMap, final long startTs) {
		AlertBase newAlert = new AlertBase();

		// The count starts at 1, so symptom severities of 1 or below leave it unchanged.
		int highestCriticality = 1;

		// We assume the earliest alarm/symptom that triggered the alert is the
		// root of the problem. Hence ProblemEventInfo.alarmID is the id of
		// that alarm.
		long earliestTime = Long.MAX_VALUE;

		// triggerAlarmID comes from the earliest counted symptom, and eventAlarmId holds the last
		// triggered alarm seen so far.
		XDBDocumentID triggerAlarmID = null;
		XDBDocumentID eventAlarmId = null;

		// Counts shown in the problem alert info string.
		int numTriggered = 0;
		int numNonTriggered = 0;

		for (Map.Entry<String, SymptomSetEvalInfo> eventEntry : eventsMap.entrySet()) {
			String symptomSetId = eventEntry.getKey();
			SymptomSetEvalInfo symptomSetEvalInfo = eventEntry.getValue();
			Statistics stats = symptomSetEvalInfo.getStatistics();

			boolean result = false;

			if (symptomSetEvalInfo.getEvalResult() == AlertPlanEvaluator.EvalEnum.TRUE) {
				result = true;
			}

			// If no events are found, still represent the symptom set
			// evaluation plan with an empty list
			if (symptomSetEvalInfo.getViolatingAlarms().isEmpty()) {
				newAlert.addSymptomSetId(symptomSetId, result, stats);
			} else {
				// Loop through the events in this symptom set and add them to
				// the alert
				for (IProblemSymptomInfo sympInfo : symptomSetEvalInfo.getViolatingAlarms()) {
					if (!sympInfo.isTriggered()) {
						// The cast relies on isTriggered() being false only for
						// NonTriggeredSymptomInfo. Any other type throws ClassCastException.
						NonTriggeredSymptomInfo nonSympInfo = (NonTriggeredSymptomInfo) sympInfo;
						newAlert.addNonTrigSymptom(symptomSetId, result, stats, nonSympInfo.getSymptomDefId(),
								sympInfo.getMetricKey(), sympInfo.getResourceId());
					} else {
						ProblemEventInfo event = (ProblemEventInfo) sympInfo;
						newAlert.addActiveAlarm(symptomSetId, result, stats, event.getAlarmID(), event.getSymptomDefIds(),
								event.getResourceId());
						eventAlarmId = event.getAlarmID();
					}

					// Symptom sets that evaluated false don't affect criticality or counts
					if (symptomSetEvalInfo.getEvalResult() == AlertPlanEvaluator.EvalEnum.FALSE) {
						// Symptoms of a FALSE set are still attached to the alert above, but they
						// do not affect criticality, trigger time or counts.
						continue;
					}

					// Raise highest criticality, starting from INFO
					if (sympInfo.getSymptomSeverity() > highestCriticality) {
						highestCriticality = sympInfo.getSymptomSeverity();
					}

					// find the earliest alarm
					if (sympInfo.getStartTime() < earliestTime) {
						earliestTime = sympInfo.getStartTime();
						// This takes the latest triggered alarm id seen so far. For a
						// non-triggered symptom, that id is from an earlier iteration or null.
						triggerAlarmID = eventAlarmId;
					}

					// The counts use instanceof, while the cast above uses isTriggered().
					if (sympInfo instanceof NonTriggeredSymptomInfo) {
						numNonTriggered++;
					} else {
						numTriggered++;
					}
				}
			}
		}

		// For example: "Problem alert caused by 2 triggered symptoms and 1 non-triggered
		// symptoms".
		String alertInfo = "Problem alert caused by " + numTriggered + " triggered symptoms and " + numNonTriggered + " non-triggered symptoms";

		newAlert.setResourceId(resourceCache.getResourceId());
		newAlert.setResourceType(resourceCache.getResourceKindType().type);
		newAlert.setStartDate(resourceCache.getTimestampForAlerts());
		newAlert.setUpdateDate(resourceCache.getTimestampForAlerts());
		newAlert.setStatus(0);
		newAlert.setCriticality(highestCriticality);
		// The plan is looked up again from the cache, and a null result throws on the next line.
		AlertEvaluationPlanData evalPlan = AlertDefinitionCache.getInstance().getEvalPlan(alertDefId);
		newAlert.setType(evalPlan.getAlertDefinition().getAlertType());
		newAlert.setSubtype(evalPlan.getAlertDefinition().getAlertSubType());
		newAlert.setTriggerAlarmID(triggerAlarmID);

		newAlert.setInfo(alertInfo);
		newAlert.setAlertDefinitionId(alertDefId);
		
		// The impact is taken from the first alert state
		Set<AlertState> states = evalPlan.getAlertDefinition().getAlertStates();
		AlertState state = null;
		// "First" is whatever the set's iterator yields first. An empty set leaves the impact
		// unset.
		Iterator iterator = states.iterator();
		if(iterator.hasNext()) {
			AlertState s = (AlertState)iterator.next();
			state = s;
		}
		if(state != null) {
			Impact impact = state.getImpact();
			if(impact != null) {
				newAlert.setImpact(impact.getKey().toLowerCase());
			}
		}

		return newAlert;
	}

	/**
	 * To be overridden by hooks for further custom logic  
	 * after the fact that an alert has been cancelled.
	 * 
	 * @param alertEvent the cancelled alert event
	 * @param timestamp current timestamp
	 */
	protected void onCancel(final ProblemAlertEvent alertEvent, final long timestamp) {	
	}

	/**
	 * To be overridden by hooks for further custom logic  
	 * upon new evidence of no violation
	 */
	protected void onInbound() {
	}

	/**
	 * To be overridden by hooks for further custom logic  
	 * upon new evidence of a violation
	 */
	protected void onOutbound() {
	}

	
}
