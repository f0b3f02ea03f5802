/*
 * Wraps asynchronous processing of alert/symptom assignment change events in the platform activity
 * framework. A single eager instance must have init() called first: it looks up the activity
 * service, registers a single-threaded custom executor, and registers an activity definition whose
 * start phase is the inner phase class. Afterwards createActivity packs a list of change events
 * into activity arguments and submits them against one fixed entity id. The phase later reads the
 * same list back under the "events" key and hands it to the partitioned assignment cache for
 * processing.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;
import com.vmware.statsplatform.persistence.SpringService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity defined to handle alert/symptom assignment cache change events.
 *
 */
public class AlertSymptomAssignmentActivities {
    private static final Logger logger = LoggerFactory
            .getLogger(AlertSymptomAssignmentActivities.class);

    /**
     * Created eagerly, but activityService and activityDefinition stay null until init() runs, so
     * createActivity called before init() fails with a NullPointerException.
     */
    private static AlertSymptomAssignmentActivities instance = new AlertSymptomAssignmentActivities();

    /**
     * Every activity is created for this same entity id, so all change batches are submitted
     * against one shared entity.
     */
    private static final String ALERT_SYMPTOM_ACTIVITY_ENTITY_ID = "AlertSymptomAssignmentCache";

    private ActivityService activityService = null;
    private ActivityDefinition activityDefinition = null;

    private AlertSymptomAssignmentActivities() {

    }

    public static AlertSymptomAssignmentActivities getInstance() {
        return instance;
    }

    /**
     * Setup the async activity
     */
    public void init() {
        logger.info("register the activity definition for alert/symptom assignment");
        activityService = (ActivityService) SpringService.getInstance().getBean("activityService", ActivityService.class);

        String activityName = "AlertSymptomAssignmentEventHandler";
        // The activity class name set here is the same name passed in the custom executor's class
        // set below, which routes this activity to that executor.
        activityDefinition = new ActivityDefinition.Builder().setActivityName(activityName).setActivityClass(AlertSymptomAssignmentActivities.class.getName()).setStartPhase(new AlertSymptomAssignmentActivityPhase()).build();
        // register the custom executor
        activityService.createCustomActivityExecutor("AlertSymptomAssignmentActivities", 1, Collections.singleton(AlertSymptomAssignmentActivities.class.getName()));
        // A DuplicateActivityException means the definition is already registered; it is logged at
        // info and init() carries on instead of failing.
        try {
            activityService.registerActivity(activityDefinition);
        } catch (DuplicateActivityException ex) {
            logger.info("Activity already registered: " + activityName);
        }
    }

    /*
     * Create an activity that processes the given change events
     */
    public ActivityExecutionFuture createActivity(ArrayList<ChangeEvent> changes) {
        if(logger.isDebugEnabled()) {
            logger.debug("create an activity with number of changes: " + changes.size());
        }
        ActivityEntity entity = new ActivityEntity(ALERT_SYMPTOM_ACTIVITY_ENTITY_ID);
        Map<String, Serializable> args = new HashMap<String, Serializable>(1);
        // The key "events" must match EVENT_KEY, which the phase uses to read the list back.
        args.put("events", changes);
        ActivityExecutionFuture future = activityService.execute(activityDefinition, entity, new ActivityExecutionArguments(args));
        return future;
    }

    /**
     * Implementation of activity phase to be executed in the async activity.
     *
     */
    class AlertSymptomAssignmentActivityPhase implements ActivityPhase {
        /**
         * Must stay equal to the "events" key used in createActivity, or the phase finds no
         * changes and does nothing.
         */
        public static final String EVENT_KEY = "events";

        @Override
        public String getId() {
            return AlertSymptomAssignmentActivityPhase.class.getName();
        }

        @SuppressWarnings("unchecked")
        @Override
        public String execute(ActivityExecutionContext context) throws Exception {
            ActivityExecutionArguments args = context.getArguments();
            if (args != null) {
                // Unchecked cast: the value is the ArrayList stored by createActivity.
                List<ChangeEvent> changes = (List<ChangeEvent>) args.get(EVENT_KEY);
                if (changes != null && !changes.isEmpty()) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("execute with number of change events: " + changes.size());
                    }

                    // Processing errors are logged and swallowed, so the phase completes normally.
                    // Because shouldRetry always returns false, a failed batch is not replayed.
                    try {
                        AlertSymptomAssignmentPartitionedCache.getInstance().processChangeEvent(changes);
                    } catch(Exception e) {
                        logger.error("Failed to process change events: ", e);
                    }
                }
            }

            return null;
        }

        @Override
        public boolean shouldRetry(ActivityExecutionContext context, int retryCount, Exception e) {
            // Never retries, so the retry delay below is never used.
            return false;
        }

        @Override
        public long getRetryDelay(ActivityExecutionContext context, int retryCount, Exception e) {
            return 0;
        }
    }
}
