package com.vmware.vcops.dt;

import com.galvarex.alive.common.util.BaseThread;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.global.KvStoreNamespaceListener;
import com.vmware.vcops.fsdb.distributedtask.DistributedTaskCalculateDT;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsConstants;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The main controller for Dynamic Thresholds. Runs DT Calculation as a Distributed Task over the cluster. Note: this
 * thread will reschedule DT Calculation tasks if the DT calculation time changes in global settings
 */
public class DTMainThread extends BaseThread {

    private static final Logger                                                       logger                       =
                                                                                                                           Logger
                                                                                                                                   .getLogger(DTMainThread.class
                                                                                                                                           .getName());

    private              DistributedTaskExecutor                                      taskExecutor;

    /**
     * The wall-clock time of the next scheduled run, recomputed each time a wait starts.
     */
    private              long                                                         nextDTTime                   = 0L;

    /**
     * Set from the listener's thread and read by this loop, hence volatile.
     */
    private              volatile boolean                                             needToReschedule;

    public DTMainThread(DistributedTaskExecutor taskExecutor) {
        super("DTMainThread");
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void run() {
        // The listener stays registered for the life of the loop. The finally block removes it
        // even if the loop throws.
        GlobalSettingsChangeDTListener changeListener = new GlobalSettingsChangeDTListener();
        IGlobalPersistence p =
                SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        p.registerNotificationListener(changeListener);
        try {
            while (!checkStopEvent()) {
                needToReschedule = false;
                long timeToSleep = getSleepTime();
                nextDTTime = timeToSleep + System.currentTimeMillis();
                // wait until timer to run DT, or stop
                // Each time the wait runs out with no stop and no change, a calculation runs and
                // the next wait is computed. A settings change makes the outer loop recompute the
                // schedule.
                while (!waitForStopEvent(timeToSleep) && !needToReschedule) {
                    // Checked at every run time, so disabling DT skips runs but keeps the
                    // schedule.
                    if (isDTCalculationEnabled()) {
                        DistributedTaskCalculateDT task = new DistributedTaskCalculateDT();
                        try {
                            taskExecutor.execute(task);
                        }
                        catch (DistributedTaskException e) {
                            // A failed task is only logged. The next run stays scheduled.
                            logger.error(e.getMessage(), e);
                        }
                    }
                    timeToSleep = getSleepTime();
                    nextDTTime = timeToSleep + System.currentTimeMillis();
                }
            }
        }
        finally {
            p.removeNotificationListener(changeListener);
        }
        logger.info("DTMain thread is stopped");
    }

    /*
     * getSleepTime -> If the DT calculation time is negative, its absolute value is an interval in minutes and the
     * matching millis value is returned. Otherwise it is a time of day in minutes and the millis until its next
     * occurrence are returned.
     */

    private long getSleepTime() {
        long dtCalculationTimeInMinutes = dtCalculationTimeInMinutes();
        // A negative value is an interval. For example, -30 gives 1,800,000 ms between runs.
        if (dtCalculationTimeInMinutes < 0) {
            return -dtCalculationTimeInMinutes * 60 * 1000;
        }

        // Uses the default time zone. For example, 90 means 01:30. At 02:00 that time has passed,
        // so the target is tomorrow's 01:30, 23.5 hours away.
        Calendar now = Calendar.getInstance();

        long currentTime = now.getTimeInMillis();
        // set to start of day
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long currentDay = now.getTimeInMillis();

        // set to run at specified time today
        long targetTime = currentDay + dtCalculationTimeInMinutes * 60 * 1000;

        // Equal times are not pushed to tomorrow and give a sleep of 0.
        if (targetTime < currentTime) {
            // if the time has passed for today, set for tomorrow
            now.add(Calendar.DAY_OF_MONTH, 1);
            targetTime = now.getTimeInMillis() + dtCalculationTimeInMinutes * 60 * 1000;
        }
        long sleepTime = targetTime - currentTime;

        return sleepTime;
    }

    public long getNextDTTime() {
        return nextDTTime;
    }

    private boolean isDTCalculationEnabled() {
        return GlobalSettingsHelper.isDtEnabled();
    }

    /**
     * Get the Dynamic Thresholds calculation time the cluster administrator has specified in GlobalSettings.
     *
     * @return Specified time in minutes
     */
    private long dtCalculationTimeInMinutes() {
        return GlobalSettingsHelper.getDTCalculationTimeInMinutes();
    }

    /**
     * Listens to updates in global settings
     * <ul>
     * <li>If dynamic thresholds calculation time has changed, then it reschedules the calculation
     * </ul>
     */
    private class GlobalSettingsChangeDTListener implements KvStoreNamespaceListener {
        public void change(Map<String, IGlobalPersistenceLisenter.ChangeType> keysArg) {
            // Expects exactly one changed key, the global settings namespace.
            assert keysArg != null && keysArg.size() == 1 && keysArg.containsKey("GLOBAL_SETTINGS");
            logger.info("DT calculation time has changed in global settings, rescheduling the calculation");
            needToReschedule = true;
            // The interrupt cuts the current wait short so the new time takes effect before the
            // old target.
            interrupt();
        }

        public String getNamesapce() {
            return "GLOBAL_SETTINGS";
        }

        public String getFilter() {
            // The filter names the DT update-time setting.
            return GlobalSettingsConstants.GlobalSettingConfig.DYNAMIC_THRESHOLDING_UPDATE_TIME_IN_MINUTES.toString();
        }

        public boolean sendMeDeleteAll() {
            return false;
        }

        public String getName() {
            return this.getClass().getSimpleName();
        }

    }
}
