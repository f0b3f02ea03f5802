/*
 * Definitions are registered by name and custom executors mapped per activity class; start should
 * follow both, so that stored activities resume and run on the right executor. execute stores the
 * queue and the record and, once started, hands the activity to submit, which chains it after the
 * last future of its queue. runActivity walks the phases by the ids they return and deletes the
 * record when the walk ends, unless its thread was interrupted. execute, start and stop share the
 * object's lock.
 */
package com.vmware.statsplatform.activity.impl.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.QueueDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;

/**
 * Runs activities over their persisted queues. An activity is stored when it is submitted and
 * removed when its phases are done (or one failed for good); the activities of a queue run one
 * after another, on the executor of their class. Activities submitted before start, or left by
 * the previous run, run from start on.
 */
public class ActivityServiceImpl implements ActivityService {

    private static final Logger logger = Logger.getLogger(ActivityServiceImpl.class);

    private final ActivityDataService activityDataService;
    private final QueueDataService queueDataService;
    private final Map<String, ActivityDefinition> definitions = new ConcurrentHashMap<String, ActivityDefinition>();
    private final Map<String, ExecutorService> classExecutors = new ConcurrentHashMap<String, ExecutorService>();
    /**
     * The last future of each queue; each new activity of the queue is chained after it, so a
     * queue's activities run one at a time in submission order.
     */
    private final Map<QueueId, CompletableFuture<Void>> queueTails = new ConcurrentHashMap<QueueId, CompletableFuture<Void>>();
    /**
     * Set in start before started turns true, so submit, which runs only during start or once
     * started, finds it set.
     */
    private ExecutorService defaultExecutor;
    private volatile boolean started;

    public ActivityServiceImpl(ActivityDataService activityDataService, QueueDataService queueDataService) {
        this.activityDataService = activityDataService;
        this.queueDataService = queueDataService;
    }

    @Override
    public void registerActivity(ActivityDefinition definition) throws DuplicateActivityException {
        // putIfAbsent checks and inserts in one step, so of two registrations of the same name
        // exactly one throws.
        if (definitions.putIfAbsent(definition.getActivityName(), definition) != null) {
            throw new DuplicateActivityException(definition.getActivityName());
        }
    }

    @Override
    public void createCustomActivityExecutor(String name, int threadCount, Set<String> activityClasses) {
        // A threadCount of zero or less still gets one thread; the log below shows the count as it
        // was asked for.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, threadCount));
        for (String activityClass : activityClasses) {
            ExecutorService previous = classExecutors.put(activityClass, executor);
            // A replaced executor is shut down only once no class maps to it: if E1 served classes
            // A and B and this call takes over A, E1 keeps running for B.
            if (previous != null && !classExecutors.containsValue(previous)) {
                previous.shutdown();
            }
        }
        logger.info("Activity executor " + name + " with " + threadCount + " threads runs " + activityClasses);
    }

    @Override
    public ActivityExecutionFuture execute(ActivityDefinition definition, ActivityEntity entity, ActivityExecutionArguments arguments) {
        String id = UUID.randomUUID().toString();
        QueueId queueId = new QueueId(definition.getActivityClass(), entity.getEntityId());
        // This runs under the same lock as start, so an activity stored before start is submitted
        // by start's scan and one stored after is submitted here, never by both.
        synchronized (this) {
            queueDataService.add(queueId);
            activityDataService.insert(id, queueId, System.currentTimeMillis(), definition.getActivityName(), arguments.asMap());
            if (started) {
                submit(id, queueId, definition, arguments);
            }
        }
        return new ActivityExecutionFuture();
    }

    /** Starts running activities, first those waiting in the queues. */
    public synchronized void start() {
        defaultExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        started = true;
        // Every stored activity of every queue is resubmitted in the order queryByQueue returns
        // the keys; a record whose definition is not registered is skipped and stays stored.
        for (QueueId queueId : queueDataService.getAll()) {
            for (ActivityKey key : activityDataService.queryByQueue(queueId, Integer.MAX_VALUE)) {
                ActivityDataService.ActivityRecord record = activityDataService.get(key.getId());
                ActivityDefinition definition = record == null ? null : definitions.get(record.activityName);
                if (definition == null) {
                    logger.warn("Activity " + key.getId() + " of queue " + queueId + " has no registered definition, it waits");
                    continue;
                }
                submit(key.getId(), queueId, definition, new ActivityExecutionArguments(record.arguments));
            }
        }
        logger.info("Activity service started");
    }

    /** Stops the executors; the activities not done stay in their queues for the next start. */
    public synchronized void stop() {
        // shutdownNow interrupts running activities, and runActivity then keeps their records, so
        // they run again after the next start.
        started = false;
        List<ExecutorService> executors = new ArrayList<ExecutorService>(classExecutors.values());
        if (defaultExecutor != null) {
            executors.add(defaultExecutor);
        }
        for (ExecutorService executor : executors) {
            executor.shutdownNow();
        }
        // The next start begins new chains per queue, and until custom executors are created
        // again, all activities go to the default executor.
        classExecutors.clear();
        queueTails.clear();
        logger.info("Activity service stopped");
    }

    private void submit(final String id, QueueId queueId, final ActivityDefinition definition,
            final ActivityExecutionArguments arguments) {
        ExecutorService executor = classExecutors.get(definition.getActivityClass());
        final ActivityExecutionContext context = new ActivityExecutionContext(arguments);
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                runActivity(id, definition, context);
            }
        };
        // The first activity of a queue runs at once; later ones wait for the tail, for example X
        // then Y on one queue give runAsync(X) and then X's future thenRunAsync(Y).
        CompletableFuture<Void> tail = queueTails.get(queueId);
        ExecutorService target = executor != null ? executor : defaultExecutor;
        queueTails.put(queueId, tail == null ? CompletableFuture.runAsync(run, target) : tail.thenRunAsync(run, target));
    }

    private void runActivity(String id, ActivityDefinition definition, ActivityExecutionContext context) {
        ActivityPhase phase = definition.getStartPhase();
        int retryCount = 0;
        try {
            while (phase != null) {
                try {
                    String next = phase.execute(context);
                    // The count is per phase: a phase that failed twice and then succeeded leaves
                    // the next phase starting again at zero.
                    retryCount = 0;
                    ActivityPhase nextPhase = next == null ? null : definition.getPhase(next);
                    // An unknown next id lands in the catch below, so it counts as a failure of
                    // the phase that just ran, which may then be run again.
                    if (next != null && nextPhase == null) {
                        throw new IllegalStateException("Activity " + definition.getActivityName() + " has no phase " + next);
                    }
                    phase = nextPhase;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                    retryCount++;
                    // retryCount is 1 on the first failure; when shouldRetry refuses, the activity
                    // is dropped and the finally deletes its record.
                    if (!phase.shouldRetry(context, retryCount, e)) {
                        logger.error("Activity " + definition.getActivityName() + " (" + id + ") failed in phase " + phase.getId(), e);
                        return;
                    }
                    Thread.sleep(phase.getRetryDelay(context, retryCount, e));
                }
            }
        } catch (InterruptedException e) {
            // The restored flag is what the finally checks, so an interrupted activity stays
            // stored for the next start.
            Thread.currentThread().interrupt();
            return;
        } finally {
            if (!Thread.currentThread().isInterrupted()) {
                activityDataService.delete(id);
            }
        }
    }

    @Override
    public void addMetricData(SliceMetricData sliceMetricData) {
        sliceMetricData.add(new MetricKey("Activity", "waitingActivities"), activityDataService.count());
    }
}
