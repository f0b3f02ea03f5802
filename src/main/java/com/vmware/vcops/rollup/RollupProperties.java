/*
 * Holds the rollup FSDB settings as fields with built-in defaults, which loadProperties overrides
 * from rollup.properties in the directory named by the FSDB_CONF system property. loadProperties
 * also creates the configuration wrapper, which the saving methods, toMap and getAllProperties
 * need, so it must run before them. updateAndStoreProperties applies range-checked changes to five
 * keys and then writes a fixed set of thirteen keys back through the wrapper. setRollupEnabled and
 * isDefragmentCacheOnStartup save a single key when they change a flag. The static
 * getFsdbAccessorSettings parses a Properties object directly into accessor settings, without
 * range checks and without touching this object's state.
 */
package com.vmware.vcops.rollup;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBUtility;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.fsdb.FsdbProperties;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Rollup module specific properties utilities
 */
public class RollupProperties {

    private static final Logger logger = Logger.getLogger(FsdbProperties.class);

    /**
     * Concatenates the ALIVE_BASE system property with a separator; if the property is unset, Java
     * string concatenation makes the prefix the text "null".
     */
    private static final String DEAFULT_FSDB_HOME = System.getProperty("ALIVE_BASE") + File.separator;
    private static final String EXTENSION = ".properties";
    private static final String ROLLUP_PROP_FILENAME = "rollup.properties";

    /**
     * These strings are the exact key names read from and written to the file; renaming one would
     * leave existing values in the file unread. The key in PROP_FSDB_SYNC_TIME_VARIANCE is matched
     * exactly as spelled.
     */
    private static final String PROP_FSDB_HOME = "FSDBHome";
    private static final String PROP_FSDB_GROW_SIZE = "FSDBGrowSize";
    private static final String PROP_FSDB_MAX_DATA_BLOCK_COUNT = "maxDataBlockCount";
    private static final String PROP_FSDB_THREADS = "FSDBProcessingThreads";
    private static final String PROP_FSDB_SAVE_THREADS = "FSDBSaveThreads";
    private static final String PROP_FSDB_CACHE_FILE_SIZE = "FSDBCacheFileSize";
    private static final String PROP_FSDB_CACHE_CYCLE_COUNT = "FSDBCacheCycleCount";
    private static final String PROP_FSDB_MIN_THREADS_MULTIPLIER = "minFSDBProcessingThreadsMultiplier";
    private static final String PROP_FSDB_MAX_THREADS_MULTIPLIER = "maxFSDBProcessingThreadsMultiplier";
    private static final String PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE = "minFSDBDriveFreeSpacePercentage";
    private static final String PROP_FSDB_MIN_DRIVE_FREE_SPACE = "minFSDBDriveFreeSpace";
    private static final String UI_THROTTLECOUNT = "uiThrottleCount";
    private static final String UI_THROTTLEWARNING = "uiThrottleWarningCount";
    private static final String PROP_FSDB_SYNC_METRICS_PER_CHUNK = "FSDBSyncMetricPerChunk";
    private static final String PROP_FSDB_SYNC_TIME_VARIANCE = "FSDBSyncTimeVarinace";
    private static final String PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP = "defragmentCacheOnStartup";
    private static final String PROP_FSDB_ROLLUP_ENABLED = "rollupEnabled";
    private static final String PROP_FSDB_ROLLUP_READ_ENABLED = "rollupReadEnabled";

    /**
     * Null until loadProperties runs; every save, toMap and getAllProperties dereference it.
     */
    private PropertiesConfigurationWrapper properties;

    /**
     * Each default below remains in effect when the file lacks the matching key, because
     * loadPropertiesWrapper passes the current field value as the fallback.
     */
    private String fsdbHome = DEAFULT_FSDB_HOME + "rollup";
    private int fsdbGrowSize = 1;
    private int maxDataBlockCount = 44;
    private int fsdbSaveThreadCount = 1;
    private int fsdbCacheFileSize = 64;
    private int fsdbCacheCycleCount = 10;
    private int minFsdbProcessingThreadsMultiplier = 50;
    private int maxFsdbProcessingThreadsMultiplier = 100;
    private int minFsdbDriveFreeSpacePercentage = 10;
    private int minFsdbDriveFreeSpace = 10;
    private int fsdbProcessThreadCount = 3;
    private int uiThrottleCount = 10;
    private int uiThrottleWarningCount = 20;
    private boolean rollupEnabled = false;
    private boolean rollupReadEnabled = true;
    private int fsdbSyncMetricPerChunk = 300;
    private int fsdbSyncTimeVariance = 3;
    private boolean defragmentCacheOnStartup = false;

    /**
     * Returns false and logs the error on any exception. If the failure happens partway through
     * loading, fields read before it keep their new values and the rest keep their earlier ones.
     */
    public boolean loadProperties() {
        boolean returnValue = false;
        try {
            // load rollup property file and resolve canonical path of fsdbHome
            String configFilePath = getPropertyFilePath();
            properties = new PropertiesConfigurationWrapper(configFilePath);
            loadPropertiesWrapper();
            returnValue = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.info(e.getMessage());
        }
        return returnValue;
    }

    private void loadPropertiesWrapper() throws Exception {
        // The configured or default home is passed through FSDBUtility.resolveFsdbHomeLinks before
        // use, and only that resolved form is stored.
        fsdbHome = properties.getString(PROP_FSDB_HOME, fsdbHome);
        fsdbHome = FSDBUtility.resolveFsdbHomeLinks(fsdbHome);
        logger.debug("Canonical value of property " + PROP_FSDB_HOME + " is " + fsdbHome);
        // Because the current field is the fallback, a second call keeps previously loaded values
        // for any keys missing from the file.
        fsdbGrowSize = properties.getInt(PROP_FSDB_GROW_SIZE, fsdbGrowSize);
        maxDataBlockCount = properties.getInt(PROP_FSDB_MAX_DATA_BLOCK_COUNT, maxDataBlockCount);
        fsdbCacheFileSize = properties.getInt(PROP_FSDB_CACHE_FILE_SIZE, fsdbCacheFileSize);
        fsdbCacheCycleCount = properties.getInt(PROP_FSDB_CACHE_CYCLE_COUNT, fsdbCacheCycleCount);
        fsdbSaveThreadCount = properties.getInt(PROP_FSDB_SAVE_THREADS, fsdbSaveThreadCount);
        minFsdbDriveFreeSpacePercentage =
                properties.getInt(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);
        minFsdbDriveFreeSpace = properties.getInt(PROP_FSDB_MIN_DRIVE_FREE_SPACE, minFsdbDriveFreeSpace);
        fsdbProcessThreadCount = properties.getInt(PROP_FSDB_THREADS, fsdbProcessThreadCount);
        minFsdbProcessingThreadsMultiplier =
                properties.getInt(PROP_FSDB_MIN_THREADS_MULTIPLIER, minFsdbProcessingThreadsMultiplier);
        maxFsdbProcessingThreadsMultiplier =
                properties.getInt(PROP_FSDB_MAX_THREADS_MULTIPLIER, maxFsdbProcessingThreadsMultiplier);
        rollupEnabled = properties.getBoolean(PROP_FSDB_ROLLUP_ENABLED, rollupEnabled);
        rollupReadEnabled = properties.getBoolean(PROP_FSDB_ROLLUP_READ_ENABLED, rollupReadEnabled);
        uiThrottleCount = properties.getInt(UI_THROTTLECOUNT, uiThrottleCount);
        uiThrottleWarningCount = properties.getInt(UI_THROTTLEWARNING, uiThrottleWarningCount);
        fsdbSyncMetricPerChunk = properties.getInt(PROP_FSDB_SYNC_METRICS_PER_CHUNK, fsdbSyncMetricPerChunk);
        fsdbSyncTimeVariance = properties.getInt(PROP_FSDB_SYNC_TIME_VARIANCE, fsdbSyncTimeVariance);
        defragmentCacheOnStartup =
                properties.getBoolean(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP, defragmentCacheOnStartup);
    }

    /**
     * @return path of the rollup property file in the FSDB configuration directory
     */
    private String getPropertyFilePath() {
        // If FSDB_CONF is unset, the path begins with the text "null".
        return System.getProperty("FSDB_CONF") + File.separator + ROLLUP_PROP_FILENAME;
    }

    /**
     * Accepts five keys, each with its own rule: maxDataBlockCount >= 0, FSDBCacheFileSize from 0
     * to 10240, FSDBCacheCycleCount from 10 to 90, FSDBSaveThreads >= 1, and any text for
     * defragmentCacheOnStartup. An out-of-range number is dropped without any error message; for
     * example, FSDBCacheCycleCount=5 leaves the value at 10 and returns no error. Text that is not
     * a number, a value that is not a String, or an unknown key each add a localized error to the
     * result.
     */
    public PlatformResult updateAndStoreProperties(Properties properties) {
        PlatformResult result = new PlatformResult();
        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            // Entries whose key is not a String are only logged and do not add an error to the
            // result.
            if (property.getKey() instanceof String) {
                String key = (String) property.getKey();
                try {
                    if (key.equals(PROP_FSDB_MAX_DATA_BLOCK_COUNT)) {
                        Integer maxDataBlockCount = Integer.valueOf((String) property.getValue());
                        if (maxDataBlockCount.intValue() >= 0) {
                            this.maxDataBlockCount = maxDataBlockCount;
                        }
                    } else if (key.equals(PROP_FSDB_CACHE_FILE_SIZE)) {
                        Integer fsdbCacheFileSize = Integer.valueOf((String) property.getValue());
                        if (fsdbCacheFileSize.intValue() >= 0 && fsdbCacheFileSize.intValue() <= 10240) {
                            this.fsdbCacheFileSize = fsdbCacheFileSize;
                        }
                    } else if (key.equals(PROP_FSDB_CACHE_CYCLE_COUNT)) {
                        Integer fsdbCacheCycleCount = Integer.valueOf((String) property.getValue());
                        if (fsdbCacheCycleCount != null && fsdbCacheCycleCount.intValue() >= 10 && fsdbCacheCycleCount
                                .intValue() <= 90) {
                            this.fsdbCacheCycleCount = fsdbCacheCycleCount;
                        }
                    } else if (key.equals(PROP_FSDB_SAVE_THREADS)) {
                        Integer fsdbSaveThreadCount = Integer.valueOf((String) property.getValue());
                        if (fsdbSaveThreadCount.intValue() >= 1) {
                            this.fsdbSaveThreadCount = fsdbSaveThreadCount;
                        }
                    } else if (key.equals(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP)) {
                        // Boolean.valueOf yields true only for "true" in any letter case and false
                        // for any other text, so this branch never fails on its input.
                        defragmentCacheOnStartup = Boolean.valueOf((String) property.getValue());
                    } else {
                        LocalizedMsg lmsg = LocalizedMsg._tr("Unknown rollup propery name found: %1", new Object[]{key});
                        result.addErrorMessage(lmsg);
                        logger.error(lmsg);
                    }
                } catch (Exception e) {
                    LocalizedMsg lmsg = LocalizedMsg._tr("Failed to update value for property %1 : %2",
                            new Object[]{key, e.getMessage()});
                    result.addErrorMessage(lmsg);
                    logger.error(lmsg);
                    logger.info(lmsg, e);
                }
            } else {
                logger.error("Property key is not of type string");
            }
        }
        // Saving runs even when some entries failed, so the valid changes and all other current
        // values are still written.
        if (!storeProperties()) {
            LocalizedMsg lmsg = LocalizedMsg._tr("Failed to save rollup property values for %1",
                    new Object[]{PlatformEnvironment.getFsdbResourceName()});
            result.addErrorMessage(lmsg);
        }
        return result;
    }

    /**
     * Writes thirteen keys from the current fields; the processing thread count, the two thread
     * multipliers and the UI throttle values are not part of this map. Some values are passed as
     * strings and others as boxed numbers or booleans.
     */
    private boolean storeProperties() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(PROP_FSDB_HOME, fsdbHome);
        props.put(PROP_FSDB_GROW_SIZE, fsdbGrowSize);
        props.put(PROP_FSDB_MAX_DATA_BLOCK_COUNT, String.valueOf(maxDataBlockCount));
        props.put(PROP_FSDB_CACHE_FILE_SIZE, String.valueOf(fsdbCacheFileSize));
        props.put(PROP_FSDB_CACHE_CYCLE_COUNT, String.valueOf(fsdbCacheCycleCount));
        props.put(PROP_FSDB_MIN_DRIVE_FREE_SPACE_PERCENTAGE, minFsdbDriveFreeSpacePercentage);
        props.put(PROP_FSDB_MIN_DRIVE_FREE_SPACE, minFsdbDriveFreeSpace);
        props.put(PROP_FSDB_SAVE_THREADS, String.valueOf(fsdbSaveThreadCount));
        props.put(PROP_FSDB_ROLLUP_ENABLED, String.valueOf(rollupEnabled));
        props.put(PROP_FSDB_ROLLUP_READ_ENABLED, String.valueOf(rollupReadEnabled));
        props.put(PROP_FSDB_SYNC_METRICS_PER_CHUNK, fsdbSyncMetricPerChunk);
        props.put(PROP_FSDB_SYNC_TIME_VARIANCE, fsdbSyncTimeVariance);
        props.put(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP, defragmentCacheOnStartup);
        return properties.saveProperties(props);
    }

    /**
     * Built from toMap, so the four values that toMap overrides reflect the in-memory fields.
     */
    public Properties getAllProperties() {
        Properties properties = new Properties();
        Map<String, String> propertiesMap = toMap();
        properties.putAll(propertiesMap);
        return properties;
    }

    /**
     * @return the maxDataBlockCount
     */
    public int getMaxDataBlockCount() {
        return maxDataBlockCount;
    }

    /**
     * @return the fsdbHome
     */
    public String getFsdbHome() {
        return fsdbHome;
    }

    /**
     * @return the fsdbGrowSize
     */
    public int getFsdbGrowSize() {
        return fsdbGrowSize;
    }

    /**
     * @return the fsdbProcessThreadCount
     */
    public int getFsdbProcessThreadCount() {
        return fsdbProcessThreadCount;
    }

    /**
     * @return the fsdbSaveThreadCount
     */
    public int getFsdbSaveThreadCount() {
        return fsdbSaveThreadCount;
    }

    /**
     * @return the fsdbCacheFileSize
     */
    public int getFsdbCacheFileSize() {
        return fsdbCacheFileSize;
    }

    /**
     * @return the fsdbCacheCycleCount
     */
    public int getFsdbCacheCycleCount() {
        return fsdbCacheCycleCount;
    }

    /**
     * @return the minFsdbDriveFreeSpacePercentage
     */
    public int getMinFsdbDriveFreeSpacePercentage() {
        return minFsdbDriveFreeSpacePercentage;
    }

    /**
     * @return the minFsdbDriveFreeSpace
     */
    public int getMinFsdbDriveFreeSpace() {
        return minFsdbDriveFreeSpace;
    }

    /**
     * @return the minFsdbProcessingThreadsMultiplier
     */
    public int getMinFsdbProcessingThreadsMultiplier() {
        return minFsdbProcessingThreadsMultiplier;
    }

    /**
     * @return the maxFsdbProcessingThreadsMultiplier
     */
    public int getMaxFsdbProcessingThreadsMultiplier() {
        return maxFsdbProcessingThreadsMultiplier;
    }

    /**
     * @return the rollupEnabled
     */
    public boolean isRollupEnabled() {
        return rollupEnabled;
    }

    /**
     * @param enabled the rollupEnabled to set
     */
    public void setRollupEnabled(boolean enabled) {
        // Saves only when the value actually changes, and writes just this one key.
        if (rollupEnabled != enabled) {
            rollupEnabled = enabled;
            properties.saveProperties(Collections.singletonMap(PROP_FSDB_ROLLUP_ENABLED, rollupEnabled));
        }
    }

    /**
     * @return the rollupReadEnabled
     */
    public boolean isRollupReadEnabled() {
        return rollupReadEnabled;
    }

    public int getUIThrottleCount() {
        return uiThrottleCount;
    }

    public int getUIThrottleWarningCount() {
        return uiThrottleWarningCount;
    }

    /**
     * @return the fsdbSyncMetricPerChunk
     */
    public int getFsdbSyncMetricPerChunk() {
        return fsdbSyncMetricPerChunk;
    }

    /**
     * @return the fsdbSyncTimeVariance
     */
    public int getFsdbSyncTimeVariance() {
        return fsdbSyncTimeVariance;
    }

    /**
     * @param reset if set, the flag is cleared and saved
     * @return whether the cache should be defragmented on startup
     */
    public boolean isDefragmentCacheOnStartup(boolean reset) {
        // Acts as a one-shot flag: when it is set and reset is true, the call still returns true
        // but saves false, so the next call and later loads return false.
        if (defragmentCacheOnStartup) {
            if (reset) {
                defragmentCacheOnStartup = false;
                properties
                        .saveProperties(Collections.singletonMap(PROP_FSDB_DEFRAGMENT_CACHE_ON_STARTUP, defragmentCacheOnStartup));
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike updateAndStoreProperties, this ignores unknown keys silently and applies no range
     * checks. FSDBSaveThreads maps to cacheThreadCount and FSDBGrowSize to growFileBy, and any key
     * that fails to parse leaves that setting at the value the FSDBAccessorSettings constructor
     * gave it.
     */
    public static FSDBAccessor.FSDBAccessorSettings getFsdbAccessorSettings(Properties properties) {
        FSDBAccessor.FSDBAccessorSettings settings = new FSDBAccessor.FSDBAccessorSettings();
        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            if (property.getKey() instanceof String) {
                String key = (String) property.getKey();
                try {
                    // A non-String value throws ClassCastException here, which is caught and
                    // logged like a parse failure.
                    String value = (String) property.getValue();
                    if (key.equals(PROP_FSDB_MAX_DATA_BLOCK_COUNT)) {
                        settings.maxDataBlockCount = Integer.valueOf(value);
                    } else if (key.equals(PROP_FSDB_SAVE_THREADS)) {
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

    public Map<java.lang.String, java.lang.String> toMap() {
        // Starts from the wrapper's full key set, then overwrites four keys with the in-memory
        // fields; all other keys appear as the wrapper reports them.
        Map<String, String> result = properties.toMap();
        result.put(PROP_FSDB_HOME, fsdbHome);
        result.put(PROP_FSDB_MAX_DATA_BLOCK_COUNT, Integer.toString(maxDataBlockCount));
        result.put(PROP_FSDB_ROLLUP_ENABLED, Boolean.toString(rollupEnabled));
        result.put(PROP_FSDB_ROLLUP_READ_ENABLED, Boolean.toString(rollupReadEnabled));
        return result;
    }

}
