/*
 * Runs as a background thread that enforces time-series retention on the main FSDB and migrates
 * data out of an old rollup FSDB instance. Each cycle of run first calls
 * processDataFromRollupFsdb, which tries to convert or delete each resource held by the rollup
 * accessor and then disables that instance. It then calls checkForDataRetention on the first
 * cycle, after any change to the two retention settings, or when the UTC month has changed. Both
 * passes split time at two UTC month-start thresholds: data before the older one is deleted, data
 * between the two is rolled up or converted, and newer data is kept.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.FSDB.LowDiskSpaceException;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FsdbDataRetentionManager extends BaseThread {
  private static final Logger logger = Logger.getLogger(FsdbDataRetentionManager.class);

  // Interval between data retention checks, taken from the FSDB properties
  private static long checkPeriod = TimeUnit.MINUTES.toMillis(FsdbMain.fsdb.getFsdbProperties().getDataRetentionCheckInterval());

  /**
   * Main FSDB accessor, fixed at construction; all conversion targets, deletions and rollups go
   * through it.
   */
  private final FSDBAccessor fsdbAccessor;

  /**
   * Retention in months, cached from global settings and overwritten by checkForConfigChanges;
   * zero or less skips checkForDataRetention entirely.
   */
  private int regularRetentionMonth;
  /**
   * Zero or less makes old rollup files get deleted instead of converted and turns off rollup in
   * retention, so everything older than the regular window is deleted.
   */
  private int rollupRetentionMonth;

  /**
   * Reads the accessor and both settings once here, so FsdbMain.fsdb must already be initialised;
   * the static checkPeriod likewise reads the FSDB properties when the class is first loaded.
   */
  public FsdbDataRetentionManager() {
    super(FsdbDataRetentionManager.class.getSimpleName());
    this.fsdbAccessor = FsdbMain.fsdb.getFsdbAccessor();
    regularRetentionMonth = getRegularTimeSeriesDataRetentionMonths();
    rollupRetentionMonth = getRollupTimeSeriesDataRetentionMonths();
  }

  @Override
  public void run() {
    logger.info("FsdbDataRetentionManager has been started");
    logConfiguration();

    // Zero makes monthPassed return true, so the first cycle always runs a retention check.
    long lastRollupTime = 0;
    // The body runs once before the first wait; waitForStopEvent returning true ends the thread.
    do {
      processDataFromRollupFsdb();

      // Check for configuration changes
      boolean configurationChanged = checkForConfigChanges();
      if (configurationChanged || monthPassed(lastRollupTime)) {
        // The timestamp is set before the check and kept even if the check fails or is stopped, so
        // that pass is not repeated until the next month or configuration change.
        lastRollupTime = System.currentTimeMillis();
        checkForDataRetention();
      }
    } while (!waitForStopEvent(checkPeriod));

    logger.info("FsdbDataRetentionManager has been stopped");
  }

  /**
   * Check if we have data coming from old rollup fsdb and process this data
   */
  private void processDataFromRollupFsdb() {
    logger.debug("Checking for rollup data conversion from old rollup fsdb");
    FSDBAccessor rollupAccessor = FsdbMain.fsdb.getFsdbAccessorRollUp();
    // With no rollup accessor the method returns without any work.
    if (rollupAccessor != null) {
      try {
        logger.log(CustomLogLevel.information, "Start conversion of old rollup fsdb files");
        // These are the same two thresholds checkForDataRetention uses, so converted data lands in
        // the range [dataStartTimeThreshold, regularDataStartTimeThreshold - 1].
        long regularDataStartTimeThreshold = getRegularDataStartTimeThreshold(regularRetentionMonth);
        long dataStartTimeThreshold = getDataStartTimeThreshold(regularRetentionMonth, rollupRetentionMonth);

        Set<Long> rollupAvlRes = getResourceIdSet(rollupAccessor);
        logger.log(CustomLogLevel.information, "There are " + rollupAvlRes.size() + " resources in rollup fsdb.");
        long lStart = System.currentTimeMillis();
        if (!rollupAvlRes.isEmpty()) {
          // We are deleting/rolling up filtered out resources
          Set<Long> setRegRes = getResourceIdSet(fsdbAccessor);
          // setRegRes becomes the ids present in both instances; each id is removed once handled,
          // so what remains after a pass is the set of failed conversions.
          setRegRes.retainAll(rollupAvlRes);

          logger.log(CustomLogLevel.information, "There are " + setRegRes.size() + " resources which should be converted.");

          int maxTryCount = 10;
          int tryCount = 0;
          // Each of up to ten passes walks every rollup id; ids no longer in setRegRes, whether
          // converted earlier or absent from the main FSDB, take the delete branch, so only failed
          // conversions are retried.
          while (tryCount++ < maxTryCount) {
            for (Long l : rollupAvlRes) {
              final long resId = l;
              // Returning here, or on low disk space below, skips disableRollupFsdb, so conversion
              // starts over on a later cycle if the rollup accessor is still returned.
              if (checkStopEvent()) {
                logger.info("Stop request received. Stopping old rollup data conversion");
                return;
              }
              // A failed delete is only logged, and the id is still removed from setRegRes.
              if (rollupRetentionMonth <= 0 || !setRegRes.contains(resId)) {
                deleteOldRollupDataNoThrow(rollupAccessor, resId);
                setRegRes.remove(resId);
                continue;
              }

              try {
                convertRollupFileForResource(rollupAccessor, resId, dataStartTimeThreshold, regularDataStartTimeThreshold - 1, true);

                setRegRes.remove(resId);
              } catch (FSDBException e) {
                logger.error("Failed to convert rollup data for resource " + resId + " :" + e.getMessage());
                logger.info(null, e);
                // Low disk space aborts the whole conversion; any other FSDBException leaves the
                // id in setRegRes for the next pass.
                if (e instanceof LowDiskSpaceException) {
                  logger.log(CustomLogLevel.information, "FSDB is running low on disk space. Conversion of old rollup data is deferred");
                  return;
                }
              }
            }
            if (setRegRes.isEmpty()) {
              break;
            }
            // On the tenth pass tryCount equals maxTryCount, so the error branch logs and the
            // while condition then ends the loop with the remaining ids unconverted.
            if (tryCount < maxTryCount) {
              logger.warn("Failed to convert old rollup data for resources " +
                CommonUtils.getStringContentForCollection(setRegRes) + " .Retrying...");
            } else {
              logger.error("Failed to convert old rollup data for resources " +
                CommonUtils.getStringContentForCollection(setRegRes, setRegRes.size()) + " Giving up after " + maxTryCount + " attempts");
            }
          }
        }

        // Reached both after success and after giving up, so ids that failed all ten passes keep
        // their old rollup files when the instance is disabled.
        logger.log(CustomLogLevel.information, "Conversion of old rollup fsdb files is done in " +
          (System.currentTimeMillis() - lStart) + " msecs. Disabling Rollup FSDB instance.");

        // Disable Rollup FSDB instance
        FsdbMain.fsdb.disableRollupFsdb();

      } catch (FSDBException e) {
        // Errors from listing resources arrive here before the rollup instance is disabled.
        logger.error("Failed to convert rollup fsdb files :" + e.getMessage());
        logger.info(null, e);
      }
    }
  }

  /**
   * Converts the old rollup data of a resource into new rollup data and
   * deletes the old rollup file afterwards.
   *
   * @param resId - resource id
   * @throws Exception Converting old rollup data failed.
   */
  public void convertRollupFileForResource(long resId) throws Exception {
    long regularDataStartTimeThreshold = getRegularDataStartTimeThreshold(regularRetentionMonth);
    long dataStartTimeThreshold = getDataStartTimeThreshold(regularRetentionMonth, rollupRetentionMonth);

    // With rollup retention zero or less nothing happens, whereas processDataFromRollupFsdb
    // deletes the old file in that case.
    if (rollupRetentionMonth > 0) {
      convertRollupFileForResource(FsdbMain.fsdb.getFsdbAccessorRollUp(), resId,  dataStartTimeThreshold, regularDataStartTimeThreshold - 1, true);
    }
  }

  /**
   * Converts the inclusive range startTime..endTime into the main FSDB; the old file is deleted
   * only after convertRollupFile returns, so a failed conversion keeps it.
   */
  private void convertRollupFileForResource(FSDBAccessor rollupAccessor, long resId, long startTime, long endTime, boolean deleteOldDataAfter)
    throws FSDBException {
    logger.info("Converting old rollup data for resource " + resId);
    fsdbAccessor.convertRollupFile(rollupAccessor, resId, startTime, endTime);
    logger.info("Converting old rollup data for resource " + resId + " completed.");

    if (deleteOldDataAfter) {
      deleteOldRollupDataNoThrow(rollupAccessor, resId);
    }
  }

  /**
   * Swallows any exception so one failed delete does not stop a conversion pass; callers cannot
   * tell whether the file was removed.
   */
  private void deleteOldRollupDataNoThrow(FSDBAccessor rollupAccessor, long resId) {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Deleting old rollup file for resource " + resId);
      }
      rollupAccessor.deleteFile(resId, 0, 0);
    } catch (Exception ex) {
      logger.warn("Failed to delete old rollup file for resource " + resId);
    }
  }

  private boolean checkForConfigChanges() {
    boolean changes = false;

    // The locals shadow the fields; a field is written only when it differs, and either difference
    // returns true so run starts a retention check at once.
    int regularRetentionMonth = getRegularTimeSeriesDataRetentionMonths();
    if (this.regularRetentionMonth != regularRetentionMonth) {
      this.regularRetentionMonth = regularRetentionMonth;
      changes = true;
    }
    int rollupRetentionMonth = getRollupTimeSeriesDataRetentionMonths();
    if (this.rollupRetentionMonth != rollupRetentionMonth) {
      this.rollupRetentionMonth = rollupRetentionMonth;
      changes = true;
    }

    if (changes) {
      logger.log(CustomLogLevel.information, "FSDB data retention configuration has been changed");
      logConfiguration();
    }

    return changes;
  }

  private void logConfiguration() {
    logger.log(CustomLogLevel.information, "Regular data retention is " + regularRetentionMonth + " months");
    logger.log(CustomLogLevel.information, "Rollup data retention is " + rollupRetentionMonth + " months");
  }

  private boolean monthPassed(long lastRollupTime) {
    boolean monthPassed = false;
    // Compares only the UTC month-of-year field, not elapsed time: a last run on the 31st and a
    // check on the next day's 1st gives true; a zero timestamp always gives true.
    if (lastRollupTime > 0) {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      // The calendar starts at the current time, so the current month must be read before the
      // calendar is moved to lastRollupTime.
      int month = calendar.get(Calendar.MONTH);
      calendar.setTimeInMillis(lastRollupTime);
      if (calendar.get(Calendar.MONTH) != month) {
        monthPassed = true;
      }
    } else {
      monthPassed = true;
    }

    return monthPassed;
  }

  private void checkForDataRetention() {
    logger.log(CustomLogLevel.information, "Checking for data retention");
    long lStart = System.currentTimeMillis();

    try {
      // We should check data retention only if data retention period is greater than 0
      if (regularRetentionMonth > 0) {
        long regularDataStartTimeThreshold = getRegularDataStartTimeThreshold(regularRetentionMonth);
        assert 0 < regularDataStartTimeThreshold;
        long dataStartTimeThreshold = getDataStartTimeThreshold(regularRetentionMonth, rollupRetentionMonth);

        // With positive regular retention both thresholds are month starts after the epoch, so
        // this and the later guard normally pass.
        if (dataStartTimeThreshold > 0) {
          logger.log(CustomLogLevel.information, "The data for all resources before " + dataStartTimeThreshold + " will be deleted.");
        }
        if (rollupRetentionMonth > 0) {
          logger.log(CustomLogLevel.information, "The data for all resources from " + dataStartTimeThreshold + " to " +
              (regularDataStartTimeThreshold - 1) + " will be rolled up.");
        }

        // An exception from listing ends the whole pass in the outer catch, while per-resource
        // failures are logged inside the helpers and the loop continues.
        long[] resIds = fsdbAccessor.getAvailableResources();
        for (long resId : resIds) {
          // A stop leaves the remaining resources untouched; as lastRollupTime is already set,
          // they wait for the next month or configuration change.
          if (checkStopEvent()) {
            logger.info("Stop request received. Stopping data rollup");
            break;
          }

          // Delete the resource data which is obsolete and will not fall in rollup range
          if (dataStartTimeThreshold > 0) {
            // Inclusive range from 0 to just before the older threshold; with rollup retention 0
            // both thresholds are equal, so this removes all data older than the regular window.
            deleteResourceData(resId, 0, dataStartTimeThreshold - 1);
          }

          // Rollup the resource data that is older than normal retention period
          if (rollupRetentionMonth > 0) {
            // Rolls up the months between the thresholds, leaving the regular window untouched.
            rollupResourceData(resId, dataStartTimeThreshold, regularDataStartTimeThreshold - 1);
          }
        }
      }
    } catch (Exception e) {
      logger.error("Checking for data retention is failed :", e);
      logger.info(null, e);
    }

    logger.log(CustomLogLevel.information, "Checking for data retention is done in " +
        (System.currentTimeMillis() - lStart) + " msec");
  }

  /**
   * Get regular time series data retention period specified by the user in months
   */
  private int getRegularTimeSeriesDataRetentionMonths() {
    return GlobalSettingsHelper.getTimeSeriesDataRetentionMonths();
  }

  /**
   * Get rollup time series data retention period specified by the user in months
   */
  private int getRollupTimeSeriesDataRetentionMonths() {
    return GlobalSettingsHelper.getRollupTimeSeriesDataRetentionMonths();
  }

  /**
   * Example: with 3 months on the 17th of a month, the calendar moves back three months and then
   * to the 1st at 00:00:00.000 UTC, the start of that month; 0 or less yields 0.
   */
  private long getRegularDataStartTimeThreshold(int regularDataRetentionInMonths) {
    if (regularDataRetentionInMonths > 0) {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.add(Calendar.MONTH, -regularDataRetentionInMonths);
      toBeginOfMonth(calendar);
      return calendar.getTimeInMillis();
    }
    return 0;
  }

  /**
   * With 3 and 12 this is the start of the month 15 months back; only the regular value is
   * checked, so rollup 0 gives the same result as the regular threshold.
   */
  private long getDataStartTimeThreshold(int regularDataRetentionInMonths, int rollupDataRetentionInMonths) {
    if (regularDataRetentionInMonths > 0) {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.add(Calendar.MONTH, -(regularDataRetentionInMonths + rollupDataRetentionInMonths));
      toBeginOfMonth(calendar);
      return calendar.getTimeInMillis();
    }
    return 0;
  }

  private void toBeginOfMonth(Calendar calendar) {
    assert null != calendar;

    // HOUR 0 together with AM_PM AM puts the time at midnight, the same as HOUR_OF_DAY 0.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR, 0);
    calendar.set(Calendar.AM_PM, Calendar.AM);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Returns a new mutable set, so callers may retainAll and remove on it; duplicate ids from the
   * accessor collapse into one entry.
   */
  private Set<Long> getResourceIdSet(FSDBAccessor fadbAccessor) throws FSDBException {
    long[] availableResources = fadbAccessor.getAvailableResources();
    Set<Long> resIds = new HashSet<Long>(availableResources.length);
    for (long resId : availableResources) {
      resIds.add(resId);
    }
    return resIds;
  }

  /**
   * Returns false after logging an FSDBException; checkForDataRetention ignores the result and
   * moves to the next resource, while other runtime exceptions reach its catch.
   */
  private boolean rollupResourceData(long resourceId, long startTime, long endTime) {
    try {
      fsdbAccessor.rollupData(resourceId, startTime, endTime);

      if (logger.isInfoEnabled()) {
        logger.info("Rolled up resource data request is done. Resource: " + resourceId + ". Time Range : " + startTime + "-" + endTime);
      }
    } catch (FSDBException e) {
      logger.error("Rolled up resource data request is failed for resource " + resourceId + " :" + e);
      return false;
    }

    return true;
  }

  /**
   * Same contract as rollupResourceData, for deletion of the given range.
   */
  private boolean deleteResourceData(long resourceId, long startTime, long endTime) {
    try {
      fsdbAccessor.deleteFile(resourceId, startTime, endTime);

      if (logger.isInfoEnabled()) {
        logger.info("Delete resource data request is done. Resource: " + resourceId + ". Time Range : " + startTime + "-" + endTime);
      }
    } catch (FSDBException e) {
      logger.error("Delete resource data request is failed for resource " + resourceId + " :" + e);
      return false;
    }

    return true;
  }
}
