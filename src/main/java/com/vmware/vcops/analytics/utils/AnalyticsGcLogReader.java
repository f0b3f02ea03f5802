package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.utils.GcLogReader;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * GcLogReader for one analytics instance. It locates the GC log and raises or cancels a "GC stop
 * time is high" event on that instance's resource.
 */
public class AnalyticsGcLogReader implements GcLogReader  {
    private static final Logger logger = Logger.getLogger(AnalyticsGcLogReader.class);

    /** The maximum total stop-the-world time that may occur during a time window. */
    private static final double THRESHOLD_SECONDS = 60;

    /** The length of the time  window (ending at the current time) during which we monitor
     * GC time. */
    private static final long WINDOW_SECONDS = 120;

    /** This system property indicates the base directory under which logs are written. */
    private static final String STORAGE_LOG_VCOPS = "STORAGE_LOG_VCOPS";

    /** If we cannot determine the name of the gc log name then go with something we
     * think will match for all instances. */
    private static final String LOG_FILENAME = "analytics-gc.log";

    private final AnalyticsClient analyticsClient;
    private final String analyticsInstanceId;

    /** The log file name defined either by the 'gclog' system property, from -Xloggc, or a default
     * filename if needed. */
    private final String instanceLogName;
    private final Path instanceLogDir;

    public AnalyticsGcLogReader(AnalyticsClient analyticsClient, String analyticsInstanceId) {
        this.analyticsClient = analyticsClient;
        this.analyticsInstanceId = analyticsInstanceId;

        // The 'gclog' property wins and is used as given, with no directory. Otherwise an -Xloggc
        // argument supplies both the file name and the directory. Otherwise the default name is
        // used.
        String gcLogProperty = System.getProperty("gclog");
        if (StringUtils.isNotEmpty(gcLogProperty)) {
            this.instanceLogName = gcLogProperty;
            this.instanceLogDir = null;
        } else {
            String argLogName = findGcLogNameFromArguments();
            if (argLogName != null) {
                // getParent() is null for a bare name such as "-Xloggc:gc.log", so the directory
                // then falls back to the STORAGE_LOG_VCOPS location.
                Path path = Paths.get(argLogName);
                this.instanceLogName = path.getFileName().toString();
                this.instanceLogDir = path.getParent();
            } else {
                this.instanceLogName = LOG_FILENAME;
                this.instanceLogDir = null;
            }
        }
    }

    /** Return the name of the GC Log file.
     * @return the name of the GC Log file.
     */
    public String getLogFileName() {
        return instanceLogName;
    }

    /** Return the directory of the GC Log file.
     * @return the directory of the GC Log file.
     */
    public Path getLogDirectoryPath() {
        // Without a directory from -Xloggc, the log is expected under <STORAGE_LOG_VCOPS>/log.
        // That property must be set, since Paths.get throws NullPointerException on a null first
        // element.
        if (instanceLogDir != null) {
            return instanceLogDir;
        } else {
            String storageLog = System.getProperty(STORAGE_LOG_VCOPS);
            return Paths.get(storageLog, "log");
        }
    }

    /** Return the maximum total time, in seconds, that threads may be stopped during the monitored time window.
     * @return the maximum tolerable total time, in seconds, that threads are stopped during the monitored time window.
     */
    public double getStopThresholdSeconds() {
        return THRESHOLD_SECONDS;
    }

    /** Return the length of the time window in seconds to monitor GC impact.
     * @return the length of the time window.
     */
    public long getStopWindowSeconds() {
        return WINDOW_SECONDS;
    }

    /** Raise an event indicating that monitored value exceeded the threshold, or it no
     * longer exceeds the threshold.
     * @param active true when the monitored value exceeded the threshold, false when it no longer does.
     * @param totalStoppedSeconds the computed amount of time application threads were stopped.
     * @param periodSeconds the length of the monitored period in seconds.
     * @return true if operations succeed, false otherwise.
     */
    public boolean sendEvent(boolean active, double totalStoppedSeconds, long periodSeconds) {
        // The event is attached to the instance's resource id. A failed lookup or a null id means
        // analytics is not ready, so nothing is sent and false is returned.
        GenericResult<Integer> result = analyticsClient.getAnalyticsResourceId(analyticsInstanceId);
        if (result.anyFailure()) {
            if (logger.isInfoEnabled()) {
                logger.info("Analytics not ready, do not publish event, " +
                            result.formatErrorMessage("Failed to get analytics resource id to generate an alert: "));
            }
            return false;
        }

        Integer resId = result.getValue();
        if (resId == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Analytics '" + analyticsInstanceId + "' has no resource id, unable to publish event.");
            }
            return false;
        }

        MessageEvent me = new MessageEvent();
        me.setNotificationMessage("GC stop time is high");
        // Activation is logged at warn level, while cancellation is logged only at info level.
        if (active) {
            logger.warn(String.format("GC Time all threads were stopped %f seconds out of the past %d seconds, active event",
                                      totalStoppedSeconds, periodSeconds));
        } else {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("GC Time all threads were stopped %f seconds out of the past %d seconds, cancel event",
                                          totalStoppedSeconds, periodSeconds));
            }
        }

        // Activation and cancellation use identical event fields. Only the cancel date set below
        // tells them apart.
        me.setEventClass(5);
        me.setEventSubclass(13);
        me.setResId(resId);
        me.setStartDate(System.currentTimeMillis());
        me.setType(1);
        // The update date equals the start date, both taken from the current time.
        me.setUpdateDate(me.getStartDate());
        me.setState(1);
        me.setCriticality(4);
        me.setWatchWaitCycle(1);
        me.setManagedExternally(true);

        // A cancel date is set only when the condition no longer holds.
        if (!active) {
            me.setCancelDate(System.currentTimeMillis());
        }

        PlatformResult addResult = analyticsClient.addEvent(me);
        if (!addResult.isSucceededCompletely()) {
            logger.info("Adding event for resource " + resId + " failed: " + addResult.getErrorMessage());
        }
        // A result that did not fully succeed is logged at info level and reported as false.
        return addResult.isSucceededCompletely();
    }

    /** Search the known process's Java command line arguments for one with the "-Xloggc" prefix.
     * If found return the log name; if not, return null. This method should be used only if the
     * system property 'gclog' is not set.
     * @return the gc log name or null if the gc log name couldn't be found.
     */
    private String findGcLogNameFromArguments() {
        // Only the first matching argument is used. The text after the colon is returned
        // unchanged, e.g. "-Xloggc:/tmp/gc.log" yields "/tmp/gc.log".
        String argumentPrefix = "-Xloggc:";

        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        for (String arg : bean.getInputArguments()) {
            if (arg.startsWith(argumentPrefix)) {
                return arg.substring(argumentPrefix.length());
            }
        }

        return null;
    }
}
