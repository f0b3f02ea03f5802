package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationElement;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles the creation / cancellation of alerts for one alert definition.
 * <p>
 * Holds one {@link AlertDefinitionObjectWrapper} per criticality of the
 * alert evaluation plan and picks the highest severity event among them.
 *
 */
class AlertDefinitionManager implements Serializable {
	/**
	 * Static, so the logger is not part of the serialized state.
	 */
	private static Logger logger = Logger.getLogger(AlertDefinitionManager.class);

	/**
	 * Id of the alert definition handled by this class. Used to reload the
	 * transient evaluation plan when it is not available.
	 */
	private String alertDefId;

	/**
	 * The plan associated with the alertDefId
	 */
	private transient AlertEvaluationPlanData alertEvaluationPlanData;

	/**
	 * The highest severity event found by the last pass two check, or null
	 * if no alert is active.
	 */
	private ProblemAlertEvent activeAlertEvent;

	/**
	 * One {@link AlertDefinitionObjectWrapper} per criticality of the
	 * evaluation plan.
	 */
	protected AlertDefinitionObjectWrapper[] alertDefObjectWrappers;

	/**
	 * Constructor.
	 *
	 * @param planData The {@link AlertEvaluationPlanData}.
	 */
	public AlertDefinitionManager(final AlertEvaluationPlanData planData) {
		// An empty plan would leave no wrappers, and check could then never produce an event. A
		// null planData throws here.
		if (planData.getEvaluationPlan().isEmpty()) {
			throw new RuntimeException("AlertDefinitionManager creation: Evaluation plan can't be empty");
		}
		this.alertEvaluationPlanData = planData;
		this.alertDefId = planData.getAlertDefinitionId();

		initObjectWrapper(planData);
	}

	protected void initObjectWrapper(final AlertEvaluationPlanData planData) {

		Map<EventConstants.AlertCriticalityEnum, List<AlertEvaluationElement>> plans = planData.getEvaluationPlan();

		// Wrapper order follows the map's key order. This matters because chooseHighestEvent keeps
		// the first event when criticalities tie.
		this.alertDefObjectWrappers = new AlertDefinitionObjectWrapper[plans.size()];
		int i = 0;
		for (EventConstants.AlertCriticalityEnum planSeverity : plans.keySet()) {
			AlertDefinitionObjectWrapper objectWrapper = new AlertDefinitionObjectWrapper(planSeverity);
			this.alertDefObjectWrappers[i++] = objectWrapper;
		}

	}

	/**
	 * Check for new alerts.
	 *
	 * @param resourceCache       ResourceCache containing resourceDefinition wrapper
	 *                            object
	 * @param timestamp           current timestamp
	 * @param pass                Pass that is currently being evaluated
	 * @param problemAlertManager the calling problem alert manager
	 * @param activeAlerts        List of active problem alerts for the current resource
	 * @return List of {@link ProblemAlertEvent} events
	 */
	// CHECKSTYLE: OFF: ParameterNumber.
	List<ProblemAlertEvent> check(final ResourceCache resourceCache, final long timestamp, final ProblemAlertManager.Pass pass,
			final ProblemAlertManager problemAlertManager, final List<ProblemAlertEvent> activeAlerts) {
		// CHECKSTYLE: ON: ParameterNumber.
		List<ProblemAlertEvent> events = new ArrayList<ProblemAlertEvent>();

		AlertEvaluationPlanData planData = this.getAlertEvaluationPlanData();
		// Null rather than an empty list: callers must handle null whenever the plan cannot be
		// loaded.
		if (planData == null) {
			return null;
		}

		// Creation part
		if (this.alertDefObjectWrappers != null) {
			ProblemAlertEvent e;

			for (AlertDefinitionObjectWrapper alertDefObjectWrapper : this.alertDefObjectWrappers) {
				// Each wrapper is evaluated against the plan of its criticality
				List<AlertEvaluationElement> plan = planData.getAlertEvaluationPlan(alertDefObjectWrapper.getCriticality());
				// Only this criticality is skipped. Its wrapper's counters do not advance on this
				// check.
				if (plan == null || plan.size() == 0) {
					logger.error("There is no alert evaluation plan available for " + planData.getAlertDefinition().getId()
							+ ". This might indicate a malformed alert definition. Skipping evaluation for this definition");
				} else {

					e = alertDefObjectWrapper.check(resourceCache, timestamp,
							planData.getAlertDefinitionId(), plan,
							planData.getWaitCycles(), planData.getCancelCycles(), pass, problemAlertManager, activeAlerts);

					if (e != null) {
						events.add(e);
					}
				}
			}
		}

		// On pass one the wrappers only evaluate and always return null. activeAlertEvent is left
		// untouched.
		if (pass != ProblemAlertManager.Pass.TWO) {
			return null;
		}
		// Give priority to higher severity
		ProblemAlertEvent highestEvent = this.chooseHighestEvent(events);
		// This is overwritten on every pass two and becomes null when no wrapper produced an
		// event.
		this.activeAlertEvent = highestEvent;
		if (this.activeAlertEvent != null && logger.isDebugEnabled()) {
			logger.debug("Alert active for alert definition id:" + planData.getAlertDefinitionId() + " with severity "
					+ this.activeAlertEvent.getAlertBase().getCriticality());
		}
		if (this.activeAlertEvent != null) {
			List<ProblemAlertEvent> eventList = new ArrayList<ProblemAlertEvent>(1);
			eventList.add(this.activeAlertEvent);
			return eventList;
		}
		return null;
	}

	protected AlertEvaluationPlanData getAlertEvaluationPlanData() {
		// The plan is transient, so it is null after deserialization. It is reloaded lazily by
		// alertDefId.
		if (this.alertEvaluationPlanData != null) {
			return this.alertEvaluationPlanData;
		}

		try {
			this.alertEvaluationPlanData = AlertDefinitionCache.getInstance()
					.getEvalPlan(this.alertDefId);

		} catch (Exception e) {
			// The failure is logged and null is returned. The lookup is retried on the next call.
			logger.error("Failed to get evaluation plan data", e);
		}
		return this.alertEvaluationPlanData;
	}

	/**
	 * Choose the event with the 'supposed' highest severity.
	 *
	 * @param events list of events
	 * @return event with the 'supposed' highest severity
	 */
	private ProblemAlertEvent chooseHighestEvent(final List<ProblemAlertEvent> events) {
		ProblemAlertEvent highestEvent = null;
		// Starting at -1 lets a criticality 0 event still be chosen. The strict > keeps the
		// earliest event among equal criticalities.
		int maxCriticality = -1;
		for (ProblemAlertEvent event : events) {
			int eventCriticality = event.getAlertBase().getCriticality();
			if (eventCriticality > maxCriticality) {
				maxCriticality = eventCriticality;
				highestEvent = event;
			}
		}
		return highestEvent;
	}
	
	public void setWrapperEvent(final ProblemAlertEvent alertEvent) {
		for(AlertDefinitionObjectWrapper wrapper : this.alertDefObjectWrappers) {
			int alertCriticality = alertEvent.getAlertBase().getCriticality();
			// Only the first matching wrapper is marked. An AUTO wrapper matches any event, and
			// the others are compared by enum ordinal.
			if(wrapper.getCriticality() == EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO || alertCriticality == wrapper.getCriticality().ordinal()) {
				if (logger.isDebugEnabled() && alertEvent.getAlertBase().getAlertID() != null) {
					logger.debug("Alert Event " + alertEvent.getAlertBase().getAlertID()
						+ " assigned to Object Wrapper in PAM.");
				}
				wrapper.setAlertCounters();
				break;
			}
		}
	}
	
	public void removeEvent() {
		// Every wrapper is reset, so any of them needs its full wait cycles again before firing.
		for(AlertDefinitionObjectWrapper wrapper : this.alertDefObjectWrappers) {
			wrapper.resetAlertCounters();
		}
	}
	
}
