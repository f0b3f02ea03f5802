/*
 * Evaluates an event-based alert definition separately for each criticality in its evaluation
 * plan. One wrapper is built per plan severity, and each checks the resource's events against that
 * severity's element list. Alerts from all wrappers are gathered, but they are returned only on
 * the second pass.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationElement;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventAlertDefinitionManager extends AlertDefinitionManager{

    private static Logger logger = Logger.getLogger(EventAlertDefinitionManager.class);

    public EventAlertDefinitionManager(AlertEvaluationPlanData planData) {
        super(planData);
    }

    /**
     * Builds one wrapper per key of the plan map, in the map's key iteration order; the array size
     * equals the number of severities.
     */
    protected void initObjectWrapper(AlertEvaluationPlanData planData) {

        Map<EventConstants.AlertCriticalityEnum, List<AlertEvaluationElement>> plans = planData.getEvaluationPlan();
        alertDefObjectWrappers =  new AlertDefinitionObjectWrapper[plans.size()];
        int i = 0;
        for (EventConstants.AlertCriticalityEnum planSeverity : plans.keySet()) {
            AlertDefinitionObjectWrapper objectWrapper = new EventAlertDefinitionObjectWrapper(planSeverity);
            alertDefObjectWrappers[i++] = objectWrapper;
        }
    }

    @Override
    public List<ProblemAlertEvent> check(ResourceCache resourceCache, long timestamp, ProblemAlertManager.Pass pass,
            ProblemAlertManager problemAlertManager, List<ProblemAlertEvent> activeAlerts){

            List<ProblemAlertEvent> events = new ArrayList<>();

            AlertEvaluationPlanData planData = getAlertEvaluationPlanData();

            // Missing plan data gives null rather than an empty list, the same as any pass other
            // than TWO.
            if(planData == null){
                return null;
            }

            if (alertDefObjectWrappers != null) {

                for (AlertDefinitionObjectWrapper alertDefObjectWrapper : alertDefObjectWrappers) {
                    // The cast relies on initObjectWrapper having filled the array only with
                    // EventAlertDefinitionObjectWrapper instances.
                    EventAlertDefinitionObjectWrapper eventAlertDefObjectWrapper = (EventAlertDefinitionObjectWrapper) alertDefObjectWrapper;

                    List<AlertEvaluationElement> plan = planData
                            .getAlertEvaluationPlan(eventAlertDefObjectWrapper.getCriticality());

                    // A missing or empty plan skips only this severity; the remaining wrappers are
                    // still evaluated.
                    if( plan == null || plan.size() == 0 ) {
                        logger.error("There is no alert evaluation plan available for " +
                                planData.getAlertDefinition().getId() + ". This might indicate a malformed " +
                                        "alert definition. Skipping evaluation for this definition");
                    }
                    else{

                        // Wait and cancel cycles, the pass, the manager and the active alerts are
                        // handed to the wrapper so it can decide when alerts start and end.
                        Collection<ProblemAlertEvent> eList = eventAlertDefObjectWrapper.checkEvent(
                                resourceCache,
                                timestamp,
                                planData.getAlertDefinitionId(),
                                plan,
                                planData.getWaitCycles(),
                                planData.getCancelCycles(),
                                pass, problemAlertManager, activeAlerts);
                        if(eList != null){
                            events.addAll(eList);
                        }

                    }

                }
            }

            // Wrappers run on every pass, but collected alerts are returned only for pass TWO;
            // other passes return null.
            if(pass != ProblemAlertManager.Pass.TWO){
                return  null;
            }else{
                return events;
            }
    }
}
