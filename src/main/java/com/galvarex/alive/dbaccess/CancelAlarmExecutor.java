/*
 * Queues batches of alarm cancellations and runs them one after another on a single background
 * thread named CancelAlarmExecutor. Callers reach the shared instance through getInstance and pass
 * lists to submit. Each batch becomes a task that calls the alarm sharding client's
 * cancelAlarmsUsingUpdateTime, and stop shuts the executor down for the whole process.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class CancelAlarmExecutor {
    private static final Logger logger = Logger.getLogger(CancelAlarmExecutor.class);
    /**
     * A single-thread executor runs batches in submission order, so two batches never cancel at
     * the same time.
     */
    private ExecutorService alarmsToCancelExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory());
    private static CancelAlarmExecutor instance = new CancelAlarmExecutor();

    private static class NamedThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            return new Thread(r, "CancelAlarmExecutor");
        }
    }

    private CancelAlarmExecutor() {

    }

    public static CancelAlarmExecutor getInstance() {
        return instance;
    }

    /**
     * shutdownNow interrupts a running batch and drops queued ones. After this, the shut-down
     * executor rejects later submit calls.
     */
    public static void stop() {
        if (instance != null) {
            try {
                instance.alarmsToCancelExecutor.shutdownNow();
            } catch(Exception e) {
                logger.error("Exception thrown in stopping CancelAlarmExecutor:", e);
            }
        }
    }

    public void submit(List<AlarmCancelInfo> alarmsToCancel) {

        // Empty lists are skipped, so no task is queued for them.
        if (!alarmsToCancel.isEmpty()) {
            logger.log(CustomLogLevel.information, "CancelAlarmExecutor: Number of alarms to cancel :"+alarmsToCancel.size());
            alarmsToCancelExecutor.execute(new CancelAlarmTask(alarmsToCancel));
        }
    }

    private class CancelAlarmTask implements Runnable {
        List<AlarmCancelInfo> alarmsToCancel = null;
        public CancelAlarmTask(List<AlarmCancelInfo> alarmsToCancel) {
            // The task keeps the caller's list itself, so changes made to that list before the
            // task runs are seen by the task.
            this.alarmsToCancel = alarmsToCancel;
        }
        public void run() {
            if (alarmsToCancel != null && !alarmsToCancel.isEmpty()) {
                // This timestamp is used only in the log lines and for measuring elapsed time.
                long time = System.currentTimeMillis();
                logger.log(CustomLogLevel.information, "CancelAlarmExecutor: Cancelling "+alarmsToCancel.size()+" alarms with timestamp :"+time);
                try {
                    IAlarmDataService alarmDataSvc = AnalyticsMain.analytics.getDataServiceContainer().getAlarmShardingClient();
                    alarmDataSvc.cancelAlarmsUsingUpdateTime(alarmsToCancel);
                } catch(Exception e) {
                    // A failure is logged and the duration is still logged afterwards; the batch
                    // is not retried.
                    logger.error("Exception thrown in CancelAlarmTask:", e);
                }
                logger.log(CustomLogLevel.information, "CancelAlarmExecutor: Time take to cancel "+alarmsToCancel.size()+" alarms is :"+(System.currentTimeMillis()-time));
            }
        }
    }
}
