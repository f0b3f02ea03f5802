/*
 * Starts, runs and shuts down one analytics node under a service wrapper. main fills JVM system
 * properties, builds the single instance kept in the static analytics field and hands it to
 * WrapperManager, whose start callback launches this thread; run calls doRun, which loads
 * configuration, creates the Geode cache with retries and builds one InitParam that the
 * controller, DT wrapper, sharding manager and many registered function handlers share. doRun then
 * fills caches, loads plugins, submits distributed tasks and starts worker threads in a fixed
 * order that depends on whether historic view mode, historic mode or neither is configured. Fields
 * keep each started component so that stop and takeOffline can tear them down on a separate thread
 * bounded by a configured timeout. The public getters expose these components through the static
 * instance, and most return null until doRun reaches the step that assigns them.
 */
package com.galvarex.analytics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.galvarex.alive.alertplugins.util.NotificationRulesEngine;
import com.galvarex.alive.availability.AvailabilityCheckerThread;
import com.galvarex.alive.availability.NotLoadedResourceCheckerThread;
import com.galvarex.alive.common.NullEnvironmentVariableException;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.email.EmailProperties;
import com.galvarex.alive.common.plugins.generic.GenericPluginLoader;
import com.galvarex.alive.common.security.CaSACertificateStoreConfig;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.OldGcLogCleaner;
import com.galvarex.alive.common.util.OldGemfireLogCleanerThread;
import com.galvarex.alive.common.util.PluginLoader;
import com.galvarex.alive.common.util.StackTracer;
import com.galvarex.alive.controller.Controller;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.dbaccess.CancelAlarmExecutor;
import com.galvarex.alive.rmi.AnalyticsControlServer;
import com.galvarex.alive.util.OldDataCleanerThread;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourcePowerState;
import com.galvarex.analytics.datareceiver.AlternativeMetricDataReceiver;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.galvarex.analytics.genericcontainer.DescribeCompletionProcessor;
import com.galvarex.analytics.genericcontainer.DescribeEventHandler;
import com.galvarex.analytics.plugins.alertplugins.AlertPluginBase;
import com.galvarex.analytics.plugins.alertplugins.AlertPluginConfigListener;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.galvarex.analytics.plugins.alertplugins.NotificationRuleConfigListener;
import com.galvarex.analytics.plugins.uploadplugins.FileTransmissionWrapper;
import com.galvarex.analytics.plugins.uploadplugins.UploadPluginBase;
import com.galvarex.analytics.statistics.StatisticsServiceImpl;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.galvarex.analytics.vm.CapacityDefinitionData;
import com.galvarex.analytics.vm.VMResourceCache;
import com.galvarex.analytics.vm.WeatherMapCache;
import com.galvarex.analytics.vm.WorkloadPolicyChangeListener;
import com.vmware.statsplatform.activity.impl.v2.ActivityServiceImpl;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmShardingClient;
import com.vmware.statsplatform.persistence.sharding.AlertNoteShardingClient;
import com.vmware.statsplatform.persistence.sharding.AlertShardingClient;
import com.vmware.statsplatform.persistence.sharding.MetricViolationShardingClient;
import com.vmware.statsplatform.persistence.sharding.ResourceHealthShardingClient;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardingClient;
import com.vmware.vcops.analytics.AnalyticsDataForwarder;
import com.vmware.vcops.analytics.AnalyticsManagementServer;
import com.vmware.vcops.analytics.AnalyticsServer;
import com.vmware.vcops.analytics.AnalyticsTestServer;
import com.vmware.vcops.analytics.GenericContainerAPIServer;
import com.vmware.vcops.analytics.action.schedule.ActionScheduler;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentActivities;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.DeletedSymptomAlertDefinitionsCleaner;
import com.vmware.vcops.analytics.alertdef.PopulationSymptomTSICache;
import com.vmware.vcops.analytics.alertdef.ProblemEvaluatorInternalImpl;
import com.vmware.vcops.analytics.alertdef.SymptomAssignmentUpdateInternalImpl;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.analytics.api.AnalyticsInternalServer;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskCleanupMetricKeys;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskLoadAnalyticsCache;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskRebalanceResourceCache;
import com.vmware.vcops.analytics.distributedtask.ProcessParentResourcesTimer;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.analytics.licensing.LicensingDistributedScheduler;
import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateListener;
import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateNotifier;
import com.vmware.vcops.analytics.policy.IPolicyService;
import com.vmware.vcops.analytics.policy.PolicyCacheUpdateNotifier;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.statsprovider.StatsProviderScheduler;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingCache;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.utils.AnalyticsGcLogReader;
import com.vmware.vcops.analytics.utils.SpringApplicationContextHolder;
import com.vmware.vcops.auth.server.AuthorizationCheckerImpl;
import com.vmware.vcops.auth.sso.SsoObjectFactory;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.controller.SettingsModifierImpl;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.his.ChangeStreamProcessor;
import com.vmware.vcops.controller.his.HisRelationshipSyncer;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.fsdb.Fsdb;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.licensing.LicensingAnalyticsService;
import com.vmware.vcops.licensing.helper.LicensingConfig;
import com.vmware.vcops.licensing.impl.LicensingAnalyticsServiceImpl;
import com.vmware.vcops.metrics.ComponentMetrics;
import com.vmware.vcops.metrics.JmxResource;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.IDerivedAttributeService;
import com.vmware.vcops.platform.api.IResourceMetricKeyDataServer;
import com.vmware.vcops.platform.api.PlacementService;
import com.vmware.vcops.platform.api.PlatformInterface;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.model.common.info.StartupState;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.statistics.StatisticsService;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.AnalyticsTestClient;
import com.vmware.vcops.platform.common.cis.DefaultLDUServiceProvider;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.common.controller.ControllerPlugin;
import com.vmware.vcops.platform.common.controller.FileUploaderInterface;
import com.vmware.vcops.platform.common.controller.SettingsModifier;
import com.vmware.vcops.platform.common.dt.DTClient;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.FsdbServerClient;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.sharding.DistributedTaskRebalanceShards;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.DistributedCyclicBarrier;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.SecureCacheFactory;
import com.vmware.vcops.platform.gemfire.StartupBarrier;
import com.vmware.vcops.platform.metric.capacity.CapacityManager;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import com.vmware.vcops.platform.utils.GcLogReaderGroup;
import com.vmware.vcops.sharding.AlarmShardingModule;
import com.vmware.vcops.sharding.AlertNoteShardingModule;
import com.vmware.vcops.sharding.AlertShardingModule;
import com.vmware.vcops.sharding.HisShardingModule;
import com.vmware.vcops.sharding.MetricViolationShardingModule;
import com.vmware.vcops.sharding.QueryShardingModule;
import com.vmware.vcops.sharding.ResourceHealthShardingModule;
import com.vmware.vcops.sharding.ResourceMetricKeyDataShardingModule;
import com.vmware.vcops.sharding.RootCauseShardingModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.geode.IncompatibleSystemException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.internal.ClassPathLoader;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.beans.BeansException;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class AnalyticsMain extends Thread implements WrapperListener {
	private static final Logger logger = Logger.getLogger(AnalyticsMain.class.getName());

	/**
	 * Set by main before WrapperManager.start; doRun, createGemfireCache, initAlarmAlertCaches,
	 * initializeLicensing and loadStatsProviderModule read configuration and services through this
	 * static reference rather than through this, so they rely on main having assigned it to the
	 * running instance.
	 */
	public static AnalyticsMain analytics = null;
	/**
	 * Filled by loadProperties at the start of doRun; if that load reports failure, doRun exits
	 * the process before any other component is created.
	 */
	private final AnalyticsConfiguration analyticsConfiguration;
	/**
	 * Created and connected in doRun after the sharding manager starts; stop closes it in a
	 * finally block, so it is closed even when takeOffline throws.
	 */
	private GemfireCommunicator gemfireCommunicator;
	/**
	 * Only created in normal mode, when neither historic view mode nor historic mode is set;
	 * isDtDisabled answers false while it is null, and takeOffline resets it to null.
	 */
	private MetricDataReceiver metricDataReceiver = null;
	private AlternativeMetricDataReceiver altMetricDataReceiver = null;
	private ComputedAndSystemMetricsRetrieverThread computedMetricsRetriever = null;
	private SuspendedAlertRecoveryThread suspendedAlertRecoveryThread = null;
	private OldDataCleanerThread oldDataCleanerThread = null;
	private AttributeCacheCleanerThread attrCacheCleanerThread = null;
	private AlertProcessingThread alertProcessingThread = null;
	/**
	 * Only created in historic mode, after the distributed tasks have finished loading the
	 * analytics cache.
	 */
	private HistoricRunner historicRunner = null;
	/**
	 * The System.currentTimeMillis time stamp registered as the analytic's server start-time
	 */
	private final long analyticsStartTime;
	private AnalyticsControlServer analyticsControlServer = null;
	private AnalyticsDataForwarder dataForwarder;
	/**
	 * Stays null when the configured sampler interval is zero, so getStatsSampler can return null
	 * even after startup.
	 */
	private StatsSamplerThread statsSampler;

	private GcLogReaderGroup gcLogReader;

	/**
	 * Created in doRun before any distributed task is submitted; every load and launch method
	 * submits to it, and its start call is the last step of launchDistributedTasks. takeOffline
	 * resets it to null.
	 */
	private DistributedTaskExecutor taskExecutor;

	private AvailabilityCheckerThread availabilityCheckerThread = null;

	private AnalyticsInternalServer analyticsInternalServer = null;

	private NotLoadedResourceCheckerThread notLoadedResourceCheckerThread;

	/**
	 * Built once in doRun from the cache and the platform clients; getters such as getFsdbClient,
	 * getAnalyticsClient and getRedundancyZone dereference it and throw NullPointerException
	 * before that.
	 */
	private InitParam initParam;

	private AnalyticsInternalClient analyticsInternalClient = null;

	private AnalyticsTestClient analyticsTestClient;

	private AlarmShardingClient alarmShardingClient = null;
	private AlertShardingClient alertShardingClient = null;
	private AlertNoteShardingClient alertNoteShardingClient = null;
	private RootCauseShardingClient rootCauseShardingClient = null;
	private MetricViolationShardingClient metricViolationShardingClient = null;
	private ResourceHealthShardingClient resourceHealthShardingClient = null;
	/**
	 * Taken from CapacityDefinitionData.getInstance during doRun and only handed out through
	 * getCapacityDefinitionData.
	 */
	private CapacityDefinitionData capacityDefinitionData;
	private StatisticsService statisticsService;
	private ShardingManager shardingManager = null;

	private DTWrapper dtWrapper;

	private MetricDataRetriever metricDataRetriever;

	/**
	 * Public startup timing record; each duration field is a difference of two
	 * System.currentTimeMillis readings taken around one startup step, while sliceReadyTime holds
	 * an absolute time.
	 */
	public final LDUPlatformStartupInfo.AnalyticsStartupInfo startupInfo;

	private CapacityManager capacityManager = null;

	private LicensingAnalyticsService licensingService = null;

	private DynamicPropertiesUpdaterThread dynamicPropsUpdater = null;

	/**
	 * Started early in doRun; stop also uses it to write a thread dump when the exit code is
	 * nonzero, before takeOffline clears it.
	 */
	private StackTracer stackTracer = null;

	private OldGemfireLogCleanerThread oldGemfireLogCleaner = null;

	private OldGcLogCleaner oldGcLogCleaner = null;

	/**
	 * Created lazily under the instance lock by getActionScheduleExecutor; takeOffline shuts it
	 * down only when it was created.
	 */
	private ExecutorService actionScheduleExecutor = null;

	/**
	 * Set by ControllerMain.createController in doRun; getters that delegate to it return null
	 * before that and again after takeOffline stops it and resets it to null.
	 */
	private Controller controller = null;

	/**
	 * Only created when FSDB is enabled, inside addShardModules, where it is started and
	 * registered as the last sharding module.
	 */
	private Fsdb fsdb = null;


	/**
	 * Whether analytics is still online; cleared once it has been taken offline.
	 */
	private volatile boolean isAnalyticsOnline = true;

	/**
	 * Built lazily by getCapacitySpringCtxHolder and closed by unloadCapacityModule during
	 * takeOffline.
	 */
	private SpringApplicationContextHolder capacitySpringCtxHolder;
	public static final String ANALYTICS_METRIC_DOMAIN = "com.vmware.vcops.metric.analytics";
	/**
	 * Static registry shared by the process; publishJmxResource exposes it over JMX in
	 * ANALYTICS_METRIC_DOMAIN.
	 */
	public static final MetricRegistry metricRegistry = new MetricRegistry();
	/**
	 * Volatile because the startup thread assigns it in publishJmxResource and the offline thread
	 * stops and clears it.
	 */
	public volatile JmxReporter jmxReporter;

	public AnalyticsMain() {
		super("Analytics Main Thread");
		// Captured at construction, which main performs before WrapperManager.start, so this time
		// precedes the whole of doRun.
		analyticsStartTime = System.currentTimeMillis();
		analyticsConfiguration = new AnalyticsConfiguration();
		// The resource name comes from PlatformEnvironment, which setSystemProperties initializes
		// with the instance id; main therefore has to call setSystemProperties before constructing
		// this class.
		startupInfo = new LDUPlatformStartupInfo.AnalyticsStartupInfo(PlatformEnvironment.getAnalyticsResourceName());
	}

	/**
	 * @return LDUID representing this
	 */
	public LDUID getHomeLDUId() {
		// Requires initParam, so it throws NullPointerException before doRun builds it; a null LDU
		// id is logged but still returned, so callers must handle null themselves.
		LDUID lduId = initParam.lduService.getThisLDUId();
		if (lduId == null) {
			logger.error("LDUService.getThisLDUId() returned null.");
		}
		return lduId;
	}

	public DataServiceContainer getDataServiceContainer() {
		// Returns null both before the controller is created and after takeOffline clears it;
		// doRun and initAlarmAlertCaches dereference the result directly and rely on the
		// controller being present.
		if (controller != null) {
			return controller.getDataServiceContainer();
		}
		return null;
	}

	public PlatformInterface getPlatformServer() {
		if (controller != null) {
			return controller.getPlatformServer();
		}
		return null;
	}

	void doRun() throws Exception {
		logger.log(CustomLogLevel.information, "Default locale = " + Locale.getDefault() + ", LC_ALL = "
				+ System.getenv("LC_ALL") + ", LANG = " + System.getenv("LANG"));
		// A false result skips all startup and takes the else branch, which exits with code -1.
		if (analyticsConfiguration.loadProperties()) {
			// Start point for startupFullDuration, so the reported startup time excludes loading
			// the properties.
			long startTime = System.currentTimeMillis();

			// Stack tracing settings are read through the static instance, which is this object
			// when started through main.
			int stackTracingFreq = analytics.getAnalyticsConfiguration().getStackTracingFreq();
			int stackTracingAlignMinute = analytics.getAnalyticsConfiguration().getStackTracingAlignMinute();
			boolean stackTracingLightModeEnabled = analytics.getAnalyticsConfiguration().isStackTracingLightModeEnabled();
			int stackTracingTimeInterval = analytics.getAnalyticsConfiguration().getStackTracingTimeInterval();
			int daysToKeepStackTraces = analytics.getAnalyticsConfiguration().getDaysToKeepStackTraces();

			// Started before the cache and controller so thread dumps are taken while the slower
			// startup steps run.
			stackTracer = new StackTracer("analytics", stackTracingFreq, stackTracingAlignMinute, stackTracingLightModeEnabled, stackTracingTimeInterval, daysToKeepStackTraces);
			stackTracer.start();

			oldGemfireLogCleaner = new OldGemfireLogCleanerThread();
			oldGemfireLogCleaner.start();

			oldGcLogCleaner = new OldGcLogCleaner(analyticsConfiguration.getGcLogTimeToCompressHours(), analyticsConfiguration.getGcLogTimeToDeleteDays());
			oldGcLogCleaner.start();

			// A zero interval leaves statsSampler null, and takeOffline skips it.
			if (analytics.getAnalyticsConfiguration().getStatsSamplerInterval() != 0) {
				statsSampler = new StatsSamplerThread();
				statsSampler.start();
			}
			
			// The updater receives the same configuration object and stack tracer that the rest of
			// startup uses.
			dynamicPropsUpdater = new DynamicPropertiesUpdaterThread(analyticsConfiguration, stackTracer);
			dynamicPropsUpdater.start();
			
			GemfireFunctionHandler gemfireFunctionHandler = GemfireFunctionHandler.getInstance();

			/* Monitor the Gemfire cache creation time. */
			AnalyticsStartupMonitorThread monitorThread = new AnalyticsStartupMonitorThread();
			monitorThread.start();

			long currentTime = System.currentTimeMillis();
			GemfireProperties gemfireProperties = GemfireProperties.getLoadedProperties();
			// Blocks until a cache is created; every failure path inside calls exitSystem, so
			// later steps can use the cache directly.
			Cache gemfireCache = createGemfireCache(gemfireProperties);
			startupInfo.gemfireInitDuration = System.currentTimeMillis() - currentTime;
			// Marks the end of cache creation for the monitor thread started just before the call.
			monitorThread.setCacheCreated(true);

			currentTime = System.currentTimeMillis();
			PluginLoader<ControllerPlugin> controllerPluginLoader = Controller.loadPlugins();
			// Adds the controller plugin class loader to Geode's class path loader so the cache
			// can load classes that come from controller plugins; loading must happen before the
			// controller is built.
			ClassPathLoader.getLatest().addOrReplaceAndSetLatest(controllerPluginLoader.getClassLoader());
			startupInfo.controllerPluginLoadDuration = System.currentTimeMillis() - currentTime;

			currentTime = System.currentTimeMillis();
			PluginLoader<PluginBase> dtPluginLoader = DTWrapper.loadPlugins();
			// Same step for the DT plugins, whose loader is later handed to DTWrapper.
			ClassPathLoader.getLatest().addOrReplaceAndSetLatest(dtPluginLoader.getClassLoader());
			startupInfo.dtPluginLoadDuration = System.currentTimeMillis() - currentTime;

			PlatformEventSender eventSender = new PlatformEventSender(gemfireCache);
			LDUService lduService = new DefaultLDUServiceProvider().getLDUService();
			// Both FSDB clients get the FSDB enabled flag from configuration, and all clients here
			// wrap the same cache.
			FsdbClient fsdbClient = new FsdbClient(gemfireCache, analyticsConfiguration.isFsdbEnabled());
			FsdbServerClient fsdbServerClient = new FsdbServerClient(gemfireCache, analyticsConfiguration.isFsdbEnabled());
			DTClient dtClient = new DTClient(gemfireCache);
			ControllerClient controllerClient = new ControllerClient(gemfireCache);
			AnalyticsClient analyticsClient = new AnalyticsClient(gemfireCache);
			alarmShardingClient = new AlarmShardingClient();
			alertShardingClient = new AlertShardingClient();
			alertNoteShardingClient = new AlertNoteShardingClient();
			rootCauseShardingClient = new RootCauseShardingClient();
			metricViolationShardingClient = new MetricViolationShardingClient();
			resourceHealthShardingClient = new ResourceHealthShardingClient();
			// Both barriers are keyed by this analytics instance name; the cyclic barrier is later
			// used by createResourceCacheBuckets and by the shutdown waits in takeOffline.
			StartupBarrier startupBarrier = new StartupBarrier(gemfireCache, PlatformEnvironment.getAnalyticsInstanceName(), lduService, gemfireFunctionHandler,
					gemfireProperties);
			DistributedCyclicBarrier barrier = new DistributedCyclicBarrier(gemfireCache, PlatformEnvironment.getAnalyticsInstanceName());
			// The historic view and historic mode flags are copied into InitParam here, so
			// changing them afterwards in configuration does not reach the components built from
			// it.
			initParam = new InitParam(false, lduService, gemfireCache, gemfireProperties, gemfireFunctionHandler, controllerClient, analyticsClient,
					fsdbClient, fsdbServerClient, dtClient, eventSender, startupBarrier, barrier, analyticsConfiguration.isHistoricViewModeEnabled(), analyticsConfiguration.isHistoricMode());

			// Register with GemfireFunctionHandler before running controller.
			gemfireFunctionHandler.registerHandler(new AnalyticsManagementServer());
			controller = ControllerMain.createController(initParam, controllerPluginLoader);
			// Must follow createController, because it registers the generic container server
			// through the controller's callback handler.
			initGenericContainerInterface();
			
			// Runs the controller before the DT wrapper and sharding manager are built, since
			// addShardModules asks the controller for the resource metric key and derived
			// attribute services.
			controller.doRun();
			
			metricDataRetriever = new MetricDataRetriever(initParam.fsdbClient);
			dtWrapper = new DTWrapper(PlatformEnvironment.getAnalyticsInstanceName(), initParam, dtPluginLoader, analyticsConfiguration.getDTProperties(),
					metricDataRetriever);
			shardingManager = ShardingManager.initAndgetShardServer(initParam);
            // With sync disabled in configuration the manager still starts, only its sync is
            // turned off; the other limits are applied in either case.
            if (!analyticsConfiguration.isShardingManagerSyncEnabled()) {
			    shardingManager.disableSync();
            }
            shardingManager.setMaxResourceSyncThreads(analyticsConfiguration.getShardingManagerMaxResourceSyncThreads());
            shardingManager.setSyncShutdownTimeout(analyticsConfiguration.getShardingManagerSyncShutdownTimeout());
            shardingManager.setMaxFailedSyncResourceAllowed(analyticsConfiguration.getMaxFailedSyncResourceAllowed());
            shardingManager.setMaxPercentFailedSyncResourceAllowed(analyticsConfiguration.getMaxPercentFailedSyncResourceAllowed());
			// Modules have to be added before shardingManager.doRun starts the manager.
			addShardModules(shardingManager, getResourceMetricKeyDataService(), getDerivedAttributeService(), dtWrapper);
			shardingManager.doRun();

			currentTime = System.currentTimeMillis();
			// connect is timed as regionCreationDuration, and it runs after the sharding manager
			// has started.
			gemfireCommunicator = new GemfireCommunicator(gemfireCache, analyticsConfiguration.isAnalyticsEnabled());
			gemfireCommunicator.connect(gemfireProperties);
			startupInfo.regionCreationDuration = System.currentTimeMillis() - currentTime;

			SettingsModifierImpl impl = new SettingsModifierImpl();
			// Loads each settings type from its file before the login agent and SSO properties.
			for (SettingsModifier.SettingsType st : SettingsModifier.SettingsType.values()) {
				impl.loadFromFile(st);
			}
			impl.loadLiAgentPropsFromIniFile();
			impl.loadSsoProperties();

			// The executor group name matches the ANALYTICS_GROUP member group joined in
			// createGemfireCache; the sharding manager gets the executor only after it has
			// started.
			this.taskExecutor = new DistributedTaskExecutor("ANALYTICS_GROUP", eventSender);
			shardingManager.setDistributedTaskExecutor(taskExecutor);
			// Must run before the policy caches below and before loadCache calls
			// AnalyticsEngine.loadLocalCaches.
			AnalyticsEngine.initialize(gemfireCache);

			// One authorization checker is shared by the control, analytics and test servers
			// registered next.
			AuthorizationChecker authChecker = new AuthorizationCheckerImpl();

			// register handler for gemfire communications
			this.analyticsControlServer = new AnalyticsControlServer(authChecker);
			gemfireFunctionHandler.registerHandler(this.analyticsControlServer);

			AnalyticsGemfireStatistics gemfireStats = new AnalyticsGemfireStatistics();
			gemfireStats.init(gemfireCache);
			AnalyticsServer analyticsServer = new AnalyticsServer(authChecker, gemfireStats);
			gemfireFunctionHandler.registerHandler(analyticsServer);

			AnalyticsTestServer analyticsTestServer = new AnalyticsTestServer(authChecker);
			gemfireFunctionHandler.registerHandler(analyticsTestServer);

			analyticsInternalServer = new AnalyticsInternalServer();
			gemfireFunctionHandler.registerHandler(analyticsInternalServer);

			gemfireFunctionHandler.registerHandler(new ProblemEvaluatorInternalImpl());

			// The internal client is bound to the controller's platform server, so it is created
			// after the controller.
			analyticsInternalClient = new AnalyticsInternalClient(gemfireCache, controller.getPlatformServer());
			analyticsTestClient = new AnalyticsTestClient(gemfireCache);
			
			capacityDefinitionData = CapacityDefinitionData.getInstance();

			DescribeEventHandler.init(eventSender);
			DescribeCompletionProcessor describeCompletionProcessor = new DescribeCompletionProcessor();
			gemfireFunctionHandler.registerHandler(describeCompletionProcessor);

			// The same notifier is passed to the policy cache and registered as a function
			// handler, linking incoming update calls to that cache.
			IPolicyCacheUpdateNotifier policyCacheUpdateNotifier = new PolicyCacheUpdateNotifier();
			//register PolicyCache handler
			AnalyticsEngine.createPolicyCache(gemfireCache, policyCacheUpdateNotifier);
			gemfireFunctionHandler.registerHandler(policyCacheUpdateNotifier);

			//register EffectivePolicyCache handler
			AnalyticsEngine.createEffecitvePolicyManger(gemfireCache);
			
			//load the PolicyAttributePackageService
			AnalyticsEngine.initializePolicyAttributePackageService();
			
			// DT plugins are registered only after the policy services exist.
			dtWrapper.registerPlugins();
			logger.log(CustomLogLevel.information, "Loading Cache...");
			gemfireFunctionHandler.registerHandler(new SymptomAssignmentUpdateInternalImpl());
			currentTime = System.currentTimeMillis();
			// Fills the symptom, alert definition and recommendation caches; the whole call is
			// timed as alertAlarmInitTotalDuration.
			initAlarmAlertCaches();
			startupInfo.alertAlarmInitTotalDuration = System.currentTimeMillis() - currentTime;

			// Log resource and metric limit
			int resourceLimit = analyticsConfiguration.getMaxNumberOfResources();
			if (resourceLimit > 0) {
				String limitMsg = "Active resource limit is set to " + resourceLimit + ", current number of resources is "
						+ AnalyticsEngine.getNumberOfLocalPrimaryResources();
				logger.log(CustomLogLevel.information, limitMsg);
			}
			int metricLimit = analyticsConfiguration.getMaxNumberOfAttributes();
			if (metricLimit > 0) {
				String limitMsg = "Active metric limit is set to " + metricLimit + ", current number of metrics is "
						+ AnalyticsEngine.getNumberOfAttributes();
				logger.log(CustomLogLevel.information, limitMsg);
			}

			currentTime = System.currentTimeMillis();
			logger.log(CustomLogLevel.information, "Loading alert handler plugins...");
			GenericPluginLoader<com.galvarex.alive.common.plugins.generic.PluginBase> genPluginLoader
			= GenericPluginLoader.getInstance();
			// When loadPlugins returns false neither wrapper receives plugins, yet the elapsed
			// time is still recorded as alertPluginLoadDuration.
			if (genPluginLoader.loadPlugins(System.getProperty("ALERT_PLUGINS_HOME"))) {
				// LinkedHashSet keeps the order in which the loader returned the plugins and drops
				// duplicates by equals.
				Collection<AlertPluginBase> alertPlugins = new LinkedHashSet<>();
				Collection<UploadPluginBase> uploadPlugins = new LinkedHashSet<>();

				// Plugins that are neither alert nor upload plugins are ignored here.
				for (com.galvarex.alive.common.plugins.generic.PluginBase plugin : genPluginLoader.getPlugins()) {
					if (plugin instanceof AlertPluginBase) {
						alertPlugins.add((AlertPluginBase)plugin);
					} else if (plugin instanceof UploadPluginBase) {
						uploadPlugins.add((UploadPluginBase)plugin);
					}
				}


				AlertTransmissionWrapper atw = AlertTransmissionWrapper.getInstance();
				// Registers the upload wrapper as a function handler and controller callback
				// before it receives its plugins.
				FileTransmissionWrapper ftw = AnalyticsMain.this.registerFileUploaderInterface(FileTransmissionWrapper
						.getInstance());

				atw.registerPlugins(alertPlugins);
				ftw.registerPlugins(uploadPlugins);
			}
			startupInfo.alertPluginLoadDuration = System.currentTimeMillis() - currentTime;

			IGlobalPersistence globalPersistence = (IGlobalPersistence) SpringService.getInstance().getBean(
					"globalPersistence", IGlobalPersistence.class);
			// The plugin config listener is registered before the rules are loaded, and the rule
			// listener only after loadRules.
			globalPersistence.registerNotificationListener(new AlertPluginConfigListener());
			NotificationRulesEngine.getInstance().loadRules();
			globalPersistence.registerNotificationListener(new NotificationRuleConfigListener());

			// USER_CONF was set by setSystemProperties before this instance was built.
			String fileName = System.getProperty("USER_CONF") + File.separator + "email.properties";
			EmailProperties.getInstance().loadProperties(fileName);

			logger.log(CustomLogLevel.information, "Initializing Health states...");
			initHealthStates();

			// Create Availability Checker Thread
			availabilityCheckerThread = new AvailabilityCheckerThread();
			availabilityCheckerThread.start();
			notLoadedResourceCheckerThread = new NotLoadedResourceCheckerThread();
			notLoadedResourceCheckerThread.start();

			dataForwarder = new AnalyticsDataForwarder(gemfireCommunicator);

			// Same pattern as the capacity and placement services: register with the function
			// handler, then pass the returned interfaces to the controller callback handler.
			statisticsService = new StatisticsServiceImpl(this.analyticsConfiguration);
			Collection<Class<?>> statisticsServiceInterfaces = gemfireFunctionHandler.registerHandler(statisticsService);
			controller.getControllerCallbackHandler().registerInterfaces(Collections.singletonMap(statisticsService, statisticsServiceInterfaces));

			currentTime = System.currentTimeMillis();
			// Needs the data service container, so the controller must still exist.
			initializeLicensing();
			startupInfo.licensingInitDuration = System.currentTimeMillis() - currentTime;
			
			// Three startup modes: historic view mode submits the distributed tasks now and waits
			// for them further down; historic mode submits them, waits, then starts
			// HistoricRunner; otherwise the receivers and recovery thread start first and the
			// tasks are submitted after the cleaner threads.
			if (analyticsConfiguration.isHistoricViewModeEnabled()) {
				launchDistributedTasks();
			} else {
				logger.log(CustomLogLevel.information, "Starting Process Threads...");
				if (analyticsConfiguration.isHistoricMode()) {
					launchDistributedTasksAndWait();
					logger.log(CustomLogLevel.information, "Starting Historical Process...");
					historicRunner = new HistoricRunner(analyticsConfiguration, analyticsConfiguration.getDTProperties(),
							fsdbClient, getDTWrapper());
					historicRunner.start();
				} else {
					// The main receiver is installed as the communicator's handler before the
					// alternative receiver, which wraps it; both are installed before any thread
					// starts.
					computedMetricsRetriever = new ComputedAndSystemMetricsRetrieverThread();

					// start metric data receiver
					metricDataReceiver = new MetricDataReceiver("Metric data receiver", fsdbClient, gemfireCommunicator);
					gemfireCommunicator.setMetricDataHandler(metricDataReceiver);

					// start alternative metric data receiver
					altMetricDataReceiver = new AlternativeMetricDataReceiver(metricDataReceiver);
					gemfireCommunicator.setAltMetricDataHandler(altMetricDataReceiver);

					// start threads
					computedMetricsRetriever.start();
					metricDataReceiver.start();
					altMetricDataReceiver.start();

					// Start suspended alert recovery thread
					suspendedAlertRecoveryThread = new SuspendedAlertRecoveryThread("Suspended Alert Recovery Thread");
					suspendedAlertRecoveryThread.start();
				}

				//create old data cleaner thread
				if (analyticsConfiguration.getOldDataCleanerExecutionFrequency() > 0) {
					logger.log(CustomLogLevel.information, "Initializing Data Cleaner Thread...");

					// start the clean process thread
					oldDataCleanerThread = new OldDataCleanerThread("Old Data Cleaner Thread");
					oldDataCleanerThread.start();
				}

				//create attribute cache cleaner
				if(analyticsConfiguration.getAttributeCacheExpireTimeInHours() > 0) {
					logger.log(CustomLogLevel.information, "Initializing attribute cache cleaner thread...");
					attrCacheCleanerThread = new AttributeCacheCleanerThread("AttributeCache Cleaner Thread");
					attrCacheCleanerThread.start();
				}
			}

			// Only normal mode reaches this; it also starts the shard balance enforcer task, which
			// the historic modes never do.
			if (!analyticsConfiguration.isHistoricViewModeEnabled() && ! analyticsConfiguration.isHistoricMode()) {
				logger.log(CustomLogLevel.information, "Launching distributed tasks...");
				launchDistributedTasks();
				launchBalanceEnforcerTask();
			}

			// Register listener on workload policy changes
			IPolicyCacheUpdateListener workloadPolicyChangeListener = new WorkloadPolicyChangeListener();

			AnalyticsEngine.getPolicyService().registerPolicyCacheUpdateListener(workloadPolicyChangeListener);

			if (logger.isInfoEnabled()) {
				logger.info("Registered policy change listener for workload computations");
			}
			logger.log(CustomLogLevel.information, "Starting activity framework...");
			// We have everything up. Now we can start the activity part.
			ActivityServiceImpl activityService = (ActivityServiceImpl) getDataServiceContainer().getActivityService();
			activityService.start();

			// The two HIS services start outside historic view mode only, including in historic
			// mode.
			if (!analyticsConfiguration.isHistoricViewModeEnabled()) {
				logger.log(CustomLogLevel.information, "Starting HIS change stream processor...");
				ChangeStreamProcessor.getInstance().start();
				logger.log(CustomLogLevel.information, "Starting HisRelationshipSyncer...");
				HisRelationshipSyncer.getInstance().start();
			} else {
				logger.log(CustomLogLevel.information, "HistoricViewMode enabled : Will not start HIS change stream processor.");
				logger.log(CustomLogLevel.information, "HistoricViewMode enabled : Will not start HisRelationshipSyncer.");
			}

			// Start GC Reader
			gcLogReader = new GcLogReaderGroup(new AnalyticsGcLogReader(analyticsClient,
					PlatformEnvironment.getAnalyticsInstanceName()));
			gcLogReader.start();

			// Initialize resource power states
			ResourcePowerState.getInstance().init();

			// Add a data service listener
			IAdapterKindDescribeDataService adapterKindDescribeDS = SpringService.getBean(
					SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
			adapterKindDescribeDS.registerListener(new AdapterKindDescribeListenerImpl());

			// the alert processing thread is not started in HVM
			if (!analyticsConfiguration.isHistoricViewModeEnabled() && analyticsConfiguration.getAlertProcessingThreadInterval() > 0) {
				logger.log(CustomLogLevel.information, "Initializing Alert processing Thread...");
				alertProcessingThread = new AlertProcessingThread("Alert Processing Thread");
				alertProcessingThread.start();
			}

			// Publishes the JMX resource once the analytics server is registered and all worker
			// threads are started.
			publishJmxResource(analyticsServer);
			
			controller.registerControllerPlugins();

			// In historic view mode the analytics cache load must finish before the history is
			// preloaded and before the node reports itself ready.
			if (analyticsConfiguration.isHistoricViewModeEnabled()) {
				waitForDistributedTasks();
				processHistoricViewEnabledMode();

				// set the HVM time limit on fsdb
				fsdbClient.setHvmTimeLimit(true);
			}

			// The function handler is marked ready, then the startup state is set to STARTED, then
			// the communicator server is created, each only after every handler above is
			// registered.
			gemfireFunctionHandler.setReady(true);

			// Startup is done.
			initParam.startupBarrier.getStartupState().setState(StartupState.State.STARTED);

			gemfireCommunicator.createServer();
			startupInfo.sliceReadyTime = System.currentTimeMillis();
			// Measured from the time taken right after loadProperties succeeded.
			startupInfo.startupFullDuration = System.currentTimeMillis() - startTime;

			logger.log(CustomLogLevel.information, "Analytics startup completed. Startup took: " + startupInfo.startupFullDuration
					+ " ms.");
		} else {
			logger.error("Error in loadProperties. Analytics will be stopped");
			// Reached only when loadProperties fails.
			PlatformEnvironment.exitSystem(-1);
		}
	}

	private void publishJmxResource(AnalyticsServer analyticsServer) {
		// The resource MBean collects through a callable bound to the registered analytics server
		// and lists ANALYTICS_METRIC_DOMAIN as a metric domain.
		JmxResource resource = JmxResource.newBuilder("vCenter Operations Adapter", "vC-Ops-Analytics", PlatformEnvironment.getAnalyticsResourceName())
				.instanceId(PlatformEnvironment.getProcessInstanceId()).addMetricDomain(ANALYTICS_METRIC_DOMAIN).collectCallable(new JmxResourceCallable(analyticsServer)).build();

		ComponentMetrics.publishResourceMBean(resource, null);
		
		// Reports durations in milliseconds and rates per second for every metric in the shared
		// registry; takeOffline stops this reporter and clears the field.
		jmxReporter = JmxReporter.forRegistry(AnalyticsMain.metricRegistry).inDomain(AnalyticsMain.ANALYTICS_METRIC_DOMAIN).
				convertDurationsTo(TimeUnit.MILLISECONDS)
				.convertRatesTo(TimeUnit.SECONDS).build();
		jmxReporter.start();
	}

	@SuppressWarnings("deprecation")
	private void initializeLicensing() {
		// Services are reached through the static instance; getDataServiceContainer must return
		// non-null here, or the call throws NullPointerException.
		IGlobalPersistence globalPersistence = (IGlobalPersistence) SpringService.getInstance().getBean(
				"globalPersistence", IGlobalPersistence.class);
		IAlarmDataService alarmDataService = AnalyticsMain.analytics.getDataServiceContainer().getAlarmDataService();
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		licensingService = new LicensingAnalyticsServiceImpl(globalPersistence, controller.getPlatformServer(), alarmDataService,
				analyticsClient, SsoObjectFactory.getSsoManager());

		// The created service is kept for getLicensingService even if its initialization call
		// throws, since the field is assigned first.
		licensingService.initializeLicensing();
	}

	private void addShardModules(ShardingManager shardingManager, IResourceMetricKeyDataServer resourceMetricKeyDataService,
            IDerivedAttributeService derivedAttributeService,
            DTWrapper dtWrapper) throws Exception {
		// register all the sharding modules
		shardingManager.addModule(new AlarmShardingModule());
		AlertShardingModule alertShardingModule = new AlertShardingModule();
		AlertNoteShardingModule alertNoteShardingModule = new AlertNoteShardingModule();
		// The alert note module is linked into the alert module before either is added, and both
		// are then added in that order.
		alertShardingModule.setAlertNoteShardingModule(alertNoteShardingModule);
		shardingManager.addModule(alertShardingModule);
		shardingManager.addModule(alertNoteShardingModule);
		shardingManager.addModule(new HisShardingModule());
		shardingManager.addModule(new QueryShardingModule());
		shardingManager.addModule(new ResourceMetricKeyDataShardingModule());
		shardingManager.addModule(new RootCauseShardingModule());
		shardingManager.addModule(new MetricViolationShardingModule());
		shardingManager.addModule(new ResourceHealthShardingModule());

		// register the FSDB sharding module last
		if (analyticsConfiguration.isFsdbEnabled()) {
			// FSDB gets the controller's resource metric key and derived attribute services plus
			// the DT wrapper, is started, and only then added as a module.
			fsdb = FsdbMain.createFsdb(this.initParam, resourceMetricKeyDataService, derivedAttributeService, dtWrapper);
			fsdb.start();
			shardingManager.addModule(fsdb);
		}
	}

	private void initAlarmAlertCaches() {

		// init symptom caches
		AlertSymptomAssignmentActivities.getInstance().init();
		SymptomConditionCache.getInstance().initialize();

		// init policy related caches
		PolicyBadgeSettingCache.getInstance().initialize();

		long currentTime = System.currentTimeMillis();
		// init symptom definition cache. This must be initialized before AlertSymptomAssignmentPartitionedCache
		SymptomDefinitionCache.getInstance().initialize(getDataServiceContainer().getSymptomDefinitionService());
		startupInfo.symptomDefCacheInitDuration = System.currentTimeMillis() - currentTime;

		// init alert definition cache. This must be initialized before AlertSymptomAssignmentPartitionedCache
		currentTime = System.currentTimeMillis();
		// Uses the user data service and is timed as alertDefCacheInitDuration.
		AlertDefinitionCache.getInstance().initialize(getDataServiceContainer().getUserDataService());
		startupInfo.alertDefCacheInitDuration = System.currentTimeMillis() - currentTime;

		// init population symptom TSI cache. This must be called before AlertSymptomAssignmentPartitionedCache
		Integer interval = analytics.getAnalyticsConfiguration().getPopulationCacheRefreshInterval();
		// The refresh interval comes from configuration; takeOffline later stops this cache.
		PopulationSymptomTSICache.getInstance().init(interval);

		// init the assignment partitioned cache
		boolean analyticsEnabled = analytics.getAnalyticsConfiguration().isAnalyticsEnabled();
		// The partitioned cache receives the analytics enabled flag, and takeOffline stops it
		// after the alarm executor.
		AlertSymptomAssignmentPartitionedCache.getInstance().init(analyticsEnabled);

		// init the resource violation info region
		ResourceViolationInfoRegion.getInstance().initialize(
				getDataServiceContainer().getResourceViolationInfoDataService());

		IGlobalPersistence gp = (IGlobalPersistence) SpringService.getInstance().getBean(
				"globalPersistence", IGlobalPersistence.class);
		IRecommendationDataService recommendationDataService = SpringService.getBean(
				SpringService.Beans.DataService.RECOMMENDATION, IRecommendationDataService.class);
		// The recommendation cache needs both the global persistence bean and the recommendation
		// data service.
		RecommendationCache.getInstance().initialize(gp, recommendationDataService);
	}

	private void launchDistributedTasksAndWait() {
		logger.log(CustomLogLevel.information, "Launching distributed tasks...");
		// Used in historic mode, where HistoricRunner must not start until the analytics cache
		// task has finished.
		launchDistributedTasks();
		waitForDistributedTasks();
	}
	
	private void waitForDistributedTasks() {
		try {
			logger.log(CustomLogLevel.information, "Waiting for the initialization of distributed tasks to complete...");
			// Waits on the task by its simple class name; any exception is logged and swallowed,
			// so startup carries on even when the load did not finish.
			taskExecutor.waitUntilTaskFinishes(DistributedTaskLoadAnalyticsCache.class.getSimpleName());
			logger.log(CustomLogLevel.information, "The initialization of distributed tasks completed");
		} catch (Exception e) {
			logger.error("The initialization of distributed tasks failed to complete", e);
		}
	}

	private void launchDistributedTasks() {
		// create and load the ResourceCache buckets if needed
		createResourceCacheBuckets();

		// Initialize essential Analytics cache
		loadCache();

		// launch the capacity module
		loadCapacityModule();

		// launch the action scheduler
		loadActionScheduler();

		// launch the licensing module.
		loadLicensingModule();
		
		//Launch the Stats Provider module
		loadStatsProviderModule();
		
		//Launch the Deleted Symptom Alert Definition cleaner
		loadDeletedAlertSymptomDefinitionsCleaner();

		// clear cache and launch new metrics collection
		launchMetricsCleanupTask();

		// drives the depth-ordered parent resource pass once a minute
		try {
			// A failed submission is only logged; the other tasks still run once the executor
			// starts.
			this.taskExecutor.execute(new ProcessParentResourcesTimer());
		} catch (DistributedTaskException e) {
			logger.error("Failed to launch ProcessParentResourcesTimer: " + ExceptionUtils.getMessage(e), e);
		}

		// started after all tasks have been submitted
		this.taskExecutor.start();
	}

	private void launchMetricsCleanupTask() {
		logger.info("Launching metrics cleanup task");

		final String taskName = DistributedTaskCleanupMetricKeys.class.getSimpleName();
		try {
			DistributedTask task = this.taskExecutor.getTask(taskName);
			

			// Submits only when no task of that name exists or the existing one has FAILED; a
			// RUNNING task is left alone, and AlreadyRunningException is logged as info.
			if (task == null || task.getState().getStatus() == DistributedTask.DistributedTaskState.Status.FAILED) {
				this.taskExecutor.execute(new DistributedTaskCleanupMetricKeys());
				logger.info("MetricsCleanupTask has been put to distributed tasks pool");
			}
		} catch (AlreadyRunningException e) {
			logger.info(taskName + " is already running");
		} catch (DistributedTaskException e) {
			logger.error("Failed to execute " + taskName + " upon startup: " + ExceptionUtils.getMessage(e), e);
		}
	}

	public Boolean isInitialAnalyticsCacheLoadCompleted() {		
		// taskExecutor must be set: it is null before doRun creates it and after takeOffline
		// resets it. False when no cache load task exists.
		Boolean result = false;
		DistributedTaskLoadAnalyticsCache task = (DistributedTaskLoadAnalyticsCache) this.taskExecutor.getTask(DistributedTaskLoadAnalyticsCache.class.getSimpleName());
		
		if (task != null) {
		    result = task.isInitialized();
		}
		
		return result;
	}

	private void createResourceCacheBuckets() {
		final GemfireProperties gemfireProps = getInitParam().gemfireProperties;
		// Buckets are created only when waiting for the master node is enabled in the Geode
		// properties.
		if (gemfireProps.waitForMasterNodeEnabled()) {
			Runnable createBuckets = new Runnable() {
				public void run() {
					long time = System.currentTimeMillis();
					logger.info("Creating buckets for ANALYTICS_RESOURCE_CACHE_REGION ...");
					@SuppressWarnings("rawtypes")

					Region dataRegion = CacheFactory.getAnyInstance().getRegion("ANALYTICS_RESOURCE_CACHE_REGION");
					// Geode's assignBucketsToPartitions creates all buckets of the partitioned
					// region up front instead of on first put.
					PartitionRegionHelper.assignBucketsToPartitions(dataRegion);
					AnalyticsMain.this.startupInfo.bucketCreationDuration = System.currentTimeMillis() - time;
					logger.info("Finished creating buckets in " + (System.currentTimeMillis() - time) + "ms");
				}
			};

			logger.info("Waiting until buckets are created for ANALYTICS_RESOURCE_CACHE_REGION ...");
			long currentTime = System.currentTimeMillis();
			// The named barrier point takes the runnable; once the await returns the buckets are
			// created.
			this.initParam.barrier.await("ResourceCacheRegionCreateBuckets", createBuckets);
			// Subtracts the bucket creation time from the whole wait; for example a 9000 ms await
			// with a 4000 ms creation records 5000 ms as waiting time.
			this.startupInfo.waitingForBucketCreationDuration = System.currentTimeMillis() - currentTime
					- this.startupInfo.bucketCreationDuration;
			logger.info("Buckets creation is done.");
		}
	}

	private void loadCache() {
		// If the local caches fail to load, neither task is submitted and the method ends by
		// exiting the process.
		boolean done = AnalyticsEngine.loadLocalCaches();

		if (done) {
			String taskName = DistributedTaskLoadAnalyticsCache.class.getSimpleName();
			try {
				this.taskExecutor.execute(new DistributedTaskLoadAnalyticsCache());
				logger.info(taskName + " has been put to distributed tasks pool");
			} catch (AlreadyRunningException e) {
				// When the load task is already running, the existing task is told about this new
				// analytics instance instead of a second task being submitted.
				DistributedTaskLoadAnalyticsCache task = (DistributedTaskLoadAnalyticsCache) this.taskExecutor.getTask(taskName);
				task.triggerNewAnalyticsInstance();
				logger.info(taskName + " is already running");
			} catch (DistributedTaskException e) {
				logger.error("Failed to execute " + taskName + " upon startup: " + e.getMessage(), e);
				done = false;
			}

			try {
				taskName = DistributedTaskRebalanceResourceCache.class.getSimpleName();
				this.taskExecutor.execute(new DistributedTaskRebalanceResourceCache());
				logger.info(taskName + " has been put to distributed tasks pool");
			} catch (AlreadyRunningException e) {
				// Logged as an error, but it does not clear done, so startup continues.
				logger.error(taskName + " is already running", e);
			} catch (DistributedTaskException e) {
				logger.error("Failed to execute " + taskName + " upon startup: " + e.getMessage(), e);
				done = false;
			}
		}

		// Any submission failure other than already running ends the process with -1.
		if (!done) {
			logger.error("Failed to load analytics caches. Terminating process...");
			PlatformEnvironment.exitSystem(-1);
		}
	}

	@SuppressWarnings("deprecation")
	private Cache createGemfireCache(GemfireProperties gemfireProps) {
		// JVM system properties are set before the factory is built so the cache sees them at
		// creation.
		setGemfireSystemProperties(gemfireProps);
		final int ATTEMPT_COUNT = 5;
		Cache cache = null;

		try {
			// Up to five attempts with a one-minute sleep after each failure; attempt numbers are
			// logged from 1 to 5, so at most about five minutes pass before the process exits.
			while (true) {
				int attempts = 0;
				while (attempts < ATTEMPT_COUNT) {
					try {
						if (logger.isInfoEnabled()) {
							logger.info("Creating gemfire cache ... Attempt " + (attempts + 1) + " of " + ATTEMPT_COUNT);
						}

						// The member joins a fixed list of groups named after each local instance;
						// FSDB adds its group and instance name when enabled, and a query node
						// also joins CONTROLLER_QUERY_GROUP.
						String gemfireGroups = "ANALYTICS_GROUP" + "," + PlatformEnvironment.getAnalyticsInstanceName() + ","
								+ "CONTROLLER_GROUP" + "," + PlatformEnvironment.getControllerInstanceName() + ","
								+ "PERSISTENCE_GROUP" + "," + PlatformEnvironment.getPersistenceInstanceName() + ","
								+ "KVSTORE_GROUP" + "," + PlatformEnvironment.getKVStoreInstanceName() + ","
								+ "SHARD_GROUP" + "," + PlatformEnvironment.getShardInstanceName() + ","
								+ "LDU_ENTITY_GROUP";
						if (analytics.getAnalyticsConfiguration().isFsdbEnabled()) {
							gemfireGroups += "," + "FSDB_GROUP" + ","
									+ PlatformEnvironment.getFsdbInstanceName();
						}
						if (gemfireProps.isQueryNode()) {
							gemfireGroups += "," + "CONTROLLER_QUERY_GROUP";
						}
						logger.info("participating gemfire groups:" + gemfireGroups);

						// Hyphens in the instance name become underscores, and the same base name
						// is used for the .gfs statistics archive and the .log file.
						String logFile = PlatformConstants.USER_LOG_DIR + File.separator + "gemfire_"
								+ PlatformEnvironment.getAnalyticsInstanceName().replace('-', '_');
						// get cache factory
						CacheFactory cacheFactory = new SecureCacheFactory()
						.set("name", PlatformEnvironment.getAnalyticsInstanceName())
						.set("mcast-port", "0")
						.set("locators", gemfireProps.getLocatorsAsString())
						.set("log-file-size-limit",
								Integer.toString(gemfireProps.getLogFileSizeLimit()))
								.set("log-disk-space-limit",
										Integer.toString(gemfireProps.getLogDiskSpaceLimit()))
										.set("archive-file-size-limit",
												Integer.toString(gemfireProps.getArchiveFileSizeLimit()))
												.set("archive-disk-space-limit",
														Integer.toString(gemfireProps.getArchiveDiskSpaceLimit()))
														.set("statistic-archive-file", logFile + ".gfs")
														.set("log-file", logFile + ".log")
														.set("log-level", gemfireProps.getLogLevel())
														.set("jmx-manager", "true")
														.set("jmx-manager-start", "false")
														.set("jmx-manager-port", "0")
														.set("groups", gemfireGroups);

						// The redundancy zone is set only when configured.
						String redundancyZone = gemfireProps.getRedundancyZone();
						if (redundancyZone != null) {
							cacheFactory.set("redundancy-zone", redundancyZone);
						}

						// Delta propagation is switched off when the shard redundancy level is
						// zero.
						if (gemfireProps.getShardRedundancyLevel() == 0) {
							cacheFactory.set("delta-propagation", "false");
						}

						cache = cacheFactory.create();
						logger.info("Gemfire cache successfully initialized");
						return cache;
					} catch (IncompatibleSystemException e) {
						logger.error("Unable to start slice with instance id "
								+ PlatformEnvironment.getProcessInstanceId()
								+ ". Terminating process...\n\t The reason is : " + e.getMessage() + ".", e);
						PlatformEnvironment.exitSystem(-1);
					} catch (Exception e) {
						logger.error("Can not connect to gemfire: " + e.getMessage(), e);
					}
					
					attempts++;
					logger.warn("Unable to create gemfire cache. Will retry again in 1 minute..");
					Thread.sleep(60000);
				}

				logger.error("Unable to create gemfire cache after " + ATTEMPT_COUNT
						+ " attempts. Exiting the process...");
				PlatformEnvironment.exitSystem(-1);
			}
		} catch (InterruptedException e) {
			logger.info("Thread interrupted. Terminating ...");
			PlatformEnvironment.exitSystem(-1);
		}
		return null;
	}

	private void setGemfireSystemProperties(GemfireProperties gemfireProps) {
		// Every key in the configured system properties is copied into the JVM properties,
		// replacing any existing value with the same key.
		PropertiesConfiguration systemProperties = gemfireProps.getSystemPropertiesConfiguration();

		@SuppressWarnings("unchecked")
		Iterator<String> propertyIter = systemProperties.getKeys();
		while (propertyIter.hasNext()) {
			String propertyKey = propertyIter.next();
			String propertyValue = systemProperties.getString(propertyKey);
			System.setProperty(propertyKey, propertyValue);
		}
	}


	private void processHistoricViewEnabledMode() {

		try {
			logger.log(CustomLogLevel.information, "Historic view mode processing is started");
			AnalyticsConfiguration cfg = getAnalyticsConfiguration();

			// Only the local primary resource caches are preloaded.
			Collection<ResourceCache> activeResources = AnalyticsEngine.getLocalPrimaryResourceCaches();

			// The configured time is read as month/day/year hours:minutes in the default time
			// zone; a parse failure reaches the catch and stops the wrapper.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			long histViewModeTime = sdf.parse(cfg.getHistoricViewModeTime()).getTime();
			// The go-back setting is in minutes; for example 30 minutes gives 1,800,000 ms, so the
			// window runs from the configured time minus that span up to the configured time.
			long goBackTime = cfg.getHistoricViewModeGoBackTime() * 60000L;
			WeatherMapCache weatherMapCache = AnalyticsEngine.getWeatherMapCache();
			if (weatherMapCache != null) {
				// preload at least 6 hours for the weather map
				goBackTime = Math.max(goBackTime, WeatherMapCache.TIME_RANGE_IN_MILLISECONDS);
			}
			long startTime = histViewModeTime - goBackTime;
			long endTime = histViewModeTime;

			for (ResourceCache rc : activeResources) {
				// Only badge resource caches carry history to preload; other resource caches are
				// skipped.
				if (rc instanceof BadgeResourceCache) {
					boolean isVMResource;
					BadgeResourceCache brc = (BadgeResourceCache) rc;
					isVMResource = (brc instanceof VMResourceCache);
					BadgeAttributeCache[] badgeAttributeCaches = brc
							.getBadgeAttributeCache();
					if (badgeAttributeCaches == null) {
						continue;
					}
					// Sized for the worst case, then filled densely: with four badge caches where
					// the second and fourth are null, count ends at 2 and the ids land at
					// positions 0 and 1.
					long[] badgeAttrIds = new long[badgeAttributeCaches.length];

					int count = 0;
					for (int i = 0; i < badgeAttributeCaches.length; i++) {
						if (badgeAttributeCaches[i] != null) {
							badgeAttrIds[count++] = CommonUtils.convertToMetricId(
									brc.getResourceId(),
									badgeAttributeCaches[i].getAttributeId());
						}
					}

					// A resource whose badge caches are all null sends no request.
					if (count == 0) {
						continue;
					}

					// Trims the array to the filled slots so only real metric ids reach the
					// request.
					long[] validBadgeAttrIds = Arrays.copyOf(badgeAttrIds, count);
					MetricDataRequest request = new MetricDataRequest(brc.getResourceId(), validBadgeAttrIds);
					request.setTimeRange(startTime, endTime);

					// One FSDB request per resource covers all its badge metrics over the window;
					// an unsuccessful result leaves that resource's caches unchanged.
					DataPointMapResult dpmr = initParam.fsdbClient.getMetricData(request);
					if (dpmr.isSucceeded()) {
						for (BadgeAttributeCache badgeAttrCache : badgeAttributeCaches) {
							if (badgeAttrCache != null) {
								DataPointList dpl = dpmr
										.getDataPointList(CommonUtils.convertToMetricId(
												brc.getResourceId(), badgeAttrCache.getAttributeId()));

								if (dpl != null) {
									long[] time = dpl.getTimeStamps();

									// Empty series are skipped; otherwise the full list becomes
									// the metric history and the last value becomes the initial
									// health.
									if (time.length > 0) {
										double[] value = dpl.getValues();
										badgeAttrCache.setMetricHistory(dpl);
										//If historic mode is time machine, this will be overwritten, if not it the initial value
										//for the session
										brc.setHealth(value[value.length - 1]);
										// VM resources also feed the full time and value arrays
										// into the weather map cache.
										if (isVMResource) {
											assert (weatherMapCache != null);
											weatherMapCache.preloadCache(brc.getResourceId(),
													time, value);
										}
									}
								}
							}
						}
					}
				}
			}

			logger.log(CustomLogLevel.information, "Historic view mode processing is finished");
		} catch (Exception e) {
			// Any failure during preload stops the wrapper with -1.
			logger.error("Failed to initialize Historical view mode.", e);
			// Exit now if failed
			WrapperManager.stop(-1);
		}
	}

	public boolean isDtDisabled() {
		// False while the receiver does not exist, as in historic modes or after takeOffline.
		return (this.metricDataReceiver != null) ? this.metricDataReceiver.isDTDisabled() : false;
	}

	private void initHealthStates() {
	}

	//next execution time of Licensing Distributed Scheduling Task and task execution interval period
	private void loadLicensingModule() {
		// The scheduler takes its first run time and period from the licensing configuration.
		DistributedTask licensingScheduler = new LicensingDistributedScheduler(
				LicensingConfig.getLicensingCheckStartTime(), LicensingConfig.getLicensingCheckPeriod());

		DistributedTask existingTask = taskExecutor.getTask(licensingScheduler.getClass().getSimpleName());
		// Submitted only when no task of that name exists or the existing one has FAILED.
		if (existingTask == null || existingTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {
			try {
				taskExecutor.execute(licensingScheduler);
			} catch (DistributedTaskException e) {
				logger.error("Failed to launch licensing task: " + ExceptionUtils.getMessage(e), e);
			}
		}
	}
	
	//next execution time of Stats Provider Distributed Scheduled Task
	private void loadStatsProviderModule() {
            AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
    
            // Both the scheduler flag and the provider flag must be on; otherwise only the
            // disabled message is logged.
            if ((analyticsConfiguration != null) &&
                    (analyticsConfiguration.isStatsProviderSchedulerEnabled()) &&
                    (analyticsConfiguration.isStatsProviderEnabled())) {
            
                DistributedTask statsProviderScheduler = new StatsProviderScheduler(); 
    
                DistributedTask existingTask = taskExecutor.getTask(statsProviderScheduler.getClass().getSimpleName());
                // Same rule as the other schedulers: absent or FAILED means submit.
                if (existingTask == null || existingTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {
                    try {
                        taskExecutor.execute(statsProviderScheduler);
                    } catch (DistributedTaskException e) {
                        logger.error("Failed to launch stats provider scheduler: " + ExceptionUtils.getMessage(e), e);
                    }
                }
            } else {
                logger.info("Stats Provider scheduler is disabled");
            }
	}
	
	private void loadDeletedAlertSymptomDefinitionsCleaner(){
		DistributedTask definitionCleaner = new DeletedSymptomAlertDefinitionsCleaner();

		// The cleaner is found by its simple class name and submitted only when absent or FAILED.
		DistributedTask existingTask = taskExecutor.getTask(definitionCleaner.getClass().getSimpleName());
		if (existingTask == null || existingTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {
			try {
				taskExecutor.execute(definitionCleaner);
			} catch (DistributedTaskException e) {
				logger.error("Failed to launch deleted definitions cleaner: " + ExceptionUtils.getMessage(e), e);
			}
		}
	}

	private void launchBalanceEnforcerTask() {
		logger.info("Balance enforcer start");

		final String taskName = DistributedTaskRebalanceShards.class.getSimpleName();
		try {
			DistributedTask task = this.taskExecutor.getTask(taskName);
			

			if (task == null || task.getState().getStatus() == DistributedTask.DistributedTaskState.Status.FAILED) {
				// The true argument selects enforcer mode, as the log line states.
				this.taskExecutor.execute(new DistributedTaskRebalanceShards(true));
				logger.info("RebalanceShards (enforcer mode) has been put to distributed tasks pool");
			}
		} catch (AlreadyRunningException e) {
			logger.info(taskName + " is already running");
		} catch (DistributedTaskException e) {
			logger.error("Failed to execute " + taskName + " upon startup: " + ExceptionUtils.getMessage(e), e);
		}
	}

	private void loadActionScheduler() {
		String taskName = ActionScheduler.class.getSimpleName();
		try {
			DistributedTask existingTask = taskExecutor.getTask(taskName);
			// A fresh ActionScheduler is built only when a submission is needed.
			if (existingTask == null || existingTask.getState().getStatus() == DistributedTask.DistributedTaskState.Status.FAILED) {
				DistributedTask actionScheduler = new ActionScheduler();
				taskExecutor.execute(actionScheduler);
			}
		} catch (AlreadyRunningException e) {
			logger.info(taskName + " is already running");
		} catch (DistributedTaskException e) {
			logger.error("Failed to execute " + taskName + " upon startup: " + ExceptionUtils.getMessage(e), e);
		}
	}

	public ExecutorService getActionScheduleExecutor() {
		// Creation and the null check share the instance lock, so concurrent callers get one
		// cached pool; takeOffline shuts it down.
		synchronized (this) {
			if (actionScheduleExecutor == null) {
				actionScheduleExecutor = Executors.newCachedThreadPool();
			}
		}
		return actionScheduleExecutor;
	}

	private void loadCapacityModule() {
		try {
			// Assigned under the same lock that resetCapacityModuleResolvers takes, so a reset
			// never sees a half-loaded manager.
			synchronized (this) {
				logger.info("Loading capacity manager");
				capacityManager = (CapacityManager) AnalyticsMain.this.getCapacitySpringCtxHolder()
						.getBean("capacityManager");
			}
			
			CapacityService capacityService = (CapacityService) getCapacitySpringCtxHolder().getBean("capacityService");
			// Capacity and placement services follow the same pattern: register with the function
			// handler, then pass the returned interfaces to the controller callback handler.
			Collection<Class<?>> capacityServiceInterfaces = initParam.gemfireFunctionHandler.registerHandler(capacityService);
			controller.getControllerCallbackHandler().registerInterfaces(Collections.singletonMap(capacityService, capacityServiceInterfaces));
			
			PlacementService placementService = (PlacementService) getCapacitySpringCtxHolder().getBean("placementService");
			Collection<Class<?>> placementServiceInterfaces = initParam.gemfireFunctionHandler.registerHandler(placementService);
			controller.getControllerCallbackHandler().registerInterfaces(Collections.singletonMap(placementService, placementServiceInterfaces));
			
			DistributedTask capacityComputationScheduler = (DistributedTask) getCapacitySpringCtxHolder().getBean(
					"capacityComputationScheduler");

			// The existing task is looked up by the bean's class simple name before the policy
			// listener is registered.
			DistributedTask existingTask = taskExecutor.getTask(capacityComputationScheduler.getClass()
					.getSimpleName());

			// register the policy change listener on capacityCompPolicyChangeListener
			IPolicyCacheUpdateListener capacityPolicyChangeListener = (IPolicyCacheUpdateListener) getCapacitySpringCtxHolder().getBean(
					"capacityCompPolicyChangeListener");

			AnalyticsEngine.getPolicyService().registerPolicyCacheUpdateListener(
					capacityPolicyChangeListener);

			if (logger.isInfoEnabled()) {
				logger.info("Registered policy change listener for on demand capacity computations");
			}

			// Each of the three capacity tasks is submitted only when absent or FAILED; if one
			// submission throws, the remaining ones are skipped and the error is logged.
			if (existingTask == null || existingTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {
				taskExecutor.execute(capacityComputationScheduler);

			}

			// get the capacity computation invoker task
			DistributedTask capacityComputationInvoker = (DistributedTask) getCapacitySpringCtxHolder().getBean(
					"capacityComputationInvoker");

			DistributedTask existingInvokerTask = taskExecutor.getTask(capacityComputationInvoker.getClass()
					.getSimpleName());

			if (existingInvokerTask == null
					|| existingInvokerTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {

				taskExecutor.execute(capacityComputationInvoker);
			}

			if (logger.isInfoEnabled()) {
				logger.info("Capacity computation initialized");
			}

			// initialize capacity precomputation task
			DistributedTask capacityprecomputationScheduler = (DistributedTask) getCapacitySpringCtxHolder().getBean(
					"capacityPrecomputationScheduler");

			DistributedTask existingPrecomputationTask = taskExecutor.getTask(capacityprecomputationScheduler
					.getClass().getSimpleName());

			if (existingPrecomputationTask == null
					|| existingPrecomputationTask.getState().getStatus().equals(DistributedTask.DistributedTaskState.Status.FAILED)) {

				taskExecutor.execute(capacityprecomputationScheduler);
			}

			if (logger.isInfoEnabled()) {
				logger.info("Capacity precomputation task initialized");
			}
		} catch (BeansException e) {
			logger.error("Cannot load capacity bean definitions", e);
		} catch (DistributedTaskException e) {
			logger.error("Failed to launch CapacityComputationTask", e);
		}
	}

	public void resetCapacityModuleResolvers() {
		synchronized (this) {
			// Does nothing but log when the capacity module has not been loaded.
			if (capacityManager != null) {
				this.capacityManager.resetCapacityResolvers();
			} else if (logger.isInfoEnabled()) {
				logger.info("Capacity manager was null, could not reset capacity resolvers");
			}
		}
	}
	
	private void initGenericContainerInterface() {
		GenericContainerAPIServer genericContainerAPIServer = new GenericContainerAPIServer();
		// Registers the server with the function handler and passes the returned interfaces to the
		// controller callback handler.
		Collection<Class<?>> genericContainerInterfaces = initParam.gemfireFunctionHandler.registerHandler(genericContainerAPIServer);
		controller.getControllerCallbackHandler().registerInterface(genericContainerAPIServer, genericContainerInterfaces);
	}

	private void unloadCapacityModule() {
		// Leaves the field as is after closing.
		if (capacitySpringCtxHolder != null) {
			capacitySpringCtxHolder.close();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////// WRAPPER LISTENER's METHOD START ////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	public Integer start(String[] args) {
		try {
			// Thread.start runs doRun on this thread's own stack and returns at once; returning
			// null tells the service wrapper that startup succeeded.
			this.start();

			logger.log(CustomLogLevel.information, "AnalyticsService has been started " + CommonUtils.getIpAddress());
		} catch (Exception e) {
			String errorMsg = "Analytics.start failed with error: " + ExceptionUtils.getMessage(e);
			logger.error(errorMsg, e);
			System.out.println(">>> " + errorMsg);
			// A failure to launch the thread stops the wrapper with exit code 1.
			WrapperManager.stop(1);
		}

		return null;
	}

	public int stop(int exitCode) {
		try {
			String msg = "Analytics is stopping... exit code " + exitCode;
			System.out.println(">>> " + msg);
			logger.log(CustomLogLevel.information, msg);
			// A nonzero exit code first writes a thread dump on the calling thread, if the stack
			// tracer still exists.
			if(exitCode != 0) {
				logger.log(CustomLogLevel.WARN, msg+". Generating thread dump in the call stack directory ..");
				if (stackTracer != null) { 
					stackTracer.doRun();
				}
			}
			// Skipped once a previous offline pass has finished, since only the end of that pass
			// clears the flag.
			if (isAnalyticsOnline) {
				takeOffline(false);
			}
		} catch (Exception e) {
			String errorMsg = "Exception caught during analytics shutdown" + ExceptionUtils.getMessage(e);
			logger.error(errorMsg, e);
			System.out.println(">>> " + errorMsg);
		} finally {
			logger.log(CustomLogLevel.information, "GemfireCommunicator is closing...");
			// Runs in finally, so the communicator closes even when takeOffline throws.
			if (gemfireCommunicator != null) {
				gemfireCommunicator.close();
			}
			logger.log(CustomLogLevel.information, "GemfireCommunicator closed successfully");
		}

		logger.log(CustomLogLevel.information, "AnalyticsService has been stopped " + CommonUtils.getIpAddress());
		System.out.println(">>> AnalyticsService has been stopped " + CommonUtils.getIpAddress());
		// The wrapper receives the same exit code it passed in.
		return exitCode;
	}

	public void takeOffline(final boolean waitForOtherNodes) {
		try {
			// The shutdown steps run on their own thread so the caller waits no longer than the
			// configured timeout; if the timeout passes, this method returns while the steps go
			// on.
			Thread thread = new Thread("Take Analytics Offline Thread") {
				public void run() {
					logger.log(CustomLogLevel.information, "Analytics is going offline...");
					System.out.println(">>> Analytics is going offline...");

					logger.info("Stopping JmxReporter");
					// Monitoring threads and log cleaners stop first, then the analytics engine,
					// sharding manager, data receivers, worker threads, task executor, controller
					// and barrier waits, in that order.
					if (jmxReporter != null ){
						jmxReporter.stop();
						jmxReporter = null;
					}
					
					logger.info("StatsSamplerThread is stopping...");
					if (statsSampler != null) {
						statsSampler.signalStopAndWait();
						statsSampler = null;
					}
					logger.info("StatsSamplerThread stopped successfully");
					
					logger.info("DynamicPropertiesUpdaterThread is stopping...");
					if (dynamicPropsUpdater != null) {
						dynamicPropsUpdater.signalStopAndWait();
						dynamicPropsUpdater = null;
					}
					logger.info("DynamicPropertiesUpdaterThread stopped successfully");

					logger.info("PopulationSymptomTSICache is stopping...");
					// Guards against getInstance returning null before calling stop on the
					// population cache.
					if (PopulationSymptomTSICache.getInstance() != null) {
						PopulationSymptomTSICache.getInstance().stop();
					}
					logger.info("PopulationSymptomTSICache stopped successfully");

					logger.info("GC log reader is stopping...");
					if (gcLogReader != null) {
						gcLogReader.stop();
						gcLogReader = null;
					}
					logger.info("GC log reader stopped successfully");

					logger.info("oldGemfireLogCleaner is stopping..");
					if(oldGemfireLogCleaner != null) {
						oldGemfireLogCleaner.signalStopAndWait();
						oldGemfireLogCleaner = null;
					}
					logger.info("oldGemfireLogCleaner stopped successfully");
					
					logger.info("oldGcLogCleaner is stopping..");
					if(oldGcLogCleaner != null) {
						oldGcLogCleaner.signalStopAndWait();
						oldGcLogCleaner = null;
					}
					logger.info("oldGcLogCleaner stopped successfully");
					
						
					logger.info("AnalyticsEngine is stopping...");
					// Stopped before the sharding manager and the data receivers.
					AnalyticsEngine.stop();
					logger.info("AnalyticsEngine stopped successfully");

					logger.info("ShardingManager is stopping...");
					if (shardingManager != null) {
						shardingManager.stop();
						shardingManager = null;
					}
					logger.info("ShardingManager stopped successfully");

					logger.info("MetricDataReceiver is stopping...");
					if (metricDataReceiver != null) {
						metricDataReceiver.signalStopAndWait();
						metricDataReceiver = null;
					}
					logger.info("MetricDataReceiver stopped successfully");

					logger.info("AlternativeMetricDataReceiver is stopping...");
					if (altMetricDataReceiver != null) {
						altMetricDataReceiver.signalStopAndWait();
						altMetricDataReceiver = null;
					}
					logger.info("AlternativeMetricDataReceiver stopped successfully");

					logger.info("ComputedAndSystemMetricsRetrieverThread is stopping...");
					if (computedMetricsRetriever != null) {
						computedMetricsRetriever.signalStopAndWait();
						computedMetricsRetriever = null;
					}
					logger.info("ComputedAndSystemMetricsRetrieverThread stopped successfully");

					logger.info("SuspendedAlertRecoveryThread is stopping...");
					if (suspendedAlertRecoveryThread != null) {
						suspendedAlertRecoveryThread.signalStopAndWait();
						suspendedAlertRecoveryThread = null;
					}
					logger.info("SuspendedAlertRecoveryThread stopped successfully");

					logger.info("OldDataCleanerThread is stopping...");
					if (oldDataCleanerThread != null) {
						oldDataCleanerThread.signalStopAndWait();
						oldDataCleanerThread = null;
					}
					logger.info("OldDataCleanerThread stopped successfully");

					logger.info("AttributeCacheCleanerThread is stopping...");
					if (attrCacheCleanerThread != null) {
						attrCacheCleanerThread.signalStopAndWait();
						attrCacheCleanerThread = null;
					}
					logger.info("AttributeCacheCleanerThread stopped successfully");

					logger.info("HistoricRunner is stopping...");
					if (historicRunner != null) {
						historicRunner.signalStopAndWait();
						historicRunner = null;
					}
					logger.info("HistoricRunner stopped successfully");

					logger.info("NotLoadedResourceCheckerThread is stopping...");
					if (notLoadedResourceCheckerThread != null) {
						notLoadedResourceCheckerThread.signalStopAndWait();
						notLoadedResourceCheckerThread = null;
					}
					logger.info("NotLoadedResourceCheckerThread stopped successfully");

					logger.info("AvailabilityCheckerThread is stopping...");
					if (availabilityCheckerThread != null) {
						availabilityCheckerThread.signalStopAndWait();
						availabilityCheckerThread = null;
					}
					logger.info("AvailabilityCheckerThread stopped successfully");

					logger.info("ActivityDataService is stopping...");
					// Must run before the controller is stopped, because getDataServiceContainer
					// returns null once controller is reset.
					DataServiceContainer dataServiceContainer = getDataServiceContainer();
					if (dataServiceContainer != null) {
						ActivityServiceImpl activityService = (ActivityServiceImpl) dataServiceContainer.getActivityService();
						if (activityService != null) {
							activityService.stop();
						}
					}
					logger.info("ActivityDataService stopped successfully");

					logger.info("Unloading capacity module...");
					// Closes the capacity application context while the task executor still
					// exists.
					unloadCapacityModule();
					logger.info("Capacity module unloaded successfully");

					logger.info("TaskExecutor is stopping...");
					if (taskExecutor != null) {
						taskExecutor.signalStopAndWait();
						taskExecutor = null;
					}
					logger.info("TaskExecutor stopped successfully");

					logger.info("AlertProcessingThread is stopping...");
					if (alertProcessingThread != null) {
						// Stopped after the task executor.
						alertProcessingThread.stop();
						alertProcessingThread = null;
					}
					logger.info("AlertProcessingThread stopped successfully");

					logger.info("CancelAlarmExecutor is stopping...");
					CancelAlarmExecutor.stop();
					logger.info("CancelAlarmExecutor stopped successfully");


					logger.info("AlertSymptomAssignmentPartitionedCache is stopping...");
					AlertSymptomAssignmentPartitionedCache.getInstance().stop();
					logger.info("AlertSymptomAssignmentPartitionedCache stopped successfully");

					logger.info("ActionScheduleExecutor is stopping...");
					if (actionScheduleExecutor != null) {
						// shutdown lets running tasks finish and does not wait for them; the field
						// keeps the terminated pool.
						actionScheduleExecutor.shutdown();
					}
					logger.info("ActionScheduleExecutor is stopped successfully");

					logger.info("StackTracer is stopping...");
					if (stackTracer != null) {
						stackTracer.signalStopAndWait();
						stackTracer = null;
					}
					logger.info("StackTracer stopped successfully");

					logger.info("Controller is stopping...");
					if (controller != null) {
						// After this, getters that delegate to the controller return null.
						controller.stop();
						controller = null;
						if (waitForOtherNodes) {
							// Waits at the named barrier on a separate thread joined for at most
							// one minute; an interrupt is ignored and the barrier thread may keep
							// waiting after the join returns.
							Thread barrierThread = new Thread() {
								public void run() {
									logger.info("waiting for other controllers to stop");
									initParam.barrier.await("ControllerServiceStopped");
									logger.info("all controllers have stopped");
								}
							};
							barrierThread.start();
							try {
								barrierThread.join(TimeUnit.MINUTES.toMillis(1));
							} catch (InterruptedException e) {
							}
						}
					}
					logger.info("Controller stopped successfully");

					// Same bounded one-minute wait for the other analytics nodes, only when the
					// caller asked for it.
					if (waitForOtherNodes) {
						Thread barrierThread = new Thread() {
							public void run() {
								logger.info("waiting for other analytics to stop");
								initParam.barrier.await("AnalyticsServiceStopped");
								logger.info("all analytics have stopped");
							}
						};
						barrierThread.start();
						try {
							barrierThread.join(TimeUnit.MINUTES.toMillis(1));
						} catch (InterruptedException e) {
						}
					}
					// Cleared only when every step above has finished on this thread.
					isAnalyticsOnline = false;
					System.out.println(">>> Analytics has been successfully taken offline.");
				}
			};
			thread.start();
			// The configured timeout bounds how long the caller waits; an interrupt or exception
			// is logged and printed.
			thread.join(AnalyticsMain.this.getAnalyticsConfiguration().getAnalyticsServiceShutdownTimeout());
		} catch (Exception e) {
			String errorMsg = "Exception caught during analytics shutdown: " + ExceptionUtils.getMessage(e);
			logger.error(errorMsg, e);
			System.out.println(">>> " + errorMsg);
		}
	}

	public void controlEvent(int event) {
		// Each event is only logged; no event triggers a shutdown from here, and unknown codes are
		// ignored.
		switch (event) {
		case WrapperManager.WRAPPER_CTRL_C_EVENT:
			logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_C_EVENT");
			break;

		case WrapperManager.WRAPPER_CTRL_CLOSE_EVENT:
			logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_CLOSE_EVENT");
			break;

		case WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT:
			logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_LOGOFF_EVENT");
			break;

		case WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT:
			logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_SHUTDOWN_EVENT");
			break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////// WRAPPER LISTENER's METHOD END //////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {
		System.out.println(">>> Staring Analytics main thread...");
		Thread
		.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t,Throwable e) {
				logger.error(
						"Thread " + t.getName() + " threw an uncaught exception. Exception was:  " + e.toString(), e);
				// Exceptions are only logged and the failing thread ends, while Errors such as
				// OutOfMemoryError stop the wrapper with exit code -1.
				if (!(e instanceof Exception)) {
					int exitCode = -1;
					logger.error(String.format("Terminating process with exit code: %d", exitCode));
					WrapperManager.stop(exitCode);
				}
			}
		});
		
		try {
			System.out.println(">>> Loading analytics properties...");
			// Must precede the constructor, which reads the resource name from the platform
			// environment initialized here.
			AnalyticsMain.setSystemProperties();
			System.out.println(">>> Analytics properties loaded successfully.");
			AnalyticsMain.analytics = new AnalyticsMain();
			// WrapperManager calls back into start(String[]), which launches the main thread.
			WrapperManager.start(AnalyticsMain.analytics, args);
			System.out.println(">>> Analytics main thread started successfully."); 
		} catch (Exception e) {
			String errMessage = "Failed to start analytics: " + ExceptionUtils.getMessage(e);
			logger.error(errMessage, e);
			System.out.println(">>> " + errMessage);
			// A failure before the wrapper starts ends it with exit code 1.
			WrapperManager.stop(1);
		}
	}

	@Override
	public void run() {
		try {
			// Any exception from startup exits with -1; Errors reach the default uncaught handler
			// set in main.
			this.doRun();
		} catch (Exception e) {
			String errorMsg = "AnalyticsMain.run failed with error: " + ExceptionUtils.getMessage(e);
			logger.error(errorMsg, e);
			System.out.println(">>> " + errorMsg);
			PlatformEnvironment.exitSystem(-1);
		}
	}

	private static void setSystemProperties()
			throws NullEnvironmentVariableException {
		// ALIVE_BASE is either defined as a system property or as an environment variable
		String aliveBase = System.getProperty("ALIVE_BASE");
		if (aliveBase == null) {
			aliveBase = System.getenv("ALIVE_BASE");
		}
		if (aliveBase == null) {
			throw new NullEnvironmentVariableException(String.format(
					"A required system property or environment variable named %s was not found.", "ALIVE_BASE"));
		}
		// For a base of /base on a Unix path separator, USER_CONF becomes /base/user/conf and
		// ANALYTICS_CONF /base/user/conf/analytics unless the analytics property names another
		// folder.
		String userConf = aliveBase + File.separator + "user" + File.separator + "conf";
		System.setProperty("USER_CONF", userConf);

		// initialize the platform environment with the instance id
		String instanceId = System.getProperty("INSTANCE_ID", "1");
		PlatformEnvironment.initialize(instanceId);

		System.setProperty("ANALYTICS_CONF", userConf + File.separator + System.getProperty("analytics", "analytics"));
		System.setProperty("CONTROLLER_CONF", userConf + File.separator + System.getProperty("controller", "controller"));
		System.setProperty("FSDB_CONF", userConf + File.separator + System.getProperty("fsdb", "fsdb"));

		// log4j configureAndWatch also starts a watcher that reloads this file when it changes.
		PropertyConfigurator.configureAndWatch(System.getProperty("ANALYTICS_CONF") + File.separator
				+ "log4j.properties");

		// Inbound and outbound plugin folders sit under user/plugins, while DT and controller
		// plugins sit under their own component folders.
		System.setProperty("ADAPTER_HOME", aliveBase + File.separator + "user" + File.separator + "plugins"
				+ File.separator + "inbound");
		System.setProperty("ALERT_PLUGINS_HOME", aliveBase + File.separator + "user" + File.separator + "plugins"
				+ File.separator + "outbound");
		System.setProperty("DT_PLUGINS_HOME", aliveBase + File.separator + "analytics" + File.separator + "plugins");
		System.setProperty("CONTROLLER_PLUGINS_HOME", aliveBase + File.separator + "controller" + File.separator
				+ "plugins");

		// STORAGE follows the same lookup as ALIVE_BASE and is required in the same way.
		String storage = System.getProperty("STORAGE");
		if (storage == null) {
			storage = System.getenv("STORAGE");
		}
		if (storage == null) {
			throw new NullEnvironmentVariableException(String.format(
					"A required system property or environment variable named %s was not found.", "STORAGE"));
		}

		// The cluster SSL trust store and key store locations and passwords are copied into
		// gemfire system properties before any cache is created.
		CaSACertificateStoreConfig certStoreConf = new CaSACertificateStoreConfig();
		System.setProperty("gemfire.cluster-ssl-truststore", certStoreConf.getTrustStoreLocation());
		System.setProperty("gemfire.cluster-ssl-truststore-password", certStoreConf.getTrustStorePassword());
		System.setProperty("gemfire.cluster-ssl-keystore", certStoreConf.getKeyStoreLocation());
		System.setProperty("gemfire.cluster-ssl-keystore-password", certStoreConf.getKeyStorePassword());

		GemfireProperties.setGemfireNativePropertiesLocation();
	}

	public long getAnalyticsStartTime() {
		return this.analyticsStartTime;
	}

	public AnalyticsConfiguration getAnalyticsConfiguration() {
		return this.analyticsConfiguration;
	}

	public AnalyticsInternalClient getAnalyticsInternalClient() {
		return analyticsInternalClient;
	}

	public AnalyticsInternalServer getAnalyticsInternalServer() {
		return analyticsInternalServer;
	}

	public AnalyticsTestClient getAnalyticsTestClient() {
		return analyticsTestClient;
	}

	public FsdbClient getFsdbClient() {
		// Throws NullPointerException before doRun builds initParam.
		return this.initParam.fsdbClient;
	}

	public AnalyticsClient getAnalyticsClient() {
		return this.initParam.analyticsClient;
	}

	public AlarmShardingClient getAlarmShardingClient() {
		return this.alarmShardingClient;
	}

	public AlertShardingClient getAlertShardingClient() {
		return this.alertShardingClient;
	}

	public AlertNoteShardingClient getAlertNoteShardingClient() {
		return this.alertNoteShardingClient;
	}

	public RootCauseShardingClient getRootCauseShardingClient() {
		return this.rootCauseShardingClient;
	}

	public MetricViolationShardingClient getMetricViolationShardingClient() {
		return this.metricViolationShardingClient;
	}

	public ResourceHealthShardingClient getResourceHealthShardingClient() {
		return this.resourceHealthShardingClient;
	}

	public MetricDataReceiver getMetricDataReceiver() {
		return metricDataReceiver;
	}

	public MetricDataRetriever getMetricDataRetriever() {
		return metricDataRetriever;
	}

	public AlternativeMetricDataReceiver getAltMetricDataReceiver() {
		return altMetricDataReceiver;
	}


	public GemfireCommunicator getGemfireCommunicator() {
		return gemfireCommunicator;
	}

	public DistributedTaskExecutor getTaskExecutor() {
		return this.taskExecutor;
	}

	public InitParam getInitParam() {
		return this.initParam;
	}

	public StatsSamplerThread getStatsSampler() {
		return statsSampler;
	}

	public Integer getAnalyticsResourceId() {
		// Null before the controller exists and after takeOffline resets it.
		if (controller != null) {
			return controller.getOwnAnalyticsResourceId();
		}
		return null;
	}

	public boolean areAllLdusAvailable() {
		if (controller != null) {
			// When the controller is gone, as after takeOffline, the check falls back to the
			// controller client in initParam.
			return controller.areAllLdusAvailable().isSucceeded();
		}
		return this.initParam.controllerClient.areAllLdusAvailable().isSucceeded();
	}

	public Collection<Integer> getInternalIdsByResourceKeyUuids(Collection<ResourceKeyUuid> resourceKeyUuids) {
		// Returns the internal ids, the key set of the map that the utility builds from the given
		// resource keys.
		return ResourceKeyIdCacheUtil.getInternalIdToResourceKeyUuidMap(resourceKeyUuids).keySet();
	}

	public AnalyticsDataForwarder getDataForwarder() {
		return dataForwarder;
	}

	public SpringApplicationContextHolder getCapacitySpringCtxHolder() {
		// Double-checked lazy creation; if creating the context fails, the error is logged, null
		// is returned, and the next call tries again.
		if (capacitySpringCtxHolder == null) {
			synchronized (this) {
				if (capacitySpringCtxHolder == null) {
					try {
						capacitySpringCtxHolder = new SpringApplicationContextHolder("capacityAppContext.xml");
					} catch (Exception e) {
						logger.error("Failed to initialize Capacity Application Context", e);
					}
				}
			}
		}
		return capacitySpringCtxHolder;
	}

	public StatisticsService getStatisticsService() {
		return statisticsService;
	}

	public String getRedundancyZone() {
		GemfireProperties gemfireProperties = getInitParam().gemfireProperties;
		// Null when no redundancy zone is configured, as in createGemfireCache.
		return gemfireProperties.getRedundancyZone();
	}

	public CapacityDefinitionData getCapacityDefinitionData() {
		return this.capacityDefinitionData;
	}

	public DTWrapper getDTWrapper() {
		return this.dtWrapper;
	}

	public PluginLoader<PluginBase> getDTPluginLoader() {
		// Throws NullPointerException before doRun creates the DT wrapper.
		return this.dtWrapper.getPluginLoader();
	}

	public ShardingManager getShardingManager() {
		return this.shardingManager;
	}

	/**
	 * Returns implementation to retrieve {@code Policy}'s
	 */
	public IPolicyService getPolicyCacheService() {
		return AnalyticsEngine.getPolicyService();
	}

	/**
	 * @return {@code PolicyId} effective for the Resource
	 */
	public UUID getEffectivePolicyId(UUID resourceUuid) {
		return AnalyticsEngine.getEffectivePolicyId(resourceUuid);
	}

	public LicensingAnalyticsService getLicensingService() {
		return licensingService;
	}

	public AttributeCacheCleanerThread getAttributeCacheCleanerThread() {
		return this.attrCacheCleanerThread;
	}

	public IResourceMetricKeyDataServer getResourceMetricKeyDataService() {
		// Same null guard as the other controller getters; addShardModules passes this value on to
		// FSDB.
		if (controller != null) {
			return controller.getResourceMetricKeyDataService();
		}
		return null;
	}

	public IDerivedAttributeService getDerivedAttributeService() {
		if (controller != null) {
			return controller.getDerivedAttributeService();
		}
		return null;
	}

	public StackTracer getStackTracer() {
		return stackTracer;
	}

	private FileTransmissionWrapper registerFileUploaderInterface(FileTransmissionWrapper ftw) {
		// The interfaces returned by the function handler are not used; only FileUploaderInterface
		// is passed to the controller callback, and the same wrapper is returned so the caller can
		// go on using it.
		initParam.gemfireFunctionHandler.registerHandler(ftw);
		Collection<Class<?>> fileUploaderInterfaces = new HashSet<>();
		fileUploaderInterfaces.add(FileUploaderInterface.class);
		controller.getControllerCallbackHandler().registerInterfaces(Collections.singletonMap(ftw, fileUploaderInterfaces));
		return ftw;
	}
}
