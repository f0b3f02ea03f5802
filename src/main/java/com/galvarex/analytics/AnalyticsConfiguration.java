/*
 * Holds the analytics service's tunable settings in memory with built-in defaults, and refreshes
 * them from three properties files in the directory named by the ANALYTICS_CONF system property.
 * loadProperties reads the analytics file, then the capacity file, then the advanced file, each in
 * its own try block. It also hands the analytics and advanced wrappers to the DTProperties object
 * made in the constructor. Callers read settings through the getters; storeProperties writes some
 * analytics values back, updateProperties forwards changes to DTProperties only, and
 * getAllProperties merges the raw file entries with the DTProperties output. The methods that use
 * a wrapper need loadProperties to have run first.
 */
package com.galvarex.analytics;

import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Analytics configuration class which reads the properties from the analytics.properties, capacity.properties and
 * advanced.properties files.
 */
public final class AnalyticsConfiguration {

    /**
     * Shared by all instances; reports file load failures, the computed capacity cache size, and
     * the progress and errors of property updates.
     */
    private static final Logger logger = Logger.getLogger(AnalyticsConfiguration.class.getName());

    /**
     * Wrapper over analytics.properties, null until loadProperties builds it; storeProperties,
     * toMap and getAllProperties dereference it, so they need at least one load in which its
     * construction did not throw.
     */
    private PropertiesConfigurationWrapper propsAnalytics = null;
    /**
     * Wrapper over advanced.properties, set by loadProperties just before the advanced settings
     * are read from it and null until then; toMap dereferences it.
     */
    private PropertiesConfigurationWrapper advancedPropsAnalytics = null;

    /**
     * Returns the DTProperties built in the constructor, the same object that receives both
     * wrappers during loadProperties and each entry passed to updateProperties.
     */
    public DTProperties getDTProperties() {
        return dtProperties;
    }

    /**
     * Boxed and starting null, and no loader in this class reads it from a file, so it holds a
     * value only after setDtTolerance.
     */
    private Integer dtTolerance = null;

    /**
     * Precondition: setDtTolerance must have been called first, because unboxing the initial null
     * to int throws NullPointerException.
     */
    public int getDtTolerance() {
        return dtTolerance;
    }

    public void setDtTolerance(int dtTolerance) {
        this.dtTolerance = dtTolerance;
    }

    /**
     * No code in this class assigns this field after its initializer, so it stays true;
     * storeProperties and toMap export it, while isCiqEnabled ignores it and asks
     * GlobalSettingsHelper.
     */
    private boolean ciqEnabled=true;
    private int placementTargetHostsLimit=0;
    private int ThresholdProcessThreadCount=16;
    private int minThresholdWorkItemsCount=3600;
    private int maxThresholdWorkItemsCount=8000;
    private int maxNumberOfResources=0;
    private int maxNumberOfAttributes=0;
    /**
     * The initializers are the values seen before loadProperties runs. Where the loader passes a
     * literal default instead of the field, a missing key resets any value given through a setter;
     * where it passes the field, the current value survives a reload.
     */
    private Integer dataToDataDataLenght=14;
    private Integer dataToDataRelaxationTime=900;
    private Integer dataToDataRecalculationTime=3;
    private Integer dataToDataNumberOfSlices=0;
    private Double dataToDataStandardDeviationsToKeep=3.0;
    private Boolean dataToDataNonRankCorrelationComputation=false;
    private Integer alarmToAlarmDataLenght=90;
    private Integer alarmToAlarmRecalculationTime=3;
    private Integer alarmToAlarmMinNumberOfEvents=10;
    private Double alarmToAlarmProbabilityOfTimeReduction=0.7;
    private Integer alarmToAlarmMinAlarmsCountToProcess=5000;
    private String aliveServerExternalHost="localhost";
    private Integer aliveServerExternalPort=80;
    private String aliveServerExternalProtocol="http";
    private Double minMetricCountForSmartAlert=400d;
    private boolean resourceAlertsDisabled =true;
    private boolean healthMetricsDTEvalDisabled =true;
    private boolean healthMetricsSymptomEvalDisabled =false;
    private boolean notificationAlertsDisabled =false;
    private Integer populationCacheRefreshInterval=5;
    private Integer alertQueueSize=10000;
    private Integer alertNotificationThreads=3;
    private boolean alertManagerDisabledFor60=true;
    private long DTDisableTime=900000;
    private int defaultAlarmCancelationTime=10080;
    private int alarmTimeoutFactor=12;
    private boolean clearAlarmsOnPowerOffEnabled=true;
    private int maxAttributeIntervalForPoweredOffResources=480;
    private int analyticsServiceShutdownTimeout=590000;
    private boolean historicMode=false;
    private boolean storeDataOnly=false;
    private long historicViewModeGoBackTime=60;
    private boolean isHistoricViewModeEnabled=false;
    private String historicViewModeTime="";
    private long lastDataPointsGoBackTimeInHours=168;
    private long availableMetricsGoBackTimeInHours=168;
    private long attributeCacheExpireTimeInHours=168;
    private boolean loadAllResources=false;
    private int oldDataCleanerExecutionFrequency=0;
    private int oldDataCleanerDateRange=90;
    private boolean oldDataCleanerClearFSDB=true;
    private int oldAlertCleanerDateRange=90;
    private double noiseHealthMultiple=2.0;
    private double noiseMetricThreshold=30.0;
    private double noiseAnomalyThreshold=7.0;
    private int maxNumFreq=20;
    private double constantDataSensitivity=0.9;
    private double stepFunctionSensitivity=0.1;
    private double desiredProbability=0.8;
    private double correlationThreshold=0.7;
    private int smoothingWindow=7;
    private int cutoffPercent=10;
    private int windowSizeHours=24;

    private int capacityCpuHardThreshold=100;
    private int capacityMemHardThreshold=100;
    private int capacityDiskHardThreshold=100;
    private int capacityNetHardThreshold=95;
    private int capacityFreeSizeHardThreshold=1;
    private int capacityCpuProcurementDays=30;
    private int capacityMemProcurementDays=30;
    private int capacityDiskProcurementDays=30;
    private int capacityNetProcurementDays=30;
    private int capacityCpuWeight=2;
    private int capacityMemWeight=3;
    private int capacityDiskWeight=1;
    private int capacityNetWeight=1;
    private int capacityMinDaysToCalc=7;
    private int capacityMaxDaysToLookAhead=300;
    private int capacityMinDayCount=90;
    private int capacityMaxDayCount=365;
    private int smoothingFactor=2;
    private double capacitySensitivity=0.95;
    private double capacityWeightFactor=1.5;
    
    private int decreaseHealthByYellowAlarms=10;
    private int decreaseHealthByRedAlarms=20;
    private boolean onlyAdministrativeAlertEnabled=false;
    private boolean noDataReceivingAlertEnabled=true;
    private boolean useMetricGroupWeightingForHealth =false;
    private int maxNumberOfForwardData=20000;
    private Integer minNumberOfForwardData=1000;
    /**
     * Initialized from maxNumberOfForwardData at construction, so it starts at 20000;
     * loadProperties uses its own current value as the default, not the maximum it has just
     * loaded. Example: a file with maxNumberOfForwardData=50000 and no maxBuffSizeOfForwardData
     * leaves this at 20000.
     */
    private Integer maxBuffSizeOfForwardData=maxNumberOfForwardData;
    private int cycledDataPointsDistance=60;
    private int regionPutMaxTries=10;
    private int regionPutRetryDelay=200;
    private long statsSamplerInterval=60000;
    private int statsSamplerSize=10;

    private boolean analyticsEnabled=true;
    private boolean fsdbEnabled=true;
    private boolean shardingManagerSyncEnabled=true;
    private int shardingManagerMaxResourceSyncThreads=8;
    private int shardingManagerSyncShutdownTimeout=30;
    private int maxFailedSyncResourceAllowed=50;
    private int maxPercentFailedSyncResourceAllowed=5;
    private int relationshipCacheSyncPeriodSec=300;

    private boolean loadAttributesLastValues=true;
    private boolean loadPropertyCaches=true;
    private int lruPropertyCacheSize=100;

    /**
     * Assigned in the constructor, so it is non-null afterward; the DTProperties receives this
     * configuration object as its constructor argument.
     */
    private DTProperties dtProperties=null;

    private int stackTracingFreq=3600000;
    private int stackTracingAlignMinute=30;
    private boolean stackTracingLightModeEnabled=true;
    private int stackTracingTimeInterval=86400000;
    private int daysToKeepStackTraces=30;
    private int resourceViolationInfoExpiration=7;
    private boolean defaultComplianceScoreEnabled=false;
    private int numberOfCacheLoaderThreads=8;
    /**
     * Starts as the immutable empty set, so shouldSkipHealthRollup answers false for every kind
     * before loading; loadProperties replaces it with a new HashSet.
     */
    private Set<String> skipHealthRollupResourceKinds = Collections.emptySet();
    private long systemMetricsRetrieveInterval=1;

    /**
     * Both defaults are negative and change only when advanced.properties supplies the keys; this
     * class applies no further logic to them.
     */
    private int oldDefinitionsCleanerStartTime=-60;
    private int maxDefinitionsToCleanup=-1;

    private int alertProcessingThreadInterval=5;
    private int alertSymptomAsgnCacheChangeProcessorThreadInterval=15;
    private boolean enableFixedPartitioningForCache = false;
    private boolean enableSocketSharingForCacheLoaders = false;

    private long gcLogTimeToCompressHours=24;
    private long gcLogTimeToDeleteDays=30;

    private int datapointsToCachePerMetric=30;

    /**
     * Used for datapointsToCachePerMetric when the capacity file opens but the computation below
     * it does not complete; it equals the field initializer.
     */
    private static final int defaultDatapointsToCachePerMetric=30;
    /**
     * Added to the per-period point count computed in loadProperties; see the worked example at
     * that calculation.
     */
    private static final int CAPACITY_METRIC_DATAPOINT_BUFFER = 9;
    /**
     * Period in minutes used when capacityPrecomputationPeriod is absent, which gives
     * ceil(60/5.0)+9 = 21 cached points per metric.
     */
    private static final int DEFAULT_PRE_COMPUTATION_PERIOD = 60;
    /**
     * 10 * 60 * 1000 is evaluated in int as 600000 and then widened to long.
     */
    private long workloadDataStalenessThreshold=10 * 60 * 1000;

    private boolean statsProviderSchedulerEnabled = true;
    private int statsProviderSchedulerStartTime = 6;
    /**
     * 24 * 60 gives 1440 until advanced.properties supplies
     * statsProviderExecutionFrequencyInMinutes.
     */
    private int statsProviderExecutionFrequencyInMinutes = 24 * 60;
    private boolean statsProviderEnabled = true;
    private int statsProviderPredictWindow = 24;
    private int statsProviderIntervalSize = 30;
    /**
     * Has no initializer, so it is null unless advanced.properties sets the key; the loader passes
     * this null as its own default.
     */
    private String statsProviderTransformFilterType;
    private double statsProviderPercentThreshold = 10;
    private double statsProviderStdDevThreshold = 0.1;
    private int statsProviderTaskResultWaitTime = 300;
    private boolean statsProviderCompressEnabled = true;
    private String statsProviderAlternativeMetrics = "";
    private boolean statsProviderForceRegistrationOnConflict = false;

    private int actionSchedulerInterval=5;
    private int actionSchedulerDequeueDelay=15;

    /**
     * Builds only the DTProperties helper and reads no file, so each setting holds its initializer
     * until loadProperties succeeds.
     */
    public AnalyticsConfiguration() {

        // Passes this object to DTProperties after the field initializers have run but before any
        // file values exist.
        dtProperties=new DTProperties(this);
    }

    /**
     * Joins the ANALYTICS_CONF system property and the file name with the platform separator; if
     * the property is unset, string concatenation yields the literal prefix null, for example
     * null/analytics.properties on a Unix-like system.
     */
    public String getAnalyticsPropFilePath() {

        return System.getProperty("ANALYTICS_CONF") + File.separator + "analytics.properties";
    }

    /**
     * Follows the same directory rule as getAnalyticsPropFilePath; the system property is read
     * again on each call, so changing it between calls changes the path.
     */
    public String getAdvancedPropFilePath() {

        return System.getProperty("ANALYTICS_CONF") + File.separator + "advanced.properties";
    }

    /**
     * Called twice when loading fails: once to open the file and again to build the error message.
     */
    public String getCapacityPropFilePath() {

        return System.getProperty("ANALYTICS_CONF") + File.separator + "capacity.properties";
    }

    /**
     * Each of the three files has its own try, so a failure in one is logged, the others still
     * load, and the method returns false. Settings assigned before an exception inside a block
     * keep their new values and the rest keep their old ones, so a failed call can leave a mix of
     * values. Example: if the capacity file is missing, the analytics and advanced values still
     * apply and the result is false.
     */
    public boolean loadProperties() {

        boolean returnValue=true;
        String analyticsPropsFilePath=getAnalyticsPropFilePath();

        try {

            // Replaces the wrapper on every reload; if the constructor throws, the old wrapper and
            // all analytics fields stay as they were.
            propsAnalytics = new PropertiesConfigurationWrapper(analyticsPropsFilePath);
            // The defaults from here through alertNotificationThreads are literals equal to the
            // field initializers, so a key missing from the file resets a value set earlier, for
            // example by setAliveServerExternalHost.
            aliveServerExternalHost = propsAnalytics.getString("AliveServerExternalHost", "localhost");
            aliveServerExternalPort = propsAnalytics.getInteger("AliveServerExternalPort", 80);
            aliveServerExternalProtocol = propsAnalytics.getString("AliveServerExternalProtocol", "http");
            historicMode = propsAnalytics.getBoolean("HistoricModeEnable", false);
            storeDataOnly = propsAnalytics.getBoolean("StoreDataOnly", false);
            // The file key abnormalityAlertsDisabled feeds resourceAlertsDisabled, and
            // storeProperties writes the field back under that same key.
            resourceAlertsDisabled = propsAnalytics.getBoolean("abnormalityAlertsDisabled", true);
            notificationAlertsDisabled = propsAnalytics.getBoolean("notificationAlertsDisabled", false);
            populationCacheRefreshInterval = propsAnalytics.getInteger("populationCacheRefreshInterval", 5);
            alertQueueSize = propsAnalytics.getInteger("alertQueueSize", 10000);
            alertNotificationThreads = propsAnalytics.getInteger("alertNotificationThreads", 3);

            healthMetricsDTEvalDisabled=propsAnalytics.getBoolean("healthMetricsDTEvalDisabled",true);
            healthMetricsSymptomEvalDisabled = propsAnalytics.getBoolean("healthMetricsSymptomEvalDisabled",false);
            // The file key is minMetricsCountForSmartAlert, and storeProperties uses the same
            // spelling, so the value round-trips.
            minMetricCountForSmartAlert=propsAnalytics.getDouble("minMetricsCountForSmartAlert",400.0);

            // The default is the field's current value, false on first load, so a missing key
            // keeps whatever a setter last stored.
            enableFixedPartitioningForCache = propsAnalytics.getBoolean("enableFixedPartitioningForCache",enableFixedPartitioningForCache);
            enableSocketSharingForCacheLoaders= propsAnalytics.getBoolean("enableSocketSharingForCacheLoaders", enableSocketSharingForCacheLoaders);

            useMetricGroupWeightingForHealth =propsAnalytics.getBoolean("useMetricGroupWeightingForHealth", false);
            // The list is copied into a fresh HashSet, so duplicate entries collapse into one. The
            // set is assigned to the field before the loop, so a non-String element throws
            // ClassCastException into the catch below and leaves the field holding only the
            // elements copied so far.
            List<?> rawRKList=propsAnalytics.getList("skipHealthRollupRKList");
            skipHealthRollupResourceKinds=new HashSet<String>(rawRKList.size());

            for(Object o : rawRKList) {

                skipHealthRollupResourceKinds.add(((String)o));
            }

            // These five switches default to their current values, so reloading without the key
            // keeps changes made through setAnalyticsEnabled, setFsdbEnabled or
            // setLoadAttributesLastValuesEnabled.
            analyticsEnabled = propsAnalytics.getBoolean("analyticsEnabled",analyticsEnabled);
            fsdbEnabled = propsAnalytics.getBoolean("fsdbEnabled",fsdbEnabled);
            shardingManagerSyncEnabled = propsAnalytics.getBoolean("shardingManagerSyncEnabled", shardingManagerSyncEnabled);
            loadAttributesLastValues = propsAnalytics.getBoolean("loadAttributesLastValues", loadAttributesLastValues);
            loadPropertyCaches = propsAnalytics.getBoolean("loadPropertyCaches", loadPropertyCaches);

            // The maximum is read with getInt into a primitive, while the next two settings use
            // getInteger into boxed fields; the minimum starts at 1000.
            maxNumberOfForwardData = propsAnalytics.getInt("maxNumberOfForwardData", maxNumberOfForwardData);
            minNumberOfForwardData=propsAnalytics.getInteger("minNumberOfForwardData",minNumberOfForwardData);
            // The default is the buffer field's current value, not the maximum read just above;
            // the field comment traces the 20000 case.
            maxBuffSizeOfForwardData=propsAnalytics.getInteger("maxBuffSizeOfForwardData",maxBuffSizeOfForwardData);
        }
        catch (Exception e) {

                // Logs the path and the cause, marks the overall result false, and continues with
                // the capacity file.
                logger.error("Could not load properties from the file " + analyticsPropsFilePath + " the reason is " + e.getMessage(), e);
                returnValue = false;
        }
        // The capacity wrapper is kept only in this local variable, so toMap never includes
        // capacity file entries.
        PropertiesConfigurationWrapper capPropsAnalytics = null;
        try {
            // If this constructor throws, the reset below is skipped and
            // datapointsToCachePerMetric keeps its previous value, 30 on first load.
            capPropsAnalytics = new PropertiesConfigurationWrapper(getCapacityPropFilePath());
            // Default
            datapointsToCachePerMetric = defaultDatapointsToCachePerMetric;
            // Load preComputationPeriod and calculate datapointsToCache
            int capPrecomputationPeriodInMinutes = capPropsAnalytics.getInteger("capacityPrecomputationPeriod", DEFAULT_PRE_COMPUTATION_PERIOD);
            // One cached point for each started 5-minute slice of the precomputation period, plus
            // the buffer of 9. Examples: 60 gives ceil(12.0)+9 = 21, 62 gives ceil(12.4)+9 = 22, 0
            // gives 9, and -60 gives -12+9 = -3, since the input is not bounded.
            datapointsToCachePerMetric = (int) Math.ceil(capPrecomputationPeriodInMinutes/5.0) + CAPACITY_METRIC_DATAPOINT_BUFFER;
            logger.info("Number of datapoints to cache per metric in capacity metric cache is "+ datapointsToCachePerMetric);
        } catch (Exception e) {

            // Builds the path again for the message; the advanced file is still attempted
            // afterward.
            logger.error("Could not load properties from the file " + getCapacityPropFilePath() + " the reason is " + e.getMessage(), e);
            returnValue = false;
        }
        String advancedPropsFilePath =  getAdvancedPropFilePath();
        try {

            // This wrapper is later handed to DTProperties and returned by
            // getAnalyticsAdvancedProperties; it is replaced only when construction succeeds.
            advancedPropsAnalytics = new PropertiesConfigurationWrapper(advancedPropsFilePath);

            // Read before numberOfCacheLoaderThreads, whose default is this value; moving this
            // line after that read would change that default.
            ThresholdProcessThreadCount=advancedPropsAnalytics.getInt("ThresholdProcessingThreads", ThresholdProcessThreadCount);
            // Literal defaults: a missing key resets the minimum and maximum to 3600 and 8000. No
            // ordering between the two is enforced here.
            minThresholdWorkItemsCount=advancedPropsAnalytics.getInt("minThresholdWorkItemsCount", 3600);
            maxThresholdWorkItemsCount=advancedPropsAnalytics.getInt("maxThresholdWorkItemsCount", 8000);

            // Both limits start at 0 and keep their current value when the key is absent.
            maxNumberOfResources = advancedPropsAnalytics.getInt("maxNumberOfResources", maxNumberOfResources);
            maxNumberOfAttributes = advancedPropsAnalytics.getInt("maxNumberOfAttributes", maxNumberOfAttributes);

            // The data-to-data settings use literal defaults, and the slice count comes from the
            // key dataToDataSliceCount. Example: after setDataToDataDataLenght(30), a reload
            // without the key sets the field back to 14.
            dataToDataDataLenght = advancedPropsAnalytics.getInteger("dataToDataDataLenght", 14);
            dataToDataRelaxationTime = advancedPropsAnalytics.getInteger("dataToDataRelaxationTime", 900);
            dataToDataNumberOfSlices = advancedPropsAnalytics.getInteger("dataToDataSliceCount", 0);

            dataToDataRecalculationTime = advancedPropsAnalytics.getInteger("dataToDataRecalculationTime", 3);

            dataToDataStandardDeviationsToKeep = advancedPropsAnalytics.getDouble("dataToDataStandardDeviationsToKeep", 3.0);
            dataToDataNonRankCorrelationComputation = advancedPropsAnalytics.getBoolean("dataToDataNonRankCorrelationComputation", false);

            alarmToAlarmDataLenght = advancedPropsAnalytics.getInteger("alarmToAlarmDataLenght", 90);
            alarmToAlarmRecalculationTime = advancedPropsAnalytics.getInteger("alarmToAlarmRecalculationTime", 3);
            alarmToAlarmMinNumberOfEvents = advancedPropsAnalytics.getInteger("alarmToAlarmMinNumberOfEvents", 10);
            alarmToAlarmProbabilityOfTimeReduction = advancedPropsAnalytics.getDouble("alarmToAlarmProbabilityOfTimeReduction", 0.7);
            // Unlike the four alarm-to-alarm settings above, which fall back to literals, this one
            // keeps its current value (5000 initially) when the key is absent.
            alarmToAlarmMinAlarmsCountToProcess=advancedPropsAnalytics.getInteger("alarmToAlarmMinAlarmsCountToProcess", alarmToAlarmMinAlarmsCountToProcess);

            // noiseHealthMultiple is read from the key noiseHealthScale; the two noise thresholds
            // use keys that match their field names.
            noiseHealthMultiple=advancedPropsAnalytics.getDouble("noiseHealthScale", noiseHealthMultiple);
            noiseMetricThreshold=advancedPropsAnalytics.getDouble("noiseMetricThreshold", noiseMetricThreshold);
            noiseAnomalyThreshold = advancedPropsAnalytics.getDouble("noiseAnomalyThreshold",noiseAnomalyThreshold);
            // Read with getLong into the long field; it stays 900000 until the key supplies
            // another value.
            DTDisableTime=advancedPropsAnalytics.getLong("DTDisableTime", DTDisableTime);

            // The key alarmsCancelationTime feeds defaultAlarmCancelationTime, which starts at
            // 10080.
            defaultAlarmCancelationTime = advancedPropsAnalytics.getInt("alarmsCancelationTime", defaultAlarmCancelationTime);
            alarmTimeoutFactor = advancedPropsAnalytics.getInt("alarmTimeoutFactor",alarmTimeoutFactor);
            clearAlarmsOnPowerOffEnabled = advancedPropsAnalytics.getBoolean("clearAlarmsOnPowerOffEnabled",clearAlarmsOnPowerOffEnabled);
            maxAttributeIntervalForPoweredOffResources = advancedPropsAnalytics.getInt("maxAttributeIntervalForPoweredOffResources",maxAttributeIntervalForPoweredOffResources);
            
            analyticsServiceShutdownTimeout= advancedPropsAnalytics.getInt("analyticsServiceShutdownTimeout", analyticsServiceShutdownTimeout);

            // Uses a literal false default, so a missing key turns historic view mode off even
            // after setHistoricViewModeEnabled(true). The result is also copied into the static
            // HVMUtils flag each time this line runs.
            isHistoricViewModeEnabled= advancedPropsAnalytics.getBoolean("historicalViewModeEnabled",false);
            HVMUtils.isHistoricViewModeEnabled = isHistoricViewModeEnabled; 
            // The time and the go-back window are read only when the mode is on; otherwise they
            // keep their previous values, the empty string and 60 on first load.
            if(isHistoricViewModeEnabled) {
                // SimpleDateFormat formats in the JVM default time zone, so the fallback view time
                // is the current local time as month/day/year hour:minute.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                historicViewModeTime=advancedPropsAnalytics.getString("historicalViewTime",sdf.format(new Date(System.currentTimeMillis())));
                historicViewModeGoBackTime=advancedPropsAnalytics.getLong("historicalViewGoBackTime", 60);
            }

            // These three windows default to their current values, 168 initially.
            lastDataPointsGoBackTimeInHours=advancedPropsAnalytics.getLong("lastDataPointsGoBackTimeInHours", lastDataPointsGoBackTimeInHours);
            availableMetricsGoBackTimeInHours=advancedPropsAnalytics.getLong("availableMetricsGoBackTimeInHours", availableMetricsGoBackTimeInHours);
            attributeCacheExpireTimeInHours=advancedPropsAnalytics.getLong("attributeCacheExpireTimeInHours", attributeCacheExpireTimeInHours);

            // historicMode comes from the analytics file read earlier in this call, or keeps its
            // previous value if that file failed; when neither mode is on, loadAllResources is
            // left unchanged, false on first load.
            if(historicMode||isHistoricViewModeEnabled) {

                // In either historic mode the default becomes true, unlike the field initializer.
                loadAllResources=advancedPropsAnalytics.getBoolean("historicalLoadAllResources",true);
            }

            // The execution frequency starts at 0 and both date ranges at 90; each keeps its
            // current value when the key is absent.
            oldDataCleanerExecutionFrequency = advancedPropsAnalytics.getInt("oldDataCleanerExecutionFrequency", oldDataCleanerExecutionFrequency);
            oldDataCleanerDateRange = advancedPropsAnalytics.getInt("oldDataCleanerDateRange", oldDataCleanerDateRange);
            oldDataCleanerClearFSDB =advancedPropsAnalytics.getBoolean("oldDataCleanerClearFSDB",oldDataCleanerClearFSDB);
            oldAlertCleanerDateRange = advancedPropsAnalytics.getInt("oldAlertCleanerDateRange", oldAlertCleanerDateRange);

            // maxNumFreq, desiredProbability, correlationThreshold, smoothingWindow, cutoffPercent
            // and windowSizeHours fall back to literals, so values set through setMaxNumFreq,
            // setDesiredProbability, setSmoothingWindow, setcutoffPercent or setWindowSizeHours
            // are reset by a reload that lacks the keys.
            maxNumFreq = advancedPropsAnalytics.getInt("maxNumFreq", 20);
            constantDataSensitivity = advancedPropsAnalytics.getDouble("constantDataSensitivity", constantDataSensitivity);
            // Clamps only from below: 0.3 becomes 0.50, while 0.9 or any larger value passes
            // unchanged. setConstantDataSensitivity does not apply this floor.
            if(constantDataSensitivity < 0.50) {
                constantDataSensitivity = 0.50;
            }
            stepFunctionSensitivity = advancedPropsAnalytics.getDouble("stepFunctionSensitivity", stepFunctionSensitivity);
            desiredProbability = advancedPropsAnalytics.getDouble("desiredProbability", 0.80);
            correlationThreshold = advancedPropsAnalytics.getDouble("correlationThreshold", 0.70);
            smoothingWindow = advancedPropsAnalytics.getInt("smoothingWindow", 7);
            cutoffPercent = advancedPropsAnalytics.getInt("cutoffPercent", 10);
            windowSizeHours = advancedPropsAnalytics.getInt("windowSizeHours", 24);

            // All capacity thresholds, procurement days, weights and day ranges default to their
            // current values. The network threshold starts at 95 and the other hard thresholds at
            // 100; no checks between related values, such as capacityMinDayCount and
            // capacityMaxDayCount, are made.
            capacityCpuHardThreshold = advancedPropsAnalytics.getInt("capacityCpuHardThreshold", capacityCpuHardThreshold);
            capacityMemHardThreshold = advancedPropsAnalytics.getInt("capacityMemHardThreshold", capacityMemHardThreshold);
            capacityDiskHardThreshold = advancedPropsAnalytics.getInt("capacityDiskHardThreshold", capacityDiskHardThreshold);
            capacityNetHardThreshold = advancedPropsAnalytics.getInt("capacityNetHardThreshold", capacityNetHardThreshold);
            capacityFreeSizeHardThreshold = advancedPropsAnalytics.getInt("capacityFreeSizeHardThreshold", capacityFreeSizeHardThreshold);
            capacityCpuProcurementDays = advancedPropsAnalytics.getInt("capacityCpuProcurementDays", capacityCpuProcurementDays);
            capacityMemProcurementDays = advancedPropsAnalytics.getInt("capacityMemProcurementDays", capacityMemProcurementDays);
            capacityDiskProcurementDays = advancedPropsAnalytics.getInt("capacityDiskProcurementDays", capacityDiskProcurementDays);
            capacityNetProcurementDays = advancedPropsAnalytics.getInt("capacityNetProcurementDays", capacityNetProcurementDays);
            capacityCpuWeight = advancedPropsAnalytics.getInt("capacityCpuWeight", capacityCpuWeight);
            capacityMemWeight = advancedPropsAnalytics.getInt("capacityMemWeight", capacityMemWeight);
            capacityDiskWeight = advancedPropsAnalytics.getInt("capacityDiskWeight", capacityDiskWeight);
            capacityNetWeight = advancedPropsAnalytics.getInt("capacityNetWeight", capacityNetWeight);
            capacityMinDaysToCalc = advancedPropsAnalytics.getInt("capacityMinDaysToCalc", capacityMinDaysToCalc);
            capacityMaxDaysToLookAhead = advancedPropsAnalytics.getInt("capacityMaxDaysToLookAhead", capacityMaxDaysToLookAhead);
            capacityMinDayCount = advancedPropsAnalytics.getInt("capacityMinDayCount", capacityMinDayCount);
            capacityMaxDayCount = advancedPropsAnalytics.getInt("capacityMaxDayCount", capacityMaxDayCount);
            capacityWeightFactor = advancedPropsAnalytics.getDouble("capacityWeightFactor", capacityWeightFactor);
            capacitySensitivity = advancedPropsAnalytics.getDouble("capacitySensitivity", capacitySensitivity);
            smoothingFactor = advancedPropsAnalytics.getInt("smoothingFactor", smoothingFactor);
            // The health decrements start at 10 for yellow alarms and 20 for red alarms.
            decreaseHealthByYellowAlarms=advancedPropsAnalytics.getInt("decreaseHealthByYellowAlarms", decreaseHealthByYellowAlarms);
            decreaseHealthByRedAlarms = advancedPropsAnalytics.getInt("decreaseHealthByRedAlarms", decreaseHealthByRedAlarms);
            onlyAdministrativeAlertEnabled = advancedPropsAnalytics.getBoolean("onlyAdministrativeAlertEnabled",onlyAdministrativeAlertEnabled);
            noDataReceivingAlertEnabled = advancedPropsAnalytics.getBoolean("noDataReceivingAlertEnabled",noDataReceivingAlertEnabled);
            cycledDataPointsDistance = advancedPropsAnalytics.getInt("cycledDataPointsDistance",cycledDataPointsDistance);
            // The region put retry count and delay start at 10 and 200 and keep their current
            // values when the keys are absent.
            regionPutMaxTries = advancedPropsAnalytics.getInt("regionPutMaxTries",regionPutMaxTries);
            regionPutRetryDelay = advancedPropsAnalytics.getInt("regionPutRetryDelay",regionPutRetryDelay);
            statsSamplerInterval = advancedPropsAnalytics.getLong("statsSamplerInterval",statsSamplerInterval);
            statsSamplerSize = advancedPropsAnalytics.getInt("statsSamplerSize",statsSamplerSize);

            // The stack tracing keys put the words in a different order from the fields; for
            // example freqForStackTracing feeds stackTracingFreq.
            stackTracingFreq = advancedPropsAnalytics.getInt("freqForStackTracing",stackTracingFreq);
            stackTracingAlignMinute = advancedPropsAnalytics.getInt("alignMinuteForStackTracing",stackTracingAlignMinute);
            stackTracingLightModeEnabled = advancedPropsAnalytics.getBoolean("lightModeForStackTracing",stackTracingLightModeEnabled);
            stackTracingTimeInterval = advancedPropsAnalytics.getInt("timeIntervalForStackTracing",stackTracingTimeInterval);
            daysToKeepStackTraces = advancedPropsAnalytics.getInt("daysToKeepStackTraces",daysToKeepStackTraces);

            lruPropertyCacheSize = advancedPropsAnalytics.getInt("lruPropertyCacheSize",lruPropertyCacheSize);

            alertProcessingThreadInterval = advancedPropsAnalytics.getInt("alertProcessingThreadInterval",alertProcessingThreadInterval);
            alertSymptomAsgnCacheChangeProcessorThreadInterval = advancedPropsAnalytics.getInt("alertSymptomAsgnCacheChangeProcessorThreadInterval",alertSymptomAsgnCacheChangeProcessorThreadInterval);

            resourceViolationInfoExpiration = advancedPropsAnalytics.getInt("resourceViolationInfoExpiration",resourceViolationInfoExpiration);
            // The default is ThresholdProcessThreadCount as just loaded, not the initializer 8.
            // Example: ThresholdProcessingThreads=24 with no numberOfCacheLoaderThreads key gives
            // 24; with neither key it gives 16.
            numberOfCacheLoaderThreads = advancedPropsAnalytics.getInt("numberOfCacheLoaderThreads",ThresholdProcessThreadCount);
            defaultComplianceScoreEnabled = advancedPropsAnalytics.getBoolean("defaultComplianceScoreEnabled",defaultComplianceScoreEnabled);

            systemMetricsRetrieveInterval = advancedPropsAnalytics.getLong("systemMetricsRetrieveInterval",systemMetricsRetrieveInterval);

            // An exception earlier in this block skips DTProperties loading, and an exception from
            // this call skips every setting below. propsAnalytics is passed as it stands, which is
            // null on first load if its wrapper construction threw.
            dtProperties.loadProperties(propsAnalytics,advancedPropsAnalytics);

            oldDefinitionsCleanerStartTime = advancedPropsAnalytics.getInt("oldDefinitionsCleanerStartTime",oldDefinitionsCleanerStartTime);
            maxDefinitionsToCleanup = advancedPropsAnalytics.getInt("maxDefinitionsToCleanup",maxDefinitionsToCleanup);
            // Unlike the neighboring settings, placementTargetHostsLimit falls back to the literal
            // 0.
            placementTargetHostsLimit = advancedPropsAnalytics.getInt("placementTargetHostsLimit",0);

            //sharding manager sync properties
            shardingManagerMaxResourceSyncThreads = advancedPropsAnalytics.getInt("shardingManagerMaxResourceSyncThreads", shardingManagerMaxResourceSyncThreads);
            // Along with the thread count above, these keep their current values when absent: 30
            // for the shutdown timeout, 50 failed resources, 5 percent, and a 300-second
            // relationship cache sync period.
            shardingManagerSyncShutdownTimeout = advancedPropsAnalytics.getInt("shardingManagerSyncShutdownTimeout", shardingManagerSyncShutdownTimeout);
            maxFailedSyncResourceAllowed = advancedPropsAnalytics.getInt("maxFailedSyncResourceAllowed", maxFailedSyncResourceAllowed);
            maxPercentFailedSyncResourceAllowed = advancedPropsAnalytics.getInt("maxPercentFailedSyncResourceAllowed", maxPercentFailedSyncResourceAllowed);
            relationshipCacheSyncPeriodSec = advancedPropsAnalytics.getInt("relationshipCacheSyncPeriodSec", relationshipCacheSyncPeriodSec);

            workloadDataStalenessThreshold = advancedPropsAnalytics.getLong("workloadDataStalenessThreshold",workloadDataStalenessThreshold);

            gcLogTimeToCompressHours = advancedPropsAnalytics.getLong("gcLogTimeToCompressHours",gcLogTimeToCompressHours);
            gcLogTimeToDeleteDays = advancedPropsAnalytics.getLong("gcLogTimeToDeleteHours",gcLogTimeToDeleteDays);

            // The stats provider settings keep their current values when absent; the transform
            // filter type stays null unless configured, and the alternative metrics string starts
            // empty.
            statsProviderSchedulerEnabled = advancedPropsAnalytics.getBoolean("statsProviderSchedulerEnabled", statsProviderSchedulerEnabled);
            statsProviderSchedulerStartTime = advancedPropsAnalytics.getInt("statsProviderSchedulerStartTime",statsProviderSchedulerStartTime);
            statsProviderExecutionFrequencyInMinutes = advancedPropsAnalytics.getInt("statsProviderExecutionFrequencyInMinutes",statsProviderExecutionFrequencyInMinutes);
            statsProviderEnabled = advancedPropsAnalytics.getBoolean("statsProviderEnabled",statsProviderEnabled);
            statsProviderPredictWindow = advancedPropsAnalytics.getInt("statsProviderPredictWindow",statsProviderPredictWindow);
            statsProviderIntervalSize = advancedPropsAnalytics.getInt("statsProviderIntervalSize",statsProviderIntervalSize);
            statsProviderTransformFilterType = advancedPropsAnalytics.getString("statsProviderTransformFilterType",statsProviderTransformFilterType);
            statsProviderPercentThreshold = advancedPropsAnalytics.getDouble("statsProviderPercentThreshold",statsProviderPercentThreshold);
            statsProviderStdDevThreshold = advancedPropsAnalytics.getDouble("statsProviderStdDevThreshold",statsProviderStdDevThreshold);
            statsProviderTaskResultWaitTime = advancedPropsAnalytics.getInt("statsProviderTaskResultWaitTime",statsProviderTaskResultWaitTime);
            statsProviderCompressEnabled = advancedPropsAnalytics.getBoolean("statsProviderCompressEnabled",statsProviderCompressEnabled);
            statsProviderAlternativeMetrics = advancedPropsAnalytics.getString("statsProviderAlternativeMetrics", statsProviderAlternativeMetrics);
            statsProviderForceRegistrationOnConflict = advancedPropsAnalytics.getBoolean("statsProviderForceRegistrationOnConflict", statsProviderForceRegistrationOnConflict);

            // The action scheduler interval and dequeue delay start at 5 and 15.
            actionSchedulerInterval = advancedPropsAnalytics.getInt("actionSchedulerInterval", actionSchedulerInterval);
            actionSchedulerDequeueDelay = advancedPropsAnalytics.getInt("actionSchedulerDequeueDelay", actionSchedulerDequeueDelay);
        }
        catch (Exception e) {

                // Logs the advanced file path; returnValue becomes false even if the analytics and
                // capacity files loaded.
                logger.error("Could not load properties from the file " + advancedPropsFilePath + " the reason is " + e.getMessage(), e);
                returnValue = false;
        }
        // True only when all three blocks finished without an exception.
        return returnValue;
    }

    /**
     * Builds a map of analytics settings under the keys loadProperties reads, passes it to the
     * analytics wrapper's saveProperties, and returns that result. Values not in the map, such as
     * minNumberOfForwardData and maxBuffSizeOfForwardData, are not handed over. propsAnalytics
     * must be non-null, so a load must already have opened the analytics file.
     */
    public boolean storeProperties() {

        Map<String,Object> properties=new HashMap<String,Object>();
        properties.put("AliveServerExternalHost", aliveServerExternalHost);
        properties.put("AliveServerExternalPort", aliveServerExternalPort);
        properties.put("AliveServerExternalProtocol", aliveServerExternalProtocol);
        properties.put("HistoricModeEnable", historicMode);
        properties.put("StoreDataOnly", storeDataOnly);
        properties.put("abnormalityAlertsDisabled", resourceAlertsDisabled);
        properties.put("notificationAlertsDisabled", notificationAlertsDisabled);
        properties.put("populationCacheRefreshInterval", populationCacheRefreshInterval);
        properties.put("alertQueueSize", alertQueueSize);
        properties.put("alertNotificationThreads", alertNotificationThreads);
        properties.put("healthMetricsDTEvalDisabled", healthMetricsDTEvalDisabled);
        properties.put("healthMetricsSymptomEvalDisabled",healthMetricsSymptomEvalDisabled);
        properties.put("minMetricsCountForSmartAlert",minMetricCountForSmartAlert);
        // Writes the field's value, true, whatever isCiqEnabled returns.
        properties.put("ciqEnabled",ciqEnabled);
        properties.put("useMetricGroupWeightingForHealth", useMetricGroupWeightingForHealth);
        // Stores the Set object itself; how it is written to the file is decided by
        // saveProperties.
        properties.put("skipHealthRollupRKList",skipHealthRollupResourceKinds);

        properties.put("analyticsEnabled", analyticsEnabled);
        properties.put("fsdbEnabled", fsdbEnabled);
        properties.put("shardingManagerSyncEnabled", shardingManagerSyncEnabled);
        properties.put("loadAttributesLastValues", loadAttributesLastValues);
        properties.put("loadPropertyCaches", loadPropertyCaches);

        properties.put("maxNumberOfForwardData", maxNumberOfForwardData);
        return propsAnalytics.saveProperties(properties);
    }

    /**
     * Returns the live wrapper, which this object and DTProperties also use; it is null before the
     * first load in which its construction succeeds.
     */
    public PropertiesConfigurationWrapper getAnalyticsProperties() {

        return propsAnalytics;
    }

    public PropertiesConfigurationWrapper getAnalyticsAdvancedProperties() {

        return advancedPropsAnalytics;
    }

    /**
     * Also changes the default that the next loadProperties uses for both
     * ThresholdProcessingThreads and numberOfCacheLoaderThreads.
     */
    public void setThresholdProcessThreadCount(int thresholdProcessThreadCount) {

        ThresholdProcessThreadCount = thresholdProcessThreadCount;
    }

    public int getThresholdProcessThreadCount() {
        return ThresholdProcessThreadCount;
    }

    /**
     * Returns 14 until loaded or set; the field is boxed, so a setter given null makes this return
     * null.
     */
    public Integer getDataToDataDataLenght() {
        return dataToDataDataLenght;
    }

    /**
     * The next loadProperties overwrites this even when the key is absent, because the loader's
     * default is the literal 14.
     */
    public void setDataToDataDataLenght(Integer dataToDataCorrelationDataLenght) {
        this.dataToDataDataLenght = dataToDataCorrelationDataLenght;
    }

    public Integer getDataToDataRelaxationTime() {
        return dataToDataRelaxationTime;
    }

    public void setDataToDataRelaxationTime(Integer dataToDataCorrelationRelaxationTime) {
        this.dataToDataRelaxationTime = dataToDataCorrelationRelaxationTime;
    }

    public Integer getDataToDataNumberOfSlices() {
        return dataToDataNumberOfSlices;
    }

    public void setDataToDataNumberOfSlices(Integer dataToDataNumberOfSlices) {
        this.dataToDataNumberOfSlices = dataToDataNumberOfSlices;
    }

    public Double getDataToDataStandardDeviationsToKeep() {
        return dataToDataStandardDeviationsToKeep;
    }

    public void setDataToDataStandardDeviationsToKeep(Double numStdDevToKeep) {
        this.dataToDataStandardDeviationsToKeep = numStdDevToKeep;
    }

    public Boolean getDataToDataNonRankCorrelationComputation() {
        return dataToDataNonRankCorrelationComputation;
    }

    public void setDataToDataNonRankCorrelationComputation(Boolean nonRankCorrelationComputation) {
        this.dataToDataNonRankCorrelationComputation = nonRankCorrelationComputation;
    }

    public Integer getDataToDataRecalculationTime() {
        return dataToDataRecalculationTime;
    }

    public void setDataToDataRecalculationTime(Integer dataToDataRecalculationTime) {
        this.dataToDataRecalculationTime = dataToDataRecalculationTime;
    }

    public Integer getAlarmToAlarmDataLenght() {
        return alarmToAlarmDataLenght;
    }
    
    /**
     * Has no setter; only loadProperties changes it, and a missing key keeps the current value,
     * 5000 initially.
     */
    public Integer getAlarmToAlarmMinAlarmsCountToProcess() {
        
    	return alarmToAlarmMinAlarmsCountToProcess;
    }

    public void setAlarmToAlarmDataLenght(Integer alarmToAlarmDataLenght) {
        this.alarmToAlarmDataLenght = alarmToAlarmDataLenght;
    }

    public Integer getAlarmToAlarmMinNumberOfEvents() {
        return alarmToAlarmMinNumberOfEvents;
    }

    public void setAlarmToAlarmMinNumberOfEvents(Integer alarmToAlarmMinNumberOfEvents) {
        this.alarmToAlarmMinNumberOfEvents = alarmToAlarmMinNumberOfEvents;
    }

    public Double getAlarmToAlarmProbabilityOfTimeReduction() {
        return alarmToAlarmProbabilityOfTimeReduction;
    }

    public void setAlarmToAlarmProbabilityOfTimeReduction(Double alarmToAlarmProbabilityOfTimeReduction) {
        this.alarmToAlarmProbabilityOfTimeReduction = alarmToAlarmProbabilityOfTimeReduction;
    }

    public Integer getAlarmToAlarmRecalculationTime() {
        return alarmToAlarmRecalculationTime;
    }

    public void setAlarmToAlarmRecalculationTime(Integer alarmToAlarmRecalculationTime) {
        this.alarmToAlarmRecalculationTime = alarmToAlarmRecalculationTime;
    }

    public String getAliveServerExternalHost() {
        return aliveServerExternalHost;
    }

    public void setAliveServerExternalHost(String aliveServerExternalHost) {
        this.aliveServerExternalHost = aliveServerExternalHost;
    }

    public Integer getAliveServerExternalPort() {
        return aliveServerExternalPort;
    }

    public void setAliveServerExternalPort(Integer aliveServerExternalPort) {
        this.aliveServerExternalPort = aliveServerExternalPort;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean isHistoricMode() {
        return historicMode;
    }

    /**
     * Unboxes its argument into a primitive field, so null throws NullPointerException; a later
     * load that reaches the analytics key overwrites this with the file value or false.
     */
    public void setHistoricMode(Boolean historicMode) {
        this.historicMode = historicMode;
    }

    public boolean isStoreDataOnly() {
        return storeDataOnly;
    }

    public Double getMinMetricCountForSmartAlert() {
        return minMetricCountForSmartAlert;
    }

    public boolean isHealthMetricsDTEvalDisabled() {
        return healthMetricsDTEvalDisabled;
    }

    public boolean isHealthMetricsSymptomEvalDisabled() {
        return healthMetricsSymptomEvalDisabled;
    }

    public boolean isResourceAlertsDisabled() {
        return resourceAlertsDisabled;
    }

    public boolean isNotificationAlertsDisabled() {
        return notificationAlertsDisabled;
    }

    /**
     * Not loaded from any file, so it returns the initializer true for the life of the object.
     */
    public boolean isAlertManagerDisabledFor60() {
        return alertManagerDisabledFor60;
    }

    public Integer getPopulationCacheRefreshInterval() {
        return populationCacheRefreshInterval;
    }

    public Integer getAlertQueueSize() {
        return alertQueueSize;
    }

    public Integer getAlertNotificationThreads() {
        return alertNotificationThreads;
    }

    public String getAliveServerExternalProtocol() {
        return aliveServerExternalProtocol;
    }

    /**
     * The next successful analytics load resets this to the file value or http.
     */
    public void setAliveServerExternalPorotocol(String aliveServerExternalProtocol) {
        this.aliveServerExternalProtocol = aliveServerExternalProtocol;
    }

    public int getDefaultAlarmCancelationTime() {
        return defaultAlarmCancelationTime;
    }

    public int getAlarmTimeoutFactor(){
        return alarmTimeoutFactor;
    }

    public boolean isClearAlarmsOnPowerOffEnabled() {
        return clearAlarmsOnPowerOffEnabled;
    }

    public int getMaxAttributeIntervalForPoweredOffResources() {
        return maxAttributeIntervalForPoweredOffResources;
    }

    public int getAnalyticsServiceShutdownTimeout() {
        return analyticsServiceShutdownTimeout;
    }

    public int getLruPropertyCacheSize() {
        return lruPropertyCacheSize;
    }

    public int getResourceViolationInfoExpiration() {
        return resourceViolationInfoExpiration;
    }

    /**
     * Set during loading with the threshold processing thread count as its default, so it is 16
     * when neither key is present, not the initializer 8.
     */
    public int getNumberOfCacheLoaderThreads() {
        return numberOfCacheLoaderThreads;
    }

    public int getMinThresholdWorkItemsCount() {
        return minThresholdWorkItemsCount;
    }

    public int getMaxThresholdWorkItemsCount() {
        return maxThresholdWorkItemsCount;
    }

    public long getLastDataPointsGoBackTimeInHours() {
        return lastDataPointsGoBackTimeInHours;
    }

    public long getAvailableMetricsGoBackTimeInHours() {
        return availableMetricsGoBackTimeInHours;
    }

    public long getAttributeCacheExpireTimeInHours() {
        return attributeCacheExpireTimeInHours;
    }

    /**
     * Refreshed by loadProperties only while historic view mode loads as enabled; otherwise
     * returns the last loaded or set value, 60 initially.
     */
    public long getHistoricViewModeGoBackTime() {
        return historicViewModeGoBackTime;
    }

    public void setHistoricViewModeGoBackTime(long historicViewModeGoBackTime) {
        this.historicViewModeGoBackTime = historicViewModeGoBackTime;
    }

    /**
     * Matches what loadProperties last copied into HVMUtils unless setHistoricViewModeEnabled has
     * run, because that setter changes only this field.
     */
    public boolean isHistoricViewModeEnabled() {
        return isHistoricViewModeEnabled;
    }

    public void setHistoricViewModeEnabled(boolean isHistoricViewModeEnabled) {
        this.isHistoricViewModeEnabled = isHistoricViewModeEnabled;
    }

    /**
     * Empty until a load runs with historic view mode enabled; then holds the configured text or
     * the formatted load time.
     */
    public String getHistoricViewModeTime() {
        return historicViewModeTime;
    }

    public void setHistoricViewModeTime(String historicViewModeTime) {
        this.historicViewModeTime = historicViewModeTime;
    }

    /**
     * Changes only during a load in historic or historic view mode, where it defaults to true;
     * otherwise keeps its previous value, false initially.
     */
    public boolean isLoadAllResources() {
        return loadAllResources;
    }

    /**
     * Stays 0 until advanced.properties provides a value; this class gives 0 no special handling.
     */
    public int getMaxNumberOfResources() {
        return maxNumberOfResources;
    }

    public int getMaxNumberOfAttributes() {
        return maxNumberOfAttributes;
    }

    public int getOldDataCleanerExecutionFrequency() {
        return oldDataCleanerExecutionFrequency;
    }

    public void setOldDataCleanerExecutionFrequency(int oldDataCleanerExecutionFrequency) {
        this.oldDataCleanerExecutionFrequency = oldDataCleanerExecutionFrequency;
    }

    public int getOldDataCleanerDateRange() {
        return oldDataCleanerDateRange;
    }

    public int getOldAlertCleanerDateRange() {
        return oldAlertCleanerDateRange;
    }

    public void setOldDataCleanerDateRange(int oldDataCleanerDateRange) {
        this.oldDataCleanerDateRange = oldDataCleanerDateRange;
    }

    public double getNoiseHealthMultiple() {
        return noiseHealthMultiple;
    }

    public double getNoiseMetricThreshold() {
        return noiseMetricThreshold;
    }

    public double getNoiseAnomalyThreshold() {
        return noiseAnomalyThreshold;
    }

    public int getMaxNumFreq() {
        return maxNumFreq;
    }

    public void setMaxNumFreq(int maxNumFreq) {
        this.maxNumFreq = maxNumFreq;
    }

    /**
     * The 0.50 floor applies only to values that came through loadProperties.
     */
    public double getConstantDataSensitivity() {
        return this.constantDataSensitivity;
    }

    /**
     * Stores the value as given, without the 0.50 floor that loading applies.
     */
    public void setConstantDataSensitivity(double constantDataSensitivity) {
        this.constantDataSensitivity = constantDataSensitivity;
    }

    public double getStepFunctionSensitivity() {
        return this.stepFunctionSensitivity;
    }

    public void setStepFunctionSensitivity(double stepFunctionSensitivity) {
        this.stepFunctionSensitivity = stepFunctionSensitivity;
    }

    public double getDesiredProbability() {
        return this.desiredProbability;
    }

    public void setDesiredProbability(double desiredProbability) {
        this.desiredProbability = desiredProbability;
    }

    /**
     * Has no setter; each load reads it with a literal default of 0.70.
     */
    public double getCorrelationThreshold() {
        return this.correlationThreshold;
    }

    public int getSmoothingWindow() {
        return this.smoothingWindow;
    }

    public void setSmoothingWindow(int smoothingWindow) {
        this.smoothingWindow = smoothingWindow;
    }

    public int getcutoffPercent() {
        return this.cutoffPercent;
    }

    public void setcutoffPercent(int cutoffPercent) {
        this.cutoffPercent = cutoffPercent;
    }

    public int getWindowSizeHours() {
        return this.windowSizeHours;
    }

    public void setWindowSizeHours(int windowSizeHours) {
        this.windowSizeHours = windowSizeHours;
    }

    public int getCapacityCpuHardThreshold() {
        return this.capacityCpuHardThreshold;
    }

    public int getCapacityMemHardThreshold() {
        return this.capacityMemHardThreshold;
    }

    public int getCapacityDiskHardThreshold() {
        return this.capacityDiskHardThreshold;
    }

    public int getCapacityNetHardThreshold() {
        return this.capacityNetHardThreshold;
    }

    public boolean getOldDataCleanerClearFSDB() {
    	return oldDataCleanerClearFSDB;
    }
    
    public int getCapacityMaxDaysToLookAhead() {
        return capacityMaxDaysToLookAhead;
    }
    
    public int getCapacityMinDayCount() {
        return capacityMinDayCount;
    }
    
    public int getCapacityMaxDayCount() {
        return capacityMaxDayCount;
    }
    
    public int getSmoothingFactor() {
        return smoothingFactor;
    }
    
    public double getCapacityWeightFactor() {
        return capacityWeightFactor;
    }
    
    public double getCapacitySensitivity() {
        return capacitySensitivity;
    }

    public void setCapacityWeightFactor(double capacityWeightFactor) {
        this.capacityWeightFactor = capacityWeightFactor;
    }

    public void setCapacitySensitivity(double capacitySensitivity) {
        this.capacitySensitivity = capacitySensitivity;
    }
    
    public int getCapacityCpuProcurementDays() {
        return capacityCpuProcurementDays;
    }
    
    public int getCapacityMemProcurementDays() {
        return capacityMemProcurementDays;
    }
    
    public int getCapacityDiskProcurementDays() {
        return capacityDiskProcurementDays;
    }
    
    public int getCapacityNetProcurementDays() {
        return capacityNetProcurementDays;
    }
    
    public int getCapacityCpuWeight() {
        return capacityCpuWeight;
    }
    
    public int getCapacityMemWeight() {
        return capacityMemWeight;
    }
    
    public int getCapacityDiskWeight() {
        return capacityDiskWeight;
    }
    
    public int getCapacityNetWeight() {
        return capacityNetWeight;
    }

    public int getCapacityMinDaysToCalc() {
        return capacityMinDaysToCalc;
    }

    public int getDecreaseHealthByYellowAlarms() {
        return decreaseHealthByYellowAlarms;
    }
    
    public int getDecreaseHealthByRedAlarms() {
        return decreaseHealthByRedAlarms;
    }
    
    public boolean isOnlyAdministrativeAlertEnabled() {
        return onlyAdministrativeAlertEnabled;
    }
    
    public boolean isNoDataReceivingAlertEnabled() {
        return noDataReceivingAlertEnabled;
    }

    public int getCycledDataPointsDistance() {
        return cycledDataPointsDistance;
    }

    public void setCapacityFreeSizeHardThreshold(int capacityFreeSizeHardThreshold) {
        this.capacityFreeSizeHardThreshold = capacityFreeSizeHardThreshold;
    }

    public int getCapacityFreeSizeHardThreshold() {
    	
    	return capacityFreeSizeHardThreshold;
    }

    /**
     * Returns null on every call; no field backs it.
     */
    public String getFSDBName() {
    	
    	return null;
    }

    /**
     * Delegates to GlobalSettingsHelper on each call and consults neither the ciqEnabled field nor
     * the files.
     */
    public boolean isCiqEnabled() {
        return GlobalSettingsHelper.isCiqEnabled();
    }

    public int getMaxNumberOfForwardData() {
    	
    	return maxNumberOfForwardData;
    }

    public int getRegionPutMaxTries() {
        return regionPutMaxTries;
    }

    public int getRegionPutRetryDelay() {
        return regionPutRetryDelay;
    }


    /**
     * Boxed; 1000 unless analytics.properties sets minNumberOfForwardData.
     */
    public Integer getMinNumberOfForwardData() {
    	
    	return minNumberOfForwardData;
    }

    /**
     * Separate from getMaxNumberOfForwardData after construction; the field comment explains how
     * its default is chosen.
     */
    public Integer getMaxBuffSizeOfForwardData() {
    	
    	return maxBuffSizeOfForwardData;
    }

    public long getDTDisableTime() {
    	
    	return DTDisableTime;
    }

    public boolean useMetricGroupWeightingForHealth() {
        return useMetricGroupWeightingForHealth;
    }

    /**
     * Membership test on the set built from skipHealthRollupRKList; matching uses String equality,
     * so it is case-sensitive, and every kind gives false before loading.
     */
    public boolean shouldSkipHealthRollup(String resourceKind) {
        return skipHealthRollupResourceKinds.contains(resourceKind);
    }

    public long getStatsSamplerInterval() {
        return statsSamplerInterval;
    }

    public int getStatsSamplerSize() {
        return statsSamplerSize;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public boolean isFsdbEnabled() {
        return fsdbEnabled;
    }

    public boolean isShardingManagerSyncEnabled() {
        return shardingManagerSyncEnabled;
    }

    public int getShardingManagerMaxResourceSyncThreads() {
        return shardingManagerMaxResourceSyncThreads;
    }

    public int getShardingManagerSyncShutdownTimeout() {
        return shardingManagerSyncShutdownTimeout;
    }

    public int getMaxFailedSyncResourceAllowed() {
        return maxFailedSyncResourceAllowed;
    }

    public int getMaxPercentFailedSyncResourceAllowed() {
        return maxPercentFailedSyncResourceAllowed;
    }

    public int getRelationshipCacheSyncPeriodSec() {
        return relationshipCacheSyncPeriodSec;
    }

    public void setFsdbEnabled(boolean fsdbEnabled) {
        this.fsdbEnabled = fsdbEnabled;
    }

    public boolean isLoadAttributesLastValuesEnabled() {
        return loadAttributesLastValues;
    }

    public void setLoadAttributesLastValuesEnabled(boolean enabled) {
        this.loadAttributesLastValues = enabled;
    }

    /**
     * Has no setter; changes only when loadPropertyCaches is read from analytics.properties.
     */
    public boolean isLoadPropertyCachesEnabled() {
        return loadPropertyCaches;
    }

    public int getStackTracingFreq() {
        return stackTracingFreq;
    }

    public int getStackTracingAlignMinute() {
        return stackTracingAlignMinute;
    }

    public boolean isStackTracingLightModeEnabled() {
        return stackTracingLightModeEnabled;
    }

    public int getStackTracingTimeInterval() {
        return stackTracingTimeInterval;
    }

    public int getDaysToKeepStackTraces() {
        return daysToKeepStackTraces;
    }

    public boolean isDefaultComplianceScoreEnabled() {
        return defaultComplianceScoreEnabled;
    }

    public long getSystemMetricsRetrieveInterval() {
        return systemMetricsRetrieveInterval;
    }

    public int getOldDefinitionsCleanerStartTime() {
        return oldDefinitionsCleanerStartTime;
    }

    public int getMaxDefinitionsToCleanup() {
        return maxDefinitionsToCleanup;
    }
    
    public int getPlacementTargetHostsLimit() {
    	
        return placementTargetHostsLimit;
    }

    public boolean isEnableFixedPartitioningForCache() {
        return enableFixedPartitioningForCache;
    }

    public void setEnableFixedPartitioningForCache(boolean enableFixedPartitioningForCache) {
        this.enableFixedPartitioningForCache = enableFixedPartitioningForCache;
    }

    public boolean isEnableSocketSharingForCacheLoaders() {
        return enableSocketSharingForCacheLoaders;
    }

    public void setEnableSocketSharingForCacheLoaders(boolean enableSocketSharingForCacheLoaders) {
        this.enableSocketSharingForCacheLoaders = enableSocketSharingForCacheLoaders;
    }

    public long getWorkloadDataStalenessThreshold() {
        return workloadDataStalenessThreshold;
    }

    public long getGcLogTimeToCompressHours() {
        return gcLogTimeToCompressHours;
    }

    public long getGcLogTimeToDeleteDays() {
        return gcLogTimeToDeleteDays;
    }

    public boolean isStatsProviderSchedulerEnabled() {
        return statsProviderSchedulerEnabled;
    }

    public int getStatsProviderSchedulerStartTime() {
        return statsProviderSchedulerStartTime;
    }

    public int getStatsProviderExecutionFrequencyInMinutes() {
        return statsProviderExecutionFrequencyInMinutes;
    }

    public boolean isStatsProviderEnabled() {
        return statsProviderEnabled;
    }

    public int getStatsProviderPredictWindow() {
        return statsProviderPredictWindow;
    }

    public int getStatsProviderIntervalSize() {
        return statsProviderIntervalSize;
    }

    /**
     * Null unless advanced.properties sets statsProviderTransformFilterType.
     */
    public String getStatsProviderTransformFilterType() {
        return statsProviderTransformFilterType;
    }

    public double getStatsProviderPercentThreshold() {
        return statsProviderPercentThreshold;
    }

    public double getStatsProviderStdDevThreshold() {
        return statsProviderStdDevThreshold;
    }

    public int getStatsProviderTaskResultWaitTime() {
        return statsProviderTaskResultWaitTime;
    }

    public boolean isStatsProviderCompressEnabled() {
        return statsProviderCompressEnabled;
    }

    public String getStatsProviderAlternativeMetrics() { return statsProviderAlternativeMetrics; }

    public boolean isStatsProviderForceRegistrationOnConflict() { return statsProviderForceRegistrationOnConflict; }

    public int getActionSchedulerInterval() { return actionSchedulerInterval; }

    public int getActionSchedulerDequeueDelay() { return actionSchedulerDequeueDelay; }

    /**
     * Passes each String-keyed entry to DTProperties.updateProperty in turn; fields held directly
     * by this class are never changed here. Each failure becomes a localized error on the returned
     * PlatformResult, and an exception from one entry is caught so later entries still run.
     * Entries with non-String keys are only logged and add no error, and an empty Properties
     * returns the new result with nothing added.
     */
    public PlatformResult updateProperties(Properties properties) {

        PlatformResult result = new PlatformResult();
        logger.info("Update of analytics properties started...");
        for(Map.Entry<Object, Object> property : properties.entrySet()) {

            // A Properties object can hold non-String keys put through the Hashtable API; such
            // entries are skipped.
            if(property.getKey() instanceof String) {

                String key = (String) property.getKey();
                try {

                    PlatformResult dtResult = dtProperties.updateProperty(property);
                    // Any failure that DTProperties reports is turned into the unknown-name
                    // message, with the key as the %1 argument.
                    if(dtResult.anyFailure()) {

                        LocalizedMsg lmsg = LocalizedMsg._tr("Unknown property name: %1", new Object[]{key});
                        result.addErrorMessage(lmsg);
                        logger.error(lmsg);
                    }
                } catch(Exception e) {

                    // Uses the exception message as the %1 argument and logs the stack trace; the
                    // loop then moves on to the next entry.
                    LocalizedMsg lmsg = LocalizedMsg._tr("Error during analytics properties update: %1", new Object[]{e.getMessage()});
                    result.addErrorMessage(lmsg);
                    logger.error(lmsg, e);
                }
            } else {

                logger.error("Property key is not of type string");
            }
        }
        return result;
    }

    /**
     * Starts from toMap and then adds the DTProperties entries, so on a duplicate key the
     * DTProperties value wins; like toMap, it needs both wrappers to be non-null.
     */
    public Properties getAllProperties() {

        Properties properties = new Properties();
		Map<String, String> propertiesMap = toMap();
		properties.putAll(propertiesMap);
        Properties allDtProperties = dtProperties.getAllProperties(); 
        properties.putAll(allDtProperties);
        return properties;
    }

    /**
     * The int field widens to long on return.
     */
    public long getAlertProcessingThreadInterval() {

        return alertProcessingThreadInterval;
    }

    public long getAlertSymptomAsgnCacheChangeProcessorThreadInterval() {

        return alertSymptomAsgnCacheChangeProcessorThreadInterval;
    }

	/**
	 * Copies the analytics file entries, then the advanced ones, then ciqEnabled, so later sources
	 * win on key clashes: a key in both files gets the advanced value, and a file key named
	 * ciqEnabled is replaced by the field's text, true. Throws NullPointerException if either
	 * wrapper is still null, and capacity settings are not included.
	 */
	public Map<String, String> toMap() {
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(propsAnalytics.toMap());
		result.putAll(advancedPropsAnalytics.toMap());
		result.put("ciqEnabled", String.valueOf(ciqEnabled));
		return result;
	}

	/**
	 * Computed in loadProperties from capacityPrecomputationPeriod: 30 before any load, and 21
	 * with the default 60-minute period.
	 */
	public int getDataPointsToCachePerMetric() {
	    return datapointsToCachePerMetric;
    }

}
