/*
 * Holds the DT settings of the analytics process: each field starts from a built-in default, and
 * loadProperties overwrites it from one of two property sources, keeping the current value when a
 * key is absent. Calculation settings are written into a single DTCalcConfig instance that
 * getDTCalcConfig returns. That instance is updated in place, so a holder of it sees later loads.
 * The dtCalculationEnabled flag is never loaded from a file: only updateProperty changes it, and
 * getAllProperties reports it. The other calls forward to the AnalyticsConfiguration given to the
 * constructor.
 */
package com.vmware.vcops.dt;

import com.galvarex.alive.common.dt.DTCalcConfig;
import com.galvarex.alive.common.dt.store.DTObjectReadWriter;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DTProperties {
    private static final Logger logger = Logger.getLogger(DTProperties.class);

    /**
     * The only key updateProperty accepts and getAllProperties reports; loadProperties never reads
     * it.
     */
    private static final String PROP_DT_CALC_ENABLED = "dtCalculationEnabled";
    private static final String PROP_DATA_DETERMINER_TIMERANGE = "determinerTimeRange";
    private static final String PROP_DT_CALCULATION_TIMEOUT = "DTCalculationTimeout";
    private static final String PROP_DT_CUTTHRESHOLD_STARTTIME = "cutThresholdStartTime";
    private static final String PROP_DT_CUTTHRESHOLD_ENDTIME = "cutThresholdEndTime";
    private static final String PROP_DT_WEEKLY_BEST_DT_EN = "weeklyBestDTEnabled";
    private static final String PROP_DT_COMBINED_PLUGIN_ENABLED = "useCombinedDTPlugin";
    private static final String PROP_EXTERNAL_DT_ALERTS_GENERATION_TIME = "externalDTAlertGenerationTime";
    /**
     * Read from the analytics properties, while every other key below comes from the advanced
     * properties.
     */
    private static final String PROP_DT_HOME = "DTHome";
    private static final String PROP_NUMBEROF_DTOBJECT_LOAD_THREADS = "numberOfDTObjectLoadThreads";
    private static final String PROP_HISTORICAL_DTOBJECT_CACHE_SIZE = "historicalDTObjectCacheSize";

    private static final String PROP_ANALYTICS_DT_PROCESSING_THREADS = "DTProcessingThreads";
    private static final String PROP_ANALYTICS_DT_PROCESSING_THREAD_PRIORITY = "DTProcessingThreadPriority";
    private static final String PROP_ANALYTICS_DT_PROCESSING_MAX_TIMERANGE_IN_MONTHS = "DTProcessingMaxTimerangeInMonths";
    private static final String PROP_ANALYTICS_MAX_METRICS_READ_FOR_DT = "maxMetricCountToReadAtOnce";

    public static final String DT_PLUGIN_PREFIX = "dtPlugin";

    /**
     * Stays false until updateProperty sets it; loadProperties leaves it alone.
     */
    private boolean dtCalculationEnabled = false;

    private int externalDTAlertGenerationTime = 10;
    private final DTCalcConfig dtCalcConfig = new DTCalcConfig();

    private int DTProcessThreadCount = 10;
    private int DTProcessThreadPriority = 2;
    private int DTProcessingMaxTimerangeInMonths = 24;

    private int maxMetricCountToReadAtOnce = 50;

    private int dtObjectCacheSize = 1000;
    /**
     * Computed once per instance from the ALIVE_BASE system property plus a data directory; the
     * DTHome key can replace it in loadProperties.
     */
    private String DTHome = DTObjectReadWriter.constructDTHome(System.getProperty("ALIVE_BASE")
            + File.separator + "data");
    private int numberOfDTObjectLoadThreads = 4;

    /**
     * Set once by the constructor and read by the historic-mode, health-metrics, properties,
     * storing and resource-scope calls.
     */
    private AnalyticsConfiguration analyticsConfig;

    public DTProperties(AnalyticsConfiguration analyticsConfig) {
        this.analyticsConfig = analyticsConfig;
    }

    /**
     * Each getter gets the field's current value as its default, so a missing key keeps that
     * value; for example, without DTProcessingThreads in the advanced file, DTProcessThreadCount
     * stays 10, and reloading the same files changes nothing.
     */
    public void loadProperties(PropertiesConfigurationWrapper analyticsProperties,
            PropertiesConfigurationWrapper advancedProperties) {
        // DT home is set in analytics config, the rest in the advanced properties
        DTHome = analyticsProperties.getString(PROP_DT_HOME, DTHome);

        maxMetricCountToReadAtOnce = advancedProperties.getInt(PROP_ANALYTICS_MAX_METRICS_READ_FOR_DT,
                maxMetricCountToReadAtOnce);

        DTProcessThreadCount = advancedProperties.getInt(PROP_ANALYTICS_DT_PROCESSING_THREADS,
                DTProcessThreadCount);

        DTProcessThreadPriority = advancedProperties.getInt(PROP_ANALYTICS_DT_PROCESSING_THREAD_PRIORITY,
                DTProcessThreadPriority);

        DTProcessingMaxTimerangeInMonths = advancedProperties.getInt(PROP_ANALYTICS_DT_PROCESSING_MAX_TIMERANGE_IN_MONTHS,
                DTProcessingMaxTimerangeInMonths);

        dtObjectCacheSize = advancedProperties.getInt(PROP_HISTORICAL_DTOBJECT_CACHE_SIZE,
                dtObjectCacheSize);

        // Taken from the analytics configuration at load time, not from a property key, so a later
        // change there only shows after another loadProperties call.
        dtCalcConfig.isHistoric = analyticsConfig.isHistoricMode();

        // Defaults for these DTCalcConfig fields are whatever that class starts with; they survive
        // when the key is missing.
        dtCalcConfig.determinerTimeRange = advancedProperties.getInt(PROP_DATA_DETERMINER_TIMERANGE,
                dtCalcConfig.determinerTimeRange);

        dtCalcConfig.dtCalcTimeout = advancedProperties.getLong(PROP_DT_CALCULATION_TIMEOUT,
                dtCalcConfig.dtCalcTimeout);

        dtCalcConfig.cutThresholdStartTime = advancedProperties.getLong(PROP_DT_CUTTHRESHOLD_STARTTIME,
                dtCalcConfig.cutThresholdStartTime);

        dtCalcConfig.cutThresholdEndTime = advancedProperties.getLong(PROP_DT_CUTTHRESHOLD_ENDTIME,
                dtCalcConfig.cutThresholdEndTime);

        dtCalcConfig.weeklyBestDTEnabled = advancedProperties.getBoolean(PROP_DT_WEEKLY_BEST_DT_EN,
                dtCalcConfig.weeklyBestDTEnabled);

        dtCalcConfig.isCombinedDTPluginEnabled = advancedProperties.getBoolean(PROP_DT_COMBINED_PLUGIN_ENABLED,
                dtCalcConfig.isCombinedDTPluginEnabled);

        externalDTAlertGenerationTime = advancedProperties.getInt(PROP_EXTERNAL_DT_ALERTS_GENERATION_TIME,
                externalDTAlertGenerationTime);

        numberOfDTObjectLoadThreads = advancedProperties.getInt(PROP_NUMBEROF_DTOBJECT_LOAD_THREADS,
                numberOfDTObjectLoadThreads);
    }

    public int getExternalDTAlertGenerationTime() {
        return externalDTAlertGenerationTime;
    }

    /**
     * Returns the shared instance that loadProperties mutates, so callers should not expect a
     * snapshot.
     */
    public DTCalcConfig getDTCalcConfig() {
        return dtCalcConfig;
    }

    public int getDTProcessThreadCount() {
        return DTProcessThreadCount;
    }

    public int getDTProcessThreadPriority() {
        return DTProcessThreadPriority;
    }

    public int getDTProcessingMaxTimerangeInMonths() {
        return DTProcessingMaxTimerangeInMonths;
    }

    public int getMaxMetricCountToReadAtOnce() {
        return maxMetricCountToReadAtOnce;
    }

    public int getHistoricalDTObjectCacheSize() {
        return dtObjectCacheSize;
    }

    public String getDTHome() {
        return DTHome;
    }

    public int getNumberOfDTObjectLoadThreads() {
        return numberOfDTObjectLoadThreads;
    }

    /**
     * Asks the configuration on each call rather than caching, so the answer follows the current
     * configuration.
     */
    public boolean isHealthMetricsDTEvalDisabled() {
        return analyticsConfig.isHealthMetricsDTEvalDisabled();
    }

    /**
     * These are the analytics properties held by the configuration, not the advanced properties
     * passed to loadProperties.
     */
    public PropertiesConfigurationWrapper getProperties() {
        return analyticsConfig.getAnalyticsProperties();
    }

    /**
     * Only the dtCalculationEnabled key is accepted; any other key is reported as an error.
     */
    public PlatformResult updateProperty(Map.Entry<Object, Object> property) {
        PlatformResult result = new PlatformResult();
        logger.info("Update of DT properties started...");
        // A non-String key is only logged; the returned result then carries no error message.
        if (property.getKey() instanceof String) {
            String key = (String) property.getKey();
            try {
                // A value that is not a String makes this cast throw, and the catch below turns
                // that into an error message on the result.
                String value = (String) property.getValue();
                if (!key.equals(PROP_DT_CALC_ENABLED)) {
                    LocalizedMsg lmsg = LocalizedMsg._tr("Unknown property name: %1", key);
                    result.addErrorMessage(lmsg);
                    logger.error(lmsg);
                } else {
                    // parseBoolean gives true only for "true" in any case; null, "yes" or "1" all
                    // give false.
                    dtCalculationEnabled = Boolean.parseBoolean(value);
                }
            } catch (Exception e) {
                LocalizedMsg lmsg = LocalizedMsg._tr("Error during DT properties update: %1", e.getMessage());
                result.addErrorMessage(lmsg);
                logger.error(lmsg, e);
            }
        } else {
            logger.error("Property key is not of type string");
        }
        return result;
    }

    /**
     * @return properties
     */
    public Properties getAllProperties() {
        Properties properties = new Properties();
        // Stored as a Boolean object, not as the text "true" or "false".
        properties.put(PROP_DT_CALC_ENABLED, dtCalculationEnabled);
        return properties;
    }

    public boolean storeProperties() {
        return analyticsConfig.storeProperties();
    }

    /**
     * True when the configuration does not load all resources.
     */
    public boolean isMonitoringResourcesOnly(){
        return !analyticsConfig.isLoadAllResources();
    }
}
