/*
 * Stores, reads and clears one capacity-computation self-monitoring record that is kept in a
 * shared Geode region under a single fixed key. Every access takes the region's distributed lock
 * named "CAPACITY_SELF_MONITORING_METRICS", so the write in one method and the read-then-remove in
 * the other never interleave across members. Producers overwrite the record with
 * updateCapacitySelfMonitoringData. Readers call getAndClearCapacitySelfMonitoringDataIfFinished,
 * which also deletes a completed record once fifteen minutes have passed since its finish time.
 * Both methods log failures and swallow them instead of throwing.
 */
package com.galvarex.analytics.capacity;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.geode.cache.Region;

public class CapacityComputationSelfMonitoringUtil {

    /**
     * The private constructor means callers reach the methods through the static instance field,
     * which holds no state of its own.
     */
    private CapacityComputationSelfMonitoringUtil() {
    }

    public static CapacityComputationSelfMonitoringUtil instance = new CapacityComputationSelfMonitoringUtil();

    private static final Log logger = LogFactory.getLog(CapacityComputationSelfMonitoringUtil.class);

    /**
     * 15 * 60 * 1000 = 900,000 ms. A completed record older than this is removed by the
     * read-and-clear method.
     */
    private static final long WAIT_AFTER_FINISH_IN_MS = 15 * 60 * 1000; // 15 minutes

    /**
     * Replaces whatever record is stored under the key. If any step fails, the error is logged and
     * the record is not saved, and the caller is not told.
     */
    public void updateCapacitySelfMonitoringData(CapacitySelfMonitoringInfo selfMonitoringInfo) {
        Lock selfMonitoringLock = null;
        try {
            Region<String, CapacitySelfMonitoringInfo> capacitySelfMonitoringInfoRegion = AnalyticsMain.analytics
                    .getGemfireCommunicator().getCapacitySelfMonitoringInfoRegion();
            String capacitySelfMonitoringDistributedLockName = "CAPACITY_SELF_MONITORING_METRICS";
            selfMonitoringLock = capacitySelfMonitoringInfoRegion.getDistributedLock(capacitySelfMonitoringDistributedLockName);
            selfMonitoringLock.lock();

            if (logger.isDebugEnabled()) {
                logger.debug("Capacity Self Monitoring information to be saved " + selfMonitoringInfo);
            }
            capacitySelfMonitoringInfoRegion.put("CAPACITY_COMPUTATION_SELF_MONITORING_KEY", selfMonitoringInfo);

            if (logger.isDebugEnabled()) {
                logger.debug("Capacity Self Monitoring information saved");
            }
        } catch (Exception e) {
            logger.error("Exception during saving Capacity Self Monitoring information for computation : Exception  = "
                    + ExceptionUtils.getStackTrace(e));
        } finally {
            // The lock stays null if the region lookup or getDistributedLock throws, and the null
            // check skips the unlock in that case.
            if (selfMonitoringLock != null) {
                // Unlock
                selfMonitoringLock.unlock();
            }
        }
    }

    // Get the self monitoring data from GemFire; if capacity computation finished long enough ago, clear the information
    public CapacitySelfMonitoringInfo getAndClearCapacitySelfMonitoringDataIfFinished() {
        // The record is returned even in the call that removes it, so a finished run is reported
        // one last time before it disappears.
        CapacitySelfMonitoringInfo capComputationInfo = null;
        Lock selfMonitoringLock = null;
        try {
            Region<String, CapacitySelfMonitoringInfo> capacitySelfMonitoringInfoRegion = AnalyticsMain.analytics
                    .getGemfireCommunicator().getCapacitySelfMonitoringInfoRegion();
            String capacitySelfMonitoringDistributedLockName = "CAPACITY_SELF_MONITORING_METRICS";
            selfMonitoringLock = capacitySelfMonitoringInfoRegion.getDistributedLock(capacitySelfMonitoringDistributedLockName);
            selfMonitoringLock.lock();

            if (logger.isDebugEnabled()) {
                logger.debug("Attempt to get Capacity Self Monitoring information");
            }
            capComputationInfo = capacitySelfMonitoringInfoRegion.get("CAPACITY_COMPUTATION_SELF_MONITORING_KEY");

            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved Capacity Self Monitoring info " + capComputationInfo);
            }

            // Only a completed record is cleared. A record for a run still in progress stays in
            // the region however old it is.
            if (capComputationInfo != null && capComputationInfo.isProcessingComplete() == true) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempt to clear Self Monitoring information");
                }
                // Example: with a finish time of 1,000,000 and a current time of 1,900,001, the
                // difference is 900,001 and the entry is removed. At exactly 900,000 the
                // difference is not greater than the wait, so the entry is kept.
                if (AnalyticsTimer.getCurrentTimeInMillis() - capComputationInfo.getFinishTime() > WAIT_AFTER_FINISH_IN_MS) {
                    capacitySelfMonitoringInfoRegion.remove("CAPACITY_COMPUTATION_SELF_MONITORING_KEY");

                    if (logger.isDebugEnabled()) {
                        logger.debug("Cleared Self Monitoring information");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not clearing self monitoring info. Wait after finish.");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception during clearing self monitoring information for computation : Exception  = "
                    + ExceptionUtils.getStackTrace(e));
        } finally {
            if (selfMonitoringLock != null) {
                // Unlock
                selfMonitoringLock.unlock();
            }
        }

        // Never returns null. A missing record, or a failure before the get, yields a fresh
        // default CapacitySelfMonitoringInfo.
        return (null == capComputationInfo) ? new CapacitySelfMonitoringInfo() : capComputationInfo;
    }
}
