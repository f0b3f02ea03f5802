/*
 * Collects the fixed names and numbers shared across the analytics code: file and folder names,
 * text keys for settings, metric names, and a few numeric values such as time spans, ratios and
 * thread counts. Nothing here has behaviour or mutable state; every member is a public static
 * final field whose value is set once, when the class is initialized. The String, int, long and
 * double fields with literal initializers are compile-time constants, so each class that uses them
 * keeps its own copy of the value and sees a changed value only after it is rebuilt. The two Long
 * fields are boxed objects created during class initialization instead, and the second is derived
 * from the first.
 */
package com.galvarex.analytics;

/**
 * Only static fields are declared, so the implicit public no-argument constructor yields instances
 * with no state, and every field is reachable through the class name without an instance.
 */
public class AnalyticsConstants {

	/**
	 * Holds only the exact, case-sensitive name text; this class reads no environment variable,
	 * file or folder itself.
	 */
	public final static String ANALYTICS_HOME_ENV = "ANALYTICS_HOME";
	/**
	 * A single name with no path separator, so it stands for one path element, not a full path;
	 * the same holds for the plugin folder names further down.
	 */
	public final static String ANALYTICS_CONFIGFOLDER = "config";
	/**
	 * The six names from here through the log4j entry end in .properties, the extension of the
	 * Java properties file format, and carry no directory part.
	 */
	public final static String ANALYTICS_PROPFILENAME = "analytics.properties";
	public final static String ANALYTICS_ADVANCED_PROPFILENAME = "advanced.properties";
	public final static String ANALYTICS_CAPACITY_PROPFILENAME = "capacity.properties";
	public final static String HISTORICMODE_PROPFILENAME = "historicmode.properties";
	public final static String ANALYTICS_MQ_PROPFILENAME = "mq.properties";
	public final static String ANALYTICS_LOG4JPROPFILENAME = "log4j.properties";
	public final static String ANALYTICS_PLUGINS_FOLDER = "plugins";

	/**
	 * Most String fields from here on hold names in camel case rather than setting values, and the
	 * value, not the Java field name, is the text that gets matched: editing a value changes which
	 * key is looked for, while renaming a field only changes Java references.
	 */
	public static final String ANALYTICS_THRESHOLD_THREADS = "ThresholdProcessingThreads";
	public static final String ANALYTICS_THRESHOLD__MIN_WORKITEMS = "minThresholdWorkItemsCount";
	public static final String ANALYTICS_THRESHOLD__MAX_WORKITEMS = "maxThresholdWorkItemsCount";

	public static final String ANALYTICS_ALIVE_EXT_HOST = "AliveServerExternalHost";
	public static final String ANALYTICS_ALIVE_EXT_PORT = "AliveServerExternalPort";
	public static final String ANALYTICS_ALIVE_EXT_PROTOCOL = "AliveServerExternalProtocol";
	/**
	 * Field names and values do not always line up, as here where the field says MODE_HISTORIC and
	 * the value says HistoricModeEnable, so trace a key's use by searching for its value as well
	 * as its field.
	 */
	public static final String ANALYTICS_MODE_HISTORIC = "HistoricModeEnable";
	public static final String ANALYTICS_STORE_DATA_ONLY = "StoreDataOnly";
	public static final String ANALYTICS_HISTORIC_CLEANUP_DB = "HistoricCleanupDatabase";
	/**
	 * The unit, minutes, is written only in the key text; this class holds no default value for
	 * the setting.
	 */
	public static final String ANALYTICS_HISTORIC_CHUNKSIZE = "HistoricFSDBReadSizeInMinutes";
	public static final String ANALYTICS_HISTORIC_RUN_DT_FIRST = "HistoricRunDTFirst";
	public static final String ANALYTICS_HISTORIC_STARTTIME = "HistoricProcessingStart";
	public static final String ANALYTICS_HISTORIC_ENDTIME = "HistoricProcessingEnd";
	public static final String ROLLUP_ENABLED = "rollupEnabled";
	public static final String ANALYTICS_ENABLED = "analyticsEnabled";

	public static final String ANALYTICS_EMBEDDED_FSDB_ENABLED = "fsdbEnabled";
	public static final String ANALYTICS_SHARDING_MANAGER_SYNC_ENABLED = "shardingManagerSyncEnabled";
	public static final String ANALYTICS_SHARDING_MAX_RESOURCE_SYNC_THREADS = "shardingManagerMaxResourceSyncThreads";
	public static final String ANALYTICS_SHARDING_SYNC_SHUTDOWN_TIMEOUT = "shardingManagerSyncShutdownTimeout";
	public static final String ANALYTICS_SHARDING_MAX_FAILED_SYNC_RESOURCE_ALLOWED = "maxFailedSyncResourceAllowed";
	public static final String ANALYTICS_SHARDING_MAX_PERCENT_FAILED_SYNC_RESOURCE_ALLOWED = "maxPercentFailedSyncResourceAllowed";
	public static final String RELATIONSHIP_CACHE_SYNC_PERIOD_SEC = "relationshipCacheSyncPeriodSec";
	public static final String ANALYTICS_LOAD_ATTRIBUTES_LAST_VALUES = "loadAttributesLastValues";
	public static final String ANALYTICS_LOAD_PROPERTY_CACHES = "loadPropertyCaches";

	public static final String CIQ_ENABLED = "ciqEnabled";
	public static final String ANALYTICS_USE_METRIC_GROUP_WEIGHTING = "useMetricGroupWeightingForHealth";

	public static final String NOISE_METRIC_THRESHOLD = "noiseMetricThreshold";
	public static final String NOISE_ANOMALY_THRESHOLD = "noiseAnomalyThreshold";

	public static final String DT_DISABLE_TIME = "DTDisableTime";

	public static final String ENABLE_FIXED_PARTITIONING = "enableFixedPartitioningForCache";
	public static final String ENABLE_SOCKET_SHARING_FOR_CACHE_LOADERS = "enableSocketSharingForCacheLoaders";

	public static final String ANALYTICS_ALARMS_CANCELATION_TIME = "alarmsCancelationTime";
	public static final String ALARM_TIMOUT_FACTOR = "alarmTimeoutFactor";
	/**
	 * Written as public final static rather than public static final; modifier order makes no
	 * difference in Java, so these fields behave exactly like the others.
	 */
	public final static String CLEAR_ALARMS_ON_POWER_OFF_ENABLED= "clearAlarmsOnPowerOffEnabled";
	public final static String MAX_ATTRIBUTE_INTERVAL_FOR_POWERED_OFF_RESOURCES= "maxAttributeIntervalForPoweredOffResources";

	public static final String ANALYTICS_MAX_NUMBER_OF_RESOURCES = "maxNumberOfResources";
	public static final String ANALYTICS_MAX_NUMBER_OF_ATTRIBUTES = "maxNumberOfAttributes";

	public static final String ANALYTICS_NO_DATA_RECEIVING_ALERT_ENABLED = "noDataReceivingAlertEnabled";

	public static final String LOCAL_RESOURCE_CACHE_REGION_SIZE_MB = "localResourceCacheRegionSizeMb";

	public static final String PLACEMENT_TARGET_HOSTS_LIMIT = "placementTargetHostsLimit";

	public static final String ANALYTICS_SERVICE_SHUTDOWN_TIMEOUT = "analyticsServiceShutdownTimeout";

	public static final String ANALYTICS_MAX_NUMBER_OF_RESOURCES_SUPPORTED = "maxNumberOfResourcesSupported";

	/**
	 * A boxed Long rather than a primitive long, so it is not a compile-time constant: it is
	 * created when this class initializes, and users read it from here at run time. The value is
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, and the lowercase l suffix makes the literal
	 * a long. Comparing two Long objects with == compares identity, so equals or unboxing is
	 * needed for a value comparison.
	 */
	public static final Long ONE_DAY_BY_MILLISECOND = 86400000l;
	/**
	 * 365*5 is computed first in int as 1825; multiplying by the Long unboxes it and widens 1825
	 * to long, so 1825 × 86,400,000 = 157,680,000,000 ms is formed in long arithmetic without
	 * overflow and then boxed again. That is five 365-day years, with no leap days counted. It
	 * must stay below ONE_DAY_BY_MILLISECOND, since Java rejects a simple-name forward reference
	 * to a static field in an initializer.
	 */
	public static final Long FSDB_DATA_ACTIVE_TIME = 365*5 * ONE_DAY_BY_MILLISECOND;

	public final static String ANALYTICS_DATA2DATA_DATA_LENGHT = "dataToDataDataLenght";
	public final static String ANALYTICS_DATA2DATA_RELAXATION_TIME = "dataToDataRelaxationTime";
	public final static String ANALYTICS_DATA2DATA_SLICE_NUMBER = "dataToDataSliceCount";
	public final static String ANALYTICS_DATA2DATA_RECALCULATION_TIME = "dataToDataRecalculationTime";
	public final static String ANALYTICS_DATA2DATA_STANDARD_DEVIATIONS_TO_KEEP = "dataToDataStandardDeviationsToKeep";
	public final static String ANALYTICS_DATA2DATA_NON_RANK_CORRELATION_COMPUTATION = "dataToDataNonRankCorrelationComputation";

	public final static String ANALYTICS_ALARM2ALARM_DATA_LENGHT = "alarmToAlarmDataLenght";
	public final static String ANALYTICS_ALARM2ALARM_RECALCULATION_TIME = "alarmToAlarmRecalculationTime";
	public final static String ANALYTICS_ALARM2ALARM_MIN_EVENTS_NUMBER = "alarmToAlarmMinNumberOfEvents";
	public final static String ANALYTICS_ALARM2ALARM_PROBABILITY_OF_TIME_REDUCTION = "alarmToAlarmProbabilityOfTimeReduction";
	public final static String ANALYTICS_ALARM2ALARM_ENABLED = "alarmToAlarmEnabled";
	public final static String ANALYTICS_MIN_ALARMS_COUNT_TO_PROCESS = "alarmToAlarmMinAlarmsCountToProcess";

	public final static String ANALYTICS_MIN_METRIC_COUNT_FOR_SMART_ALERT = "minMetricsCountForSmartAlert";

	public final static String ANALYTICS_RESOURCE_ALERT_DISABLED = "abnormalityAlertsDisabled";
	public final static String ANALYTICS_FPGEN_ALERT_DISABLED = "fingerpringGenerationAlertsDisabled";

	public final static String ANALYTICS_HEALTH_METRIC_DT_EVAL_DISABLED = "healthMetricsDTEvalDisabled";
	public final static String ANALYTICS_HEALTH_METRIC_SYMPTOM_EVAL_DISABLED = "healthMetricsSymptomEvalDisabled";

	public final static String ANALYTICS_NOTIFICATION_ALERT_DISABLED = "notificationAlertsDisabled";

	public final static String ANALYTICS_POPULATION_CACHE_REFRESH_INTERVAL= "populationCacheRefreshInterval";
	public final static String ALERT_QUEUE_SIZE = "alertQueueSize";
	public final static String ALERT_NOTIFICATION_THREADS = "alertNotificationThreads";

	/**
	 * These two values are capitalized, dotted names unlike the camel-case keys around them; the
	 * dot is part of the text that is compared.
	 */
	public final static String ANALYTICS_ADMINISTRATIVE_SYSTEM_ALERT_CRITICALITY = "Administrative.System";
	public final static String ANALYTICS_ADMINISTRATIVE_ENVIRONMENT_ALERT_CRITICALITY = "Administrative.Environment";

	/**
	 * 60 * 1000 is evaluated in int to 60,000 and then widened to long; these operands are far
	 * from the int limit, but a larger product written the same way would need a long operand to
	 * avoid wrapping.
	 */
	public final static long ANALYTICS_SUSPENDED_ALERT_RECOVERY_SLEEP_TIME = 60 * 1000;

	/**
	 * The numeric fields in this stretch are values used directly, not keys to look up, so
	 * changing one alters every rebuilt user at once with no setting to override it.
	 */
	public final static double ANALYTICS_PREDICTION_MIN_PROBABILITY = 0.7;
	public final static int ANALYTICS_PREDICTION_MAX_COUNT = 5;
	/**
	 * 2 * 60 * 1000 = 120,000, again computed in int before being widened to long.
	 */
	public final static long ANALYTICS_PREDICTION_CLEANER_SLEEP_TIME = 2 * 60 * 1000;

	/**
	 * 1.999 cannot be held exactly in binary floating point, so code comparing against this double
	 * should not rely on exact equality with a computed result.
	 */
	public final static double WATCH_CANCELATION_RATIO = 1.999;

	public final static int CANCELED_EVENT_CLEANING_RATIO = 9;

	public final static String ANALYTICS_ALERTPLUGINSLIBFOLDER = "alertPlugins";
	public final static String ANALYTICS_NOISE_PLUGIN_KEY = "noise";

	public final static String HISTORIC_VIEW_MODE_GO_BACK_TIME = "historicalViewGoBackTime";
	public final static String HISTORIC_VIEW_MODE_TIME = "historicalViewTime";
	public final static String HISTORIC_VIEW_MODE_ENABLED = "historicalViewModeEnabled";
	/**
	 * A pattern in the letter syntax used by java.text.SimpleDateFormat and
	 * java.time.format.DateTimeFormatter: MM is the month, dd the day, yyyy the year, HH the hour
	 * of a 24-hour day and mm the minute. Swapping MM and mm swaps month and minute, and the
	 * pattern holds no seconds or time zone, so text parsed with it carries minute precision and
	 * takes its zone from the formatter.
	 */
	public final static String HISTORIC_VIEW_MODE_TIME_FORMAT = "MM/dd/yyyy HH:mm";
	public final static String HISTORIC_LOAD_ALL_RESOURCES = "historicalLoadAllResources";

	public final static String OLD_DATA_CLEANER_EXECUTION_FREQUENCY = "oldDataCleanerExecutionFrequency";
	public final static String OLD_DATA_CLEANER_DATE_RANGE = "oldDataCleanerDateRange";
	public final static String OLD_DATA_CLEANING_CLEARS_FSDB = "oldDataCleanerClearFSDB";

	public final static String OLD_ALERTS_CLEANER_DATE_RANGE = "oldAlertCleanerDateRange";

	public final static String NOISE_HEALTH_SCALE = "noiseHealthScale";
	public final static String MAX_NUM_FREQ = "maxNumFreq";

	public final static String CONSTANT_DATA_SENSITIVITY = "constantDataSensitivity";
	public final static String STEP_FUNCTION_SENSITIVITY = "stepFunctionSensitivity";
	public final static String DESIRED_PROBABILITY = "desiredProbability";
	public final static String CORRELATION_THRESHOLD = "correlationThreshold";
	public final static String SMOOTHING_WINDOW = "smoothingWindow";
	public final static String CUTOFF_PERCENT = "cutoffPercent";
	public final static String WINDOW_SIZE_HOURS = "windowSizeHours";
	public final static String CYCLED_DATA_POINTS_DISTANCE = "cycledDataPointsDistance";

	public final static String CAPACITY_CALCULATION_TIMEOUT = "capacityCalculationTimeout";
	public final static String CAPACITY_CPU_HARD_THRESHOLD = "capacityCpuHardThreshold";
	public final static String CAPACITY_MEM_HARD_THRESHOLD = "capacityMemHardThreshold";
	public final static String CAPACITY_DISK_HARD_THRESHOLD = "capacityDiskHardThreshold";
	public final static String CAPACITY_NET_HARD_THRESHOLD = "capacityNetHardThreshold";
	public final static String CAPACITY_FREESIZE_HARD_THRESHOLD = "capacityFreeSizeHardThreshold";

	public final static String CAPACITY_CPU_PROCUREMENT_DAYS = "capacityCpuProcurementDays";
	public final static String CAPACITY_MEM_PROCUREMENT_DAYS = "capacityMemProcurementDays";
	public final static String CAPACITY_DISK_PROCUREMENT_DAYS = "capacityDiskProcurementDays";
	public final static String CAPACITY_NET_PROCUREMENT_DAYS = "capacityNetProcurementDays";

	public final static String CAPACITY_CPU_WEIGHT = "capacityCpuWeight";
	public final static String CAPACITY_MEM_WEIGHT = "capacityMemWeight";
	public final static String CAPACITY_DISK_WEIGHT = "capacityDiskWeight";
	public final static String CAPACITY_NET_WEIGHT = "capacityNetWeight";

	public final static String CAPACITY_MIN_DAYS_TO_CALC = "capacityMinDaysToCalc";
	public final static String CAPACITY_MAX_DAYS_TO_LOOK_AHEAD = "capacityMaxDaysToLookAhead";
	public final static String CAPACITY_MIN_DAY_COUNT = "capacityMinDayCount";
	public final static String CAPACITY_MAX_DAY_COUNT = "capacityMaxDayCount";
	public final static String CAPACITY_SMOOTHING_FACTOR = "smoothingFactor";
	public final static String CAPACITY_WEIGHT_FACTOR = "capacityWeightFactor";
	public final static String CAPACITY_SENSITIVITY = "capacitySensitivity";

	public final static String DECREASE_HEALTH_BY_YELLOW_ALARMS = "decreaseHealthByYellowAlarms";
	public final static String DECREASE_HEALTH_BY_RED_ALARMS = "decreaseHealthByRedAlarms";

	public final static String ONLY_ADMINISTRATIVE_ALERT = "onlyAdministrativeAlertEnabled";

	public final static String MAX_NUMBER_OF_FORWARD_DATA = "maxNumberOfForwardData";
	public final static String MIN_NUMBER_OF_FORWARD_DATA = "minNumberOfForwardData";
	public final static String MAX_BUFFER_SIZE_OF_FORWARD_DATA = "maxBuffSizeOfForwardData";

	public final static String ANALYTICS_SKIP_HEALTH_ROLLUP_RK_LIST = "skipHealthRollupRKList";
	
	public final static String REGION_PUT_MAX_TRIES = "regionPutMaxTries";
	public final static String REGION_PUT_RETRY_DELAY = "regionPutRetryDelay";

	public static final String STATS_SAMPLER_INTERVAL ="statsSamplerInterval";
	public static final String STATS_SAMPLER_SIZE ="statsSamplerSize";

	/**
	 * The values from here through EFFECTIVE_DEMAND are named as metrics rather than setting keys,
	 * and their dots and the '|' in the summary names are literal characters of each name.
	 */
	public final static String SIZE_RECOMMENDATION_LEAF_METRIC_NAME = "size.recommendation";
	public final static String WASTE_PERCENT_LEAF_METRIC_NAME = "wastePercent";
	public final static String WASTE_LEAF_RAW_UNITS_METRIC_NAME = "wasteValue";
	public final static String CAPACITY_REMAINING_LEAF_RAW_UNITS_METRIC_NAME = "capacityRemainingValue";
	public final static String LATEST_DENSITY_RATIO_LEAF_METRIC_NAME = "vConsumption.per.pConsumption";
	public final static String OPTIMAL_DENSITY_RATIO_LEAF_METRIC_NAME = "optimal.vConsumption.per.pConsumption";
	public final static String LATEST_DENSITY_RATIO_SUMMARY_METRIC_NAME = "summary|consumer.count.per.provider.count";
	public final static String OPTIMAL_DENSITY_RATIO_SUMMARY_METRIC_NAME = "summary|optimal.consumer.per.provider";
	public final static String CONSUMER_PROFILE_METRIC_NAME = "summary|capacityRemainingUsingConsumers";
	/**
	 * The trailing underscore is part of the value, so this string is not a complete name by
	 * itself like its neighbours.
	 */
	public final static String CONSUMER_PROFILE_PER_CONTAINER_LEAF_METRIC_NAME = "consumer.demand_";
	public final static String HA_CAPACITY = "ha.capacity";
	public final static String EFFECTIVE_DEMAND = "effective.demand";

	/**
	 * Here the value repeats the field name exactly in upper case, and the computed demand value
	 * below uses lower case with an underscore, unlike the camel-case keys elsewhere.
	 */
	public final static String CAPACITY_WORK_ITEMS_KEY = "CAPACITY_WORK_ITEMS_KEY";
	public final static String CAPACITY_COMPUTATION_SELF_MONITORING_KEY = "CAPACITY_COMPUTATION_SELF_MONITORING_KEY";
	public final static String COMPUTED_DEMAND_KEY = "computed_demand";

	public final static String ANALYTICS_LRU_PROPERTY_CACHE_SIZE = "lruPropertyCacheSize";
	public final static String ALERT_PROCESSING_THREAD_INTERVAL = "alertProcessingThreadInterval";
	public final static String ALERT_SYMPTOM_ASGN_CACHE_CHANGE_PROCESSOR_THREAD_INTERVAL = "alertSymptomAsgnCacheChangeProcessorThreadInterval";
	public final static String RESOURCE_VIOLATION_INFO_EXPIRATION = "resourceViolationInfoExpiration";
	public final static String NUMBER_OF_CACHE_LOADER_THREADS = "numberOfCacheLoaderThreads";
	public final static String DEFAULT_COMPLIANCE_SCORE_ENABLED = "defaultComplianceScoreEnabled";

	public final static String SYSTEM_METRICS_RETRIEVE_INTERVAL = "systemMetricsRetrieveInterval";
	public final static String OLD_DEFINITIONS_CLEANER_START_TIME = "oldDefinitionsCleanerStartTime";
	public final static String MAX_DEFINITIONS_TO_CLEANUP = "maxDefinitionsToCleanup";
	public final static String CAPACITY_PRE_COMPUTATION_PERIOD = "capacityPrecomputationPeriod";

	/**
	 * Declared double but written as the int literal 5, which Java widens to 5.0; no unit is given
	 * here.
	 */
	public final static double DEFAULT_COLLECTION_CYCLE = 5;
	public final static String WORKLOAD_DATA_STALENESS_THRESHOLD = "workloadDataStalenessThreshold";
	public final static String GC_LOG_TIME_COMPRESS_HOURS = "gcLogTimeToCompressHours";
	public final static String GC_LOG_TIME_DELETE_DAYS = "gcLogTimeToDeleteHours";

	/**
	 * The values in this group all begin with statsProvider, so a prefix search on the value text
	 * finds every key of the group.
	 */
	public final static String STATS_PROVIDER_SCHEDULER_ENABLED = "statsProviderSchedulerEnabled";
	public final static String STATS_PROVIDER_SCHEDULER_START_TIME = "statsProviderSchedulerStartTime";
	public final static String STATS_PROVIDER_EXECUTION_FREQUENCY_IN_MINUTES = "statsProviderExecutionFrequencyInMinutes";
	public final static String STATS_PROVIDER_ENABLED = "statsProviderEnabled";
	public final static String STATS_PROVIDER_PREDICT_WINDOW = "statsProviderPredictWindow";
	public final static String STATS_PROVIDER_INTERVAL_SIZE = "statsProviderIntervalSize";
	public final static String STATS_PROVIDER_TRANSFORM_FILTER_TYPE = "statsProviderTransformFilterType";
	public final static String STATS_PROVIDER_PERCENT_THRESHOLD = "statsProviderPercentThreshold";
	public final static String STATS_PROVIDER_STD_DEV_THRESHOLD = "statsProviderStdDevThreshold";
	public final static String STATS_PROVIDER_TASK_RESULT_WAIT_TIME = "statsProviderTaskResultWaitTime";
	public final static String STATS_PROVIDER_COMPRESS_ENABLED = "statsProviderCompressEnabled";
	public final static String STATS_PROVIDER_ALTERNATIVE_METRICS = "statsProviderAlternativeMetrics";
	public final static String STATS_PROVIDER_FORCE_REGISTRATION_ON_CONFLICT = "statsProviderForceRegistrationOnConflict";

	public final static String ACTION_SCHEDULER_INTERVAL = "actionSchedulerInterval";
	public final static String ACTION_SCHEDULER_DEQUEUE_DELAY = "actionSchedulerDequeueDelay";
	/**
	 * An int value rather than a key, so this field itself is fixed at 5 and only changes by
	 * editing it and rebuilding its users.
	 */
	public final static int ACTION_SCHEDULE_EXECUTOR_THREAD_SIZE = 5;
}
