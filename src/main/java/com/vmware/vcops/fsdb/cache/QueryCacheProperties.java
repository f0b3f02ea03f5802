/*
 * Holds the query cache settings as fields with built-in defaults, overlays them from
 * querycache.properties in the FSDB_CONF directory, and writes them back. loadProperties must run
 * first, because it creates the file wrapper that storeProperties, updateAndStoreProperties and
 * toMap use. After a load, hasChanges compares the file's modification time with the one recorded
 * at load, so a caller can reload only when the file was edited. updateAndStoreProperties parses
 * string values onto the fields, collects per-key errors in a PlatformResult and then saves every
 * setting field.
 */
package com.vmware.vcops.fsdb.cache;

import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Handles the query cache properties: enabled flag, defaults, loading and storing
 * from/to a file
 */
public class QueryCacheProperties {

    private static final Logger logger = Logger.getLogger(QueryCacheProperties.class);

    /**
     * Default home directory for storing the query cache files
     */
    private static final String QUERY_CACHE_DEAFULT_HOME = System.getProperty("ALIVE_BASE") + File.separator;
    private static final String EXTENSION = ".properties";
    private static final String PROPFILENAME = "querycache" + EXTENSION;
    /**
     * Keys shared by loadPropertiesWrapper, updateAndStoreProperties and storeProperties, so a key
     * renamed in one place must be renamed in all three.
     */
    private static final String PROP_QC_ENABLED = "qcEnabled";
    /**
     * updateAndStoreProperties has no branch for this key, so a qcHome entry passed there is
     * reported as an unknown property.
     */
    private static final String PROP_QC_HOME = "qcHome";
    private static final String PROP_QC_ATTRIBUTE_LIMIT = "qcAttributeLimit";
    private static final String PROP_QC_TIME_LIMIT = "qcTimeLimit";
    private static final String PROP_QC_PROC_CHUNK_SIZE = "qcProcessingChunkSize";
    private static final String PROP_QC_FSDB_CACHE_FILE_SIZE = "qcFsdbCacheFileSize";
    private static final String PROP_QC_FSDB_CACHE_CYCLE_COUNT = "qcFsdbCacheCycleCount";
    private static final String PROP_QC_MIN_FSDB_DRIVE_FREESPACE_PERCENTAGE = "qcMinFsdbDriveFreeSpacePercentage";
    private static final String PROP_QC_MIN_FSDB_DRIVE_FREESPACE = "qcMinFsdbDriveFreeSpace";
    private static final String PROP_QC_DATABLOCK_LIMIT = "qcFsdbDatablockLimit";
    private static final String PROP_QC_INC_TOPN_CALC = "qcIncrementalTopNCalculation";
    private static final String PROP_QC_RETAIN_INACTIVE_CACHE_HOURS = "qcRetainInactiveCacheHours";

    /**
     * Computed once at class load from the ALIVE_BASE system property; if that property is unset,
     * string concatenation makes the path start with "null".
     */
    public static String diskSpaceDir = System.getProperty("ALIVE_BASE")
            + File.separator
            + "user"
            + File.separator
            + "conf"
            + File.separator + "diskspace";

    /**
     * Null until loadProperties succeeds; storeProperties and toMap go through it.
     */
    private PropertiesConfigurationWrapper properties;

    /**
     * Stays false unless the file or updateAndStoreProperties supplies qcEnabled.
     */
    private boolean enabled = false;

    /**
     * directory where cache files will be stored
     */
    private String home = QUERY_CACHE_DEAFULT_HOME + "querycache";

    /**
     * number of maximum metrics and properties which are stored in the cache
     * for particular resource
     */
    private int metricLimit = 30;

    /**
     * number of maximum datablocks for which cache is utilized for particular resource+metric combination
     */
    private int datablockLimit = 5;

    /**
     * number of days for which the data is cached
     */
    private int timeLimit = 14; // days

    /**
     * number of samples per datablock for TopN Calculation iteration
     */
    private int chunkSize = 1000;

    /**
     * Read from qcIncrementalTopNCalculation and true when that key is absent.
     */
    private boolean incTopNCalc = true;

    /**
     * maximum size of a single cache file (in Bytes)
     */
    private int fsdbCacheFileSize = 0;

    /**
     * maximum number of cycles that will be kept before overwrite
     */
    private int fsdbCacheCycleCount = 0;

    /**
     * minimum free percentage space on drive where query cache is located
     * if the free space goes below that, cache won't used/updated
     */
    private int minFsdbDriveFreeSpacePercentage = 10;

    /**
     * minimum free space on drive where query cache is located
     * if the free space goes below that, cache won't used/updated
     */
    private int minFsdbDriveFreeSpace = 10;

    /**
     * Retain cache for x hours since it was active last
     */
    private int retainInactiveCacheHours = 96; // Hours, 4 days

    /**
     * Zero before any load, so for an existing file hasChanges reports true until loadProperties
     * has run.
     */
    private long propertiesLastLoadTime = 0;

    /**
     * Returns false after logging any exception; fields assigned before the failure keep their new
     * values, because loadPropertiesWrapper updates them one by one.
     */
    public boolean loadProperties() {
        try {
            // open the properties file first
            properties = new PropertiesConfigurationWrapper(getPropertyFilePath());

            // load the properties
            loadPropertiesWrapper();

            // Uses the file's own modification time, not the clock, so hasChanges compares values
            // from the same source.
            propertiesLastLoadTime = getLastModifiedTime();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * File.lastModified returns 0 when the file does not exist or cannot be read.
     */
    private long getLastModifiedTime() {
        return (new File(getPropertyFilePath())).lastModified();
    }

    /**
     * Strictly newer only: loaded at modification time 1000, then rewritten at 2000, gives 1000 <
     * 2000 and true; a missing file gives 0 and false.
     */
    public boolean hasChanges() {
        return propertiesLastLoadTime < getLastModifiedTime();
    }

    /**
     * FSDB_CONF is read on every call, so the path follows any later change to that system
     * property.
     */
    private String getPropertyFilePath() {
        return System.getProperty("FSDB_CONF") + File.separator + PROPFILENAME;
    }

    /**
     * Each lookup passes the current field as its default, so a key missing from the file keeps
     * the value already held; on a reload, that is the last loaded or updated value, not the
     * built-in default.
     */
    private void loadPropertiesWrapper() throws Exception {

        enabled = properties.getBoolean(PROP_QC_ENABLED, enabled);

        home = properties.getString(PROP_QC_HOME, home);

        metricLimit = properties.getInt(PROP_QC_ATTRIBUTE_LIMIT, metricLimit);

        datablockLimit = properties.getInt(PROP_QC_DATABLOCK_LIMIT, datablockLimit);

        timeLimit = properties.getInt(PROP_QC_TIME_LIMIT, timeLimit);

        chunkSize = properties.getInt(PROP_QC_PROC_CHUNK_SIZE, chunkSize);

        incTopNCalc = properties.getBoolean(PROP_QC_INC_TOPN_CALC, incTopNCalc);

        retainInactiveCacheHours = properties.getInt(PROP_QC_RETAIN_INACTIVE_CACHE_HOURS, retainInactiveCacheHours);

        fsdbCacheFileSize = properties.getInt(PROP_QC_FSDB_CACHE_FILE_SIZE, fsdbCacheFileSize);

        fsdbCacheCycleCount = properties.getInt(PROP_QC_FSDB_CACHE_CYCLE_COUNT, fsdbCacheCycleCount);

        minFsdbDriveFreeSpacePercentage = properties.getInt(PROP_QC_MIN_FSDB_DRIVE_FREESPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);

        minFsdbDriveFreeSpace = properties.getInt(PROP_QC_MIN_FSDB_DRIVE_FREESPACE, minFsdbDriveFreeSpace);
    }

    /**
     * The parameter shadows the wrapper field, so inside this method properties means the
     * argument. Each entry is handled on its own: {qcTimeLimit=7, qcFoo=1} sets timeLimit to 7,
     * adds "Unknown property name: qcFoo" to the result, and still saves.
     */
    public PlatformResult updateAndStoreProperties(Properties properties) {
        PlatformResult result = new PlatformResult();

        logger.log(CustomLogLevel.information, "Save of querycache properties started...");

        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            // Non-string keys are only logged, not added to the result.
            if(!(property.getKey() instanceof String)) {
                logger.error("Property key is not of type string");
                continue;
            }

            String key = (String) property.getKey();
            try {
                // A non-string value throws ClassCastException here, which the catch below
                // reports; the field stays unchanged.
                String value = (String)property.getValue();

                if (key.equals(PROP_QC_ENABLED)) {
                    // Boolean.valueOf gives false for anything other than "true" in any case,
                    // including null, so a misspelled value turns the flag off without an error.
                    enabled = Boolean.valueOf(value);
                }
                else if(key.equals(PROP_QC_ATTRIBUTE_LIMIT)) {
                    // A null, non-numeric or out-of-int-range value throws NumberFormatException,
                    // which is reported below, and the field keeps its old value.
                    metricLimit = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_DATABLOCK_LIMIT)) {
                    datablockLimit = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_TIME_LIMIT)) {
                    timeLimit = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_PROC_CHUNK_SIZE)) {
                    chunkSize = Integer.valueOf(value);
                }
                else if( key.equals(PROP_QC_INC_TOPN_CALC)) {
                    incTopNCalc = Boolean.valueOf(value);
                }
                else if(key.equals(PROP_QC_RETAIN_INACTIVE_CACHE_HOURS)) {
                    retainInactiveCacheHours = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_FSDB_CACHE_FILE_SIZE)) {
                    fsdbCacheFileSize = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_FSDB_CACHE_CYCLE_COUNT)) {
                    fsdbCacheCycleCount = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_MIN_FSDB_DRIVE_FREESPACE_PERCENTAGE)) {
                    minFsdbDriveFreeSpacePercentage = Integer.valueOf(value);
                }
                else if(key.equals(PROP_QC_MIN_FSDB_DRIVE_FREESPACE)) {
                    minFsdbDriveFreeSpace = Integer.valueOf(value);
                }
                else {
                    LocalizedMsg lmsg = LocalizedMsg._tr("Unknown property name: %1", new Object[]{key});
                    result.addErrorMessage(lmsg);
                    logger.error(lmsg);
                }
            } catch (Exception  e) {
                LocalizedMsg lmsg = LocalizedMsg._tr("Error during Fsdb properties update: %1", new Object[]{e.getMessage()});
                result.addErrorMessage(lmsg);
                logger.error(lmsg, e);
            }
        }

        // The properties are stored on every call, so that a failed save is reported in the result
        if(!storeProperties()) {
            // Fields changed above stay changed in memory even when the save fails.
            result.addErrorMessage(LocalizedMsg._tr("Failed to save property values for %1", new Object[]{PlatformEnvironment.getFsdbResourceName()}));
        }

        return result;
    }

    /**
     * Writes a snapshot of all twelve setting fields, including home, which only the file can
     * change.
     */
    public boolean storeProperties() {
        Map<String, Object> properties = new HashMap<>();

        properties.put(PROP_QC_ENABLED, enabled);
        properties.put(PROP_QC_HOME, home);
        properties.put(PROP_QC_ATTRIBUTE_LIMIT, metricLimit);
        properties.put(PROP_QC_DATABLOCK_LIMIT, datablockLimit);
        properties.put(PROP_QC_TIME_LIMIT, timeLimit);
        properties.put(PROP_QC_PROC_CHUNK_SIZE, chunkSize);
        properties.put(PROP_QC_INC_TOPN_CALC, incTopNCalc);
        properties.put(PROP_QC_RETAIN_INACTIVE_CACHE_HOURS, retainInactiveCacheHours);
        properties.put(PROP_QC_FSDB_CACHE_FILE_SIZE, fsdbCacheFileSize);
        properties.put(PROP_QC_FSDB_CACHE_CYCLE_COUNT, fsdbCacheCycleCount);
        properties.put(PROP_QC_MIN_FSDB_DRIVE_FREESPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);
        properties.put(PROP_QC_MIN_FSDB_DRIVE_FREESPACE, minFsdbDriveFreeSpace);

        return this.properties.saveProperties(properties);
    }

    /**
     * Returns all query cache properties
     *
     * @return all query cache properties
     */
    public Properties getAllProperties() {
        Properties properties = new Properties();
        Map<String, String> propertiesMap = this.toMap();
        properties.putAll(propertiesMap);
        return properties;
    }

    /**
     * Reads from the file wrapper, not from this object's fields, so it shows what the wrapper
     * holds.
     */
    public Map<String, String> toMap() {
        Map<String, String> result = properties.toMap();
        return result;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getHome() {
        return home;
    }

    public int getMetricLimit() {
        return metricLimit;
    }

    public int getDatablockLimit() {
        return datablockLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public boolean getIncTopNCalc() {
        return incTopNCalc;
    }

    public int getRetainInactiveCacheHours() {
        return retainInactiveCacheHours;
    }

    public int getFsdbCacheFileSize(){
        return fsdbCacheFileSize;
    }

    public int getFsdbCacheCycleCount(){
        return fsdbCacheCycleCount;
    }

    public int getMinFsdbDriveFreeSpacePercentage(){
        return minFsdbDriveFreeSpacePercentage;
    }

    public int getMinFsdbDriveFreeSpace(){
        return minFsdbDriveFreeSpace;
    }
}
