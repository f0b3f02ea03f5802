package com.vmware.statsplatform.activity.api;

import java.util.Set;

import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;

/**
 * Runs activities in the background, persisted until they are done, so that those that a stop
 * interrupts run on at the next start.
 */
public interface ActivityService extends IPersistenceStatisticsCollector {

    void registerActivity(ActivityDefinition definition) throws DuplicateActivityException;

    /** Runs the activities of the classes on an executor of their own with the threads. */
    void createCustomActivityExecutor(String name, int threadCount, Set<String> activityClasses);

    ActivityExecutionFuture execute(ActivityDefinition definition, ActivityEntity entity, ActivityExecutionArguments arguments);
}
