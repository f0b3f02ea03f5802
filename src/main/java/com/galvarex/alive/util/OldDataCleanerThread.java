/*
 * Background thread that repeatedly removes canceled alerts and alarms older than the alert
 * retention period, then checks and records FSDB drive free space. run loops until a stop is
 * requested, and each pass waits first and then calls doRun. A failure in the database cleanup is
 * logged and does not stop the drive check that follows it. Any Throwable from a pass is logged so
 * the loop keeps going. The drive checker is held in a static field, created on first use and
 * shared by all instances.
 */
package com.galvarex.alive.util;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.availability.FsdbDriveSpaceAvailabilityCheckerMap;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class OldDataCleanerThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(OldDataCleanerThread.class);

    /**
     * Built lazily from the FSDB accessor on the first drive check, then reused by every later
     * check.
     */
    private static FsdbDriveSpaceAvailabilityCheckerMap map;

    public OldDataCleanerThread(String threadName) {
        super(threadName);
    }

    @Override
    public void run() {
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();

        // Days between passes times AnalyticsConstants.ONE_DAY_BY_MILLISECOND; a frequency of 2
        // gives two of those units. It is read once, so a later configuration change does not
        // affect a loop that is already running.
        long waitTime = AnalyticsConstants.ONE_DAY_BY_MILLISECOND * analyticsConfiguration.getOldDataCleanerExecutionFrequency();

        while (!checkStopEvent()) {
            try {
                // The wait comes before the work, so the first cleanup runs one full interval
                // after the thread starts.
                waitForStopEvent(waitTime);
                doRun();
            } catch (Throwable e) {
                // keep the thread running
                logger.error(getName() + " exception. The reason is " + e.getMessage(), e);
            }
        }
    }
    

    /**
     * Delete the old alerts and alarms from DB and check the FSDB drive free space.
     */
    private void doRun() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        
        // Kept in its own try so that a retention lookup or DB error still lets the drive check
        // run.
        try {
            int alertRetentionDays = GlobalSettingsHelper.getAlertRetentionDays();
            deleteAlertAlarmFromDB(dateFormat, alertRetentionDays);
        } catch (Exception e) {
            logger.error("Exception during AlertAlarm old data cleanup. Message: " + e.getMessage(), e);
        }
        
        //check and write fsdb disk availability
        checkAndWriteFsdbDrivesFreeSpaces();
    }

    /**
     * Remove the alerts and alarms from DB.
     *
     * @param dateFormat
     * @param oldAlertCleanerDateRangeDays
     */
    private void deleteAlertAlarmFromDB(SimpleDateFormat dateFormat, int oldAlertCleanerDateRangeDays) {        

        // The cutoff is now in UTC minus the retention days; with 30, it is 30 days before the
        // current instant.
        Calendar deleteToFromDB = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        deleteToFromDB.add(Calendar.DAY_OF_YEAR, -oldAlertCleanerDateRangeDays);

        //Remove canceled alerts and alarms.
        if (!checkStopEvent()) {
            // Only runs while no stop is requested. The debug guard avoids formatting the date
            // when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting Alive DB alert and alarm Data before: "
                        + dateFormat.format(deleteToFromDB.getTime()));
            }

            logger.info("Start deleting old data from db.");
            SpringService springService = SpringService.getInstance();
            // Sharding client beans are fetched from Spring on each pass.
            IAlertDataService alertDataService =
                    (IAlertDataService) springService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT);
            IAlarmDataService alarmDataService =
                    (IAlarmDataService) springService.getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT);

            //alerts
            int deleteAlertCount = alertDataService.truncateCanceledAlertsWithRootCauses(deleteToFromDB.getTimeInMillis());
            if (logger.isDebugEnabled()) {
                logger.debug("Canceled Alert objects removed from db. Count = " + deleteAlertCount);
            }
            // Alarms are deleted after alerts, using the same cutoff in milliseconds.
            int alarmCount = alarmDataService.deleteCanceledAlarms(deleteToFromDB.getTimeInMillis());
            if (logger.isDebugEnabled()) {
                logger.debug("Alarm objects removed from db. Count = " + alarmCount);
            }
            logger.info("Finish deleting old data from db.");
            logger.info("Cleanup finished");
            
        }
    }

    /**
     * doRun ignores the returned result.
     */
    private synchronized boolean checkAndWriteFsdbDrivesFreeSpaces() {
        if (map == null) {
            map = new FsdbDriveSpaceAvailabilityCheckerMap(FsdbMain.fsdb.getFsdbAccessor());
        }
        return map.checkAndWriteFsdbDrivesFreeSpaces();
    }

    private Set<Integer> getResourceIdsFromDb() {
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceShardNameCache cache = dataServiceContainer.getResourceShardNameCache();
        Set<Integer> keySet = cache.getResourceShardsRegion().keySet();
        return new HashSet<Integer>(keySet);
    }
}
