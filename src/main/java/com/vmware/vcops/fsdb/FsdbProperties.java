/*
 * Holds the FSDB settings as typed fields with built-in defaults. loadProperties overrides them
 * from fsdb.properties in the directory named by the FSDB_CONF system property, and
 * storeProperties writes them back through the same PropertiesConfigurationWrapper. loadProperties
 * must run first, because it creates the wrapper that storeProperties, toMap and the
 * defragment-flag reset all use. updateAndStoreProperties changes a fixed subset of fields from
 * caller-supplied Properties and then persists every setting. The static getFsdbAccessorSettings
 * maps a similar subset straight into FSDBAccessor settings without touching any instance, and
 * getDiskFileName maps a drive path to its disk usage statistics file.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class FsdbProperties {

    private static final Logger logger = Logger.getLogger(FsdbProperties.class);

    /**
     * Base path taken from the ALIVE_BASE system property when the class loads, with a trailing
     * separator; the default fsdbHome appends "data" to it.
     */
    private static final String DEAFULT_FSDB_HOME = System.getProperty("ALIVE_BASE") + File.separator;
    private static final String EXTENSION = ".properties";

    // Property
    private static final String FSDB_PROPFILENAME = "fsdb.properties";
    /**
     * Keys as they appear in fsdb.properties. The same strings are matched by load, store,
     * updateAndStoreProperties and getFsdbAccessorSettings, so changing one changes the key read
     * from and written to disk.
     */
    private static final String PROP_FSDB_HOME = "FSDBHome";
    private static final String PROP_FSDB_GROW_SIZE = "FSDBGrowSize";
    private static final String PROP_FSDB_THREADS = "FSDBProcessingThreads";
    private static final String PROP_FSDB_MIN_THREADS_MULTIPLIER = "minFSDBProcessingThreadsMultiplier";
    private static final String PROP_FSDB_MAX_THREADS_MULTIPLIER = "maxFSDBProcessingThreadsMultiplier";
    private static final String PROP_FSDB_SAVE_THREADS = "FSDBSaveThreads";
    private static final String PROP_FSDB_CACHE_FILE_SIZE = "FSDBCacheFileSize";
    private static final String PROP_FSDB_CACHE_CYCLE_COUNT = "FSDBCacheCycleCount";
    private static final String PROP_FSDB_ACTIVE_METRICS_TIME_COVERAGE = "FSDBActiveMetricsTimeCoverage";
    private static final String PROP_FSDB_ACTIVE_RESOURCE_TIME_COVERAGE = "FSDBActiveResourceTimeCoverage";
    private static final String PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE = "minFSDBDriveFreeSpacePercentage";
    private static final String PROP_FSDB_MIN_DRIVE_FREE_SPACE = "minFSDBDriveFreeSpace";
    private static final String PROP_FSDB_MAX_DATA_BLOCK_COUNT = "maxDataBlockCount";
    private static final String PROP_FSDB_SYNCH_ENABLED = "synchronizationEnabled";
    private static final String PROP_FSDBDATARETRIEVER_THREADS = "FSDBDataRetrieverThreads";
    private static final String UI_THROTTLECOUNT = "uiThrottleCount";
    private static final String UI_THROTTLEWARNING = "uiThrottleWarningCount";
    private static final String UI_DATATIMEOUT = "uiDataTimeout";

    //Disk Usage settings
    private static final String PROP_FSDB_NO_OF_DAYS_FOR_DISK_SPACE_AVERAGE = "noOfDaysForDiskSpaceAverage";
    private static final String PROP_FSDB_DISK_SPACE_FREE_UP_PERC = "diskSpaceFreeupPct";

    //Sync related
    private static final String PROP_FSDB_SYNC_METRICS_PER_CHUNK = "FSDBSyncMetricPerChunk";
    private static final String PROP_FSDB_SYNC_TIME_VARIANCE = "FSDBSyncTimeVarinace";

    private static final String PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP = "defragmentCacheOnStartup";

    private static final String PROP_FSDB_DATA_RETENTION_CHECK_INTERVAL = "dataRetentionCheckInterval";

    /*
     * Contains files with disk usage statistics
     */
    public static String diskSpaceDir = System.getProperty("ALIVE_BASE") + File.separator + "user" +
            File.separator + "conf" + File.separator + "diskspace";

    /**
     * Created by loadProperties and null before it runs; storeProperties, toMap and
     * isDefragmentCacheOnStartup all dereference it.
     */
    private PropertiesConfigurationWrapper properties;

    /**
     * Built-in defaults, used only when no prior value is loaded. loadPropertiesWrapper passes
     * each field's current value as the fallback for its key.
     */
    private String fsdbHome = DEAFULT_FSDB_HOME + "data";
    private int fsdbGrowSize = 1;
    private int maxDataBlockCount = 10;
    private int fsdbSaveThreadCount = 3;
    private int fsdbCacheFileSize = 64;
    private int fsdbCacheCycleCount = 10;
    private int activeMetricsTimeCoverage = 168;
    private int activeResourceTimeCoverage = 168;
    private int minFsdbDriveFreeSpacePercentage = 10;
    private int minFsdbDriveFreeSpace = 10;
    private int fsdbProcessThreadCount = 5;
    private int minFsdbProcessingThreadsMultiplier = 50;
    private int maxFsdbProcessingThreadsMultiplier = 100;
    private boolean synchronizationEnabled = false;
    private boolean defragmentCacheOnStartup = false;
    private int dataRetentionCheckInterval = 60;
    private int fsdbDataRetrieverThreads = 5;
    private int uiThrottleCount = 10;
    private int uiThrottleWarningCount = 20;
    private long uiDataTimeout = 15000;

    private int noOfDaysForDiskSpaceAverage = 7;  //number of days for which disk space usage is averaged..
    private int diskSpaceFreeUpPerc = 10;        //percentage of space to be freed up

    private int fsdbSyncMetricPerChunk = 300;
    private int fsdbSyncTimeVariance = 3;
    /**
     * Sorted, duplicate-free drive paths derived from fsdbHome. This one instance is cleared and
     * refilled on every load, so references handed out by getDrivesToWatch see the new contents.
     */
    private final Collection<String> drivesToWatch = new TreeSet<String>();


    /**
     * Returns true only if the wrapper was built and every field was read. On any exception it
     * logs the error and returns false, and fields read before the failure keep their new values
     * while later ones keep their old values.
     */
    public boolean loadProperties() {
        boolean returnValue = false;
        try {
            String filePath = getPropertyFilePath();
            properties = new PropertiesConfigurationWrapper(filePath);
            // Must follow the wrapper assignment, since every read in loadPropertiesWrapper goes
            // through the new wrapper.
            loadPropertiesWrapper();
            returnValue = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.info(e.getMessage());
        }
        return returnValue;
    }

    /**
     * Resolved on each call from the FSDB_CONF system property, so the value at load time decides
     * which file is read.
     */
    private String getPropertyFilePath() {
        return System.getProperty("FSDB_CONF") + File.separator + FSDB_PROPFILENAME;
    }

    /**
     * Each getter falls back to the field's current value, so a key missing from the file leaves
     * the field unchanged. On a second load that means the previously loaded value stays, not the
     * built-in default.
     */
    private void loadPropertiesWrapper() throws Exception {
        fsdbHome = properties.getString(PROP_FSDB_HOME, fsdbHome);
        // Derived right after fsdbHome is read, so the watch list always matches the home path
        // just loaded, including the case where the file has no FSDBHome and the default is kept.
        initDrivesToWatch(fsdbHome);

        fsdbGrowSize = properties.getInt(PROP_FSDB_GROW_SIZE, fsdbGrowSize);
        fsdbCacheFileSize = properties.getInt(PROP_FSDB_CACHE_FILE_SIZE, fsdbCacheFileSize);
        fsdbCacheCycleCount = properties.getInt(PROP_FSDB_CACHE_CYCLE_COUNT, fsdbCacheCycleCount);
        activeMetricsTimeCoverage = properties.getInt(PROP_FSDB_ACTIVE_METRICS_TIME_COVERAGE, activeMetricsTimeCoverage);
        activeResourceTimeCoverage =
                properties.getInt(PROP_FSDB_ACTIVE_RESOURCE_TIME_COVERAGE, activeResourceTimeCoverage);
        maxDataBlockCount = properties.getInt(PROP_FSDB_MAX_DATA_BLOCK_COUNT, maxDataBlockCount);
        fsdbSaveThreadCount = properties.getInt(PROP_FSDB_SAVE_THREADS, fsdbSaveThreadCount);
        minFsdbDriveFreeSpacePercentage =
                properties.getInt(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);
        minFsdbDriveFreeSpace = properties.getInt(PROP_FSDB_MIN_DRIVE_FREE_SPACE, minFsdbDriveFreeSpace);
        fsdbProcessThreadCount = properties.getInt(PROP_FSDB_THREADS, fsdbProcessThreadCount);
        minFsdbProcessingThreadsMultiplier =
                properties.getInt(PROP_FSDB_MIN_THREADS_MULTIPLIER, minFsdbProcessingThreadsMultiplier);
        maxFsdbProcessingThreadsMultiplier =
                properties.getInt(PROP_FSDB_MAX_THREADS_MULTIPLIER, maxFsdbProcessingThreadsMultiplier);
        synchronizationEnabled = properties.getBoolean(PROP_FSDB_SYNCH_ENABLED, synchronizationEnabled);
        defragmentCacheOnStartup =
                properties.getBoolean(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP, defragmentCacheOnStartup);

        dataRetentionCheckInterval =
                properties.getInteger(PROP_FSDB_DATA_RETENTION_CHECK_INTERVAL, dataRetentionCheckInterval);

        fsdbDataRetrieverThreads = properties.getInt(PROP_FSDBDATARETRIEVER_THREADS, fsdbDataRetrieverThreads);
        uiThrottleCount = properties.getInt(UI_THROTTLECOUNT, uiThrottleCount);
        uiThrottleWarningCount = properties.getInt(UI_THROTTLEWARNING, uiThrottleWarningCount);
        // uiDataTimeout is the only long setting, hence getLong.
        uiDataTimeout = properties.getLong(UI_DATATIMEOUT, uiDataTimeout);
        noOfDaysForDiskSpaceAverage =
                properties.getInt(PROP_FSDB_NO_OF_DAYS_FOR_DISK_SPACE_AVERAGE, noOfDaysForDiskSpaceAverage);
        diskSpaceFreeUpPerc = properties.getInt(PROP_FSDB_DISK_SPACE_FREE_UP_PERC, diskSpaceFreeUpPerc);

        fsdbSyncMetricPerChunk = properties.getInt(PROP_FSDB_SYNC_METRICS_PER_CHUNK, fsdbSyncMetricPerChunk);
        fsdbSyncTimeVariance = properties.getInt(PROP_FSDB_SYNC_TIME_VARIANCE, fsdbSyncTimeVariance);
    }

    /**
     * Splits a semicolon-separated list of paths, trims each and skips blanks. For example " /d1;
     * /d2 ;;/d1" yields [/d1, /d2] with two log lines. A null path leaves the set empty.
     */
    private void initDrivesToWatch(String fsdbHomePath) {
        drivesToWatch.clear();
        if (fsdbHomePath == null) return;

        String[] drives = fsdbHomePath.split(";");
        for (String drive : drives) {
            drive = drive.trim();
            if (drive.isEmpty()) continue;

            // TreeSet.add returns false for a path already present, so only newly added drives are
            // logged.
            if (drivesToWatch.add(drive)) {
                logger.info("Drive '" + drive + "' is added to drives watch list.");
            }
        }
    }

    /**
     * Returns the fully qualified pathname of the file, containing usage
     * statistics for the drive <code>disk</code>
     * @param disk path on the drive
     * @return The pathname of the file
     */
    public static String getDiskFileName(String disk) {
        // Keeps only the first path component of disk. With "/" as separator, "/storage/db/data"
        // loses its leading slashes to become "storage/db/data" and is then cut at the next slash
        // to "storage". A value with no separator is used whole.
        String diskFile = disk;
        if (diskFile.contains(File.separator)) {
            while (diskFile.startsWith(File.separator)) {
                diskFile = diskFile.substring(1);
            }

            int indexOfFileSep = diskFile.indexOf(File.separator);
            if (indexOfFileSep != -1) {
                diskFile = diskFile.substring(0, indexOfFileSep);
            }
        }

        // Reached for inputs such as "/" or "//" that are only separators, or an empty string; a
        // fixed file name is used instead.
        if (diskFile.isEmpty()) {
            diskFile = "base012";
        }

        // Reads diskSpaceDir at call time, so reassigning the public static field changes where
        // later lookups point.
        diskFile = diskSpaceDir + File.separator + diskFile;
        logger.debug("Disk usage for drive " + disk + " is tracked in file " + diskFile);
        return diskFile;
    }

    /**
     * Update properties and store new values persistently
     * 
     * @param properties new property values
     * @return platformResult
     */
    public PlatformResult updateAndStoreProperties(Properties properties) {
        // Errors for individual keys are collected in the result and the loop carries on, so one
        // bad value does not stop the others from being applied.
        PlatformResult result = new PlatformResult();

        logger.log(CustomLogLevel.information, "Save of fsdb properties started...");

        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            if (property.getKey() instanceof String) {
                String key = (String) property.getKey();
                try {
                    // A non-String value throws ClassCastException here, and a non-numeric value
                    // throws from Integer.valueOf. The catch below turns either one into an error
                    // message for that key.
                    String value = (String) property.getValue();
                    if (key.equals(PROP_FSDB_MAX_DATA_BLOCK_COUNT)) {
                        maxDataBlockCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_SAVE_THREADS)) {
                        fsdbSaveThreadCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_CACHE_CYCLE_COUNT)) {
                        fsdbCacheCycleCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_GROW_SIZE)) {
                        fsdbGrowSize = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_CACHE_FILE_SIZE)) {
                        fsdbCacheFileSize = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_ACTIVE_METRICS_TIME_COVERAGE)) {
                        activeMetricsTimeCoverage = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_ACTIVE_RESOURCE_TIME_COVERAGE)) {
                        activeResourceTimeCoverage = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP)) {
                        // Boolean.valueOf never throws: "true" in any letter case gives true, and
                        // anything else, including null, gives false.
                        defragmentCacheOnStartup = Boolean.valueOf(value);
                    } else if (key.equals(PROP_FSDB_DATA_RETENTION_CHECK_INTERVAL)) {
                        dataRetentionCheckInterval = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE)) {
                        minFsdbDriveFreeSpacePercentage = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_MIN_DRIVE_FREE_SPACE)) {
                        minFsdbDriveFreeSpace = Integer.valueOf(value);
                    } else {
                        // Only the eleven keys above can be changed this way. Any other key, such
                        // as FSDBHome or the thread counts, is reported as unknown and not
                        // applied.
                        LocalizedMsg lmsg = LocalizedMsg._tr("Unknown property name: %1", key);
                        result.addErrorMessage(lmsg);
                        logger.error(lmsg);
                    }
                } catch (Exception e) {
                    // The stack trace is logged separately at info level, while the message goes
                    // to both the result and the error log.
                    LocalizedMsg lmsg = LocalizedMsg._tr("Error during Fsdb properties update: %1", e.getMessage());
                    result.addErrorMessage(lmsg);
                    logger.error(lmsg);
                    logger.info(null, e);
                }
            } else {
                logger.error("Property key is not of type string");
            }
        }

        // Runs even when some keys failed, so the valid updates are still persisted along with
        // every other current setting.
        if (!storeProperties()) {
            result.addErrorMessage(LocalizedMsg._tr("Failed to save property values for %1",
                                                    PlatformEnvironment.getFsdbResourceName()));
        }

        return result;
    }
    
    /**
     * Writes every setting field, not only the changed ones, and returns the wrapper's success
     * flag. It requires loadProperties to have created the wrapper first. drivesToWatch is not
     * stored because it is rebuilt from fsdbHome on load.
     */
    public boolean storeProperties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PROP_FSDB_HOME, fsdbHome);
        properties.put(PROP_FSDB_GROW_SIZE, fsdbGrowSize);
        properties.put(PROP_FSDB_THREADS, fsdbProcessThreadCount);
        properties.put(PROP_FSDB_MIN_THREADS_MULTIPLIER, minFsdbProcessingThreadsMultiplier);
        properties.put(PROP_FSDB_MAX_THREADS_MULTIPLIER, maxFsdbProcessingThreadsMultiplier);
        properties.put(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);
        properties.put(PROP_FSDB_MIN_DRIVE_FREE_SPACE, minFsdbDriveFreeSpace);
        properties.put(PROP_FSDB_SAVE_THREADS, fsdbSaveThreadCount);
        properties.put(PROP_FSDB_CACHE_FILE_SIZE, fsdbCacheFileSize);
        properties.put(PROP_FSDB_CACHE_CYCLE_COUNT, fsdbCacheCycleCount);
        properties.put(PROP_FSDB_ACTIVE_METRICS_TIME_COVERAGE, activeMetricsTimeCoverage);
        properties.put(PROP_FSDB_ACTIVE_RESOURCE_TIME_COVERAGE, activeResourceTimeCoverage);
        properties.put(PROP_FSDB_MAX_DATA_BLOCK_COUNT, maxDataBlockCount);
        properties.put(PROP_FSDB_SYNCH_ENABLED, synchronizationEnabled);
        properties.put(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP, defragmentCacheOnStartup);
        properties.put(PROP_FSDB_DATA_RETENTION_CHECK_INTERVAL, dataRetentionCheckInterval);
        properties.put(PROP_FSDBDATARETRIEVER_THREADS, fsdbDataRetrieverThreads);
        properties.put(UI_THROTTLECOUNT, uiThrottleCount);
        properties.put(UI_THROTTLEWARNING, uiThrottleWarningCount);
        properties.put(UI_DATATIMEOUT, uiDataTimeout);
        properties.put(PROP_FSDB_NO_OF_DAYS_FOR_DISK_SPACE_AVERAGE, noOfDaysForDiskSpaceAverage);
        properties.put(PROP_FSDB_DISK_SPACE_FREE_UP_PERC, diskSpaceFreeUpPerc);
        properties.put(PROP_FSDB_SYNC_METRICS_PER_CHUNK, fsdbSyncMetricPerChunk);
        properties.put(PROP_FSDB_SYNC_TIME_VARIANCE, fsdbSyncTimeVariance);

        return this.properties.saveProperties(properties);
    }

    /**
     * Copies the same entries toMap returns, GemfireLocators included, into a Properties object
     * for callers that need that type.
     */
    public Properties getAllProperties() {
        Properties properties = new Properties();

        Map<String, String> propertiesMap = toMap();
        properties.putAll(propertiesMap);

        return properties;
    }

    public Map<String, String> toMap() {
        Map<String, String> result = properties.toMap();
        // Depends on the static FsdbMain.fsdb instance and its init parameters being set up, and
        // adds a GemfireLocators entry beside the values read from the wrapper.
        GemfireProperties gemfireProperties = FsdbMain.fsdb.getInitParam().gemfireProperties;
        result.put("GemfireLocators", gemfireProperties.getLocatorsAsString());
        return result;
    }

    /**
     * Static, and does not touch any loaded instance. Of the seven keys it maps, the values are
     * parsed the same way as in updateAndStoreProperties. Other keys are skipped silently, and
     * settings whose keys are absent keep whatever new FSDBAccessorSettings holds.
     */
    public static FSDBAccessor.FSDBAccessorSettings getFsdbAccessorSettings(Properties properties) {
        FSDBAccessor.FSDBAccessorSettings settings = new FSDBAccessor.FSDBAccessorSettings();

        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            if (property.getKey() instanceof String) {
                String key = (String) property.getKey();

                try {
                    String value = (String) property.getValue();
                    if (key.equals(PROP_FSDB_MAX_DATA_BLOCK_COUNT)) {
                        settings.maxDataBlockCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_SAVE_THREADS)) {
                        // Key and field names differ here: FSDBSaveThreads fills cacheThreadCount,
                        // and further down FSDBGrowSize fills growFileBy.
                        settings.cacheThreadCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_CACHE_CYCLE_COUNT)) {
                        settings.fsdbCacheCycleCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_GROW_SIZE)) {
                        settings.growFileBy = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_CACHE_FILE_SIZE)) {
                        settings.fsdbCacheFileSize = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE)) {
                        settings.minFsdbDriveFreeSpacePercentage = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_MIN_DRIVE_FREE_SPACE)) {
                        settings.minFsdbDriveFreeSpace = Integer.valueOf(value);
                    }
                } catch (Exception e) {
                    // A bad value is only logged and that setting is left as it was; no error
                    // reaches the caller.
                    String msg = "Failed to update property " + key + " : " + e.getMessage();
                    logger.error(msg);
                    logger.info(null, e);
                }
            } else {
                logger.error("Property key is not of type string");
            }
        }

        return settings;
    }

    /**
     * Returns the internal set itself, so callers see later reloads and any change they make
     * alters this object's state.
     */
    public Collection<String> getDrivesToWatch() {
        return drivesToWatch;
    }

    public String getFsdbHome() {
        return fsdbHome;
    }

    public int getFsdbGrowSize() {
        return fsdbGrowSize;
    }

    public int getFsdbProcessThreadCount() {
        return fsdbProcessThreadCount;
    }

    public int getFsdbSaveThreadCount() {
        return fsdbSaveThreadCount;
    }

    public int getFsdbCacheFileSize() {
        return fsdbCacheFileSize;
    }

    public int getFsdbCacheCycleCount() {
        return fsdbCacheCycleCount;
    }

    public int getFsdbActiveMetricsTimeCoverage() {
        return activeMetricsTimeCoverage;
    }

    public int getFsdbActiveResourceTimeCoverage() {
        return activeResourceTimeCoverage;
    }

    public int getMinFsdbDriveFreeSpacePercentage() {
        return minFsdbDriveFreeSpacePercentage;
    }

    public int getMinFsdbDriveFreeSpace() {
        return minFsdbDriveFreeSpace;
    }

    public int getMinFsdbProcessingThreadsMultiplier() {
        return minFsdbProcessingThreadsMultiplier;
    }

    /**
     * Changes the value in memory only; it is written to disk on the next storeProperties call.
     */
    public void setMinFsdbProcessingThreadsMultiplier(int minFsdbProcessingThreadsMultiplier) {
        this.minFsdbProcessingThreadsMultiplier = minFsdbProcessingThreadsMultiplier;
    }

    public int getMaxFsdbProcessingThreadsMultiplier() {
        return maxFsdbProcessingThreadsMultiplier;
    }

    /**
     * Like the minimum setter, this is kept in memory until the next storeProperties call.
     */
    public void setMaxFsdbProcessingThreadsMultiplier(int maxFsdbProcessingThreadsMultiplier) {
        this.maxFsdbProcessingThreadsMultiplier = maxFsdbProcessingThreadsMultiplier;
    }

    public boolean isFsdbSynchEnabled() {
        return synchronizationEnabled;
    }

    /**
     * Reports the flag. When the flag is set and reset is true, it is also cleared in memory and
     * on disk, so a later call returns false. For example, with the flag true,
     * isDefragmentCacheOnStartup(true) returns true and the next call returns false. With reset
     * false, the flag stays as it is.
     */
    public boolean isDefragmentCacheOnStartup(boolean reset) {
        if (defragmentCacheOnStartup) {
            if (reset) {
                defragmentCacheOnStartup = false;
                // Saves only this one key, leaving the other stored values as they are.
                properties.saveProperties(Collections.singletonMap(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP,
                                                                   (Object) defragmentCacheOnStartup));
            }
            return true;
        }
        return false;
    }

    public int getDataRetentionCheckInterval() {
        return dataRetentionCheckInterval;
    }

    public int getMaxDataBlockCount() {
        return maxDataBlockCount;
    }

    public int getFsdbDataRetrieverThreads() {
        return fsdbDataRetrieverThreads;
    }

    public int getUIThrottleCount() {
        return uiThrottleCount;
    }
    public int getUIThrottleWarningCount() {
        return uiThrottleWarningCount;
    }

    public long getUIDataTimeout() {
        return uiDataTimeout;
    }

    public int getNoOfDaysForDiskSpaceAverage() {
        return noOfDaysForDiskSpaceAverage;
    }

    public int getDiskSpaceFreeUpPerc() {
        return diskSpaceFreeUpPerc;
    }

    public int getFsdbSyncMetricPerChunk() {
        return fsdbSyncMetricPerChunk;
    }

    public int getFsdbSyncTimeVariance() {
        return fsdbSyncTimeVariance;
    }
    
}
