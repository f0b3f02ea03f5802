/*
 * Boots the FSDB process under the service wrapper: main installs a handler that stops the process
 * on any uncaught exception, derives configuration paths from ALIVE_BASE into system properties,
 * configures log4j, and then hands control to WrapperManager with a new instance as listener. The
 * wrapper's start callback launches this thread, and its run method builds the Geode cache with
 * retries, wires the cache-backed clients into an InitParam, loads the DT plugins, creates the
 * single shared Fsdb and registers it with the sharding manager. The static fsdb field is the
 * state shared with stop and FsdbManagementServer, and it stays null until doRun reaches
 * createFsdb.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.common.NullEnvironmentVariableException;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.PluginLoader;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.api.DerivedAttributeClient;
import com.vmware.vcops.platform.api.IDerivedAttributeService;
import com.vmware.vcops.platform.api.IResourceMetricKeyDataServer;
import com.vmware.vcops.platform.api.ResourceMetricKeyDataClient;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.cis.DefaultLDUServiceProvider;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.common.dt.DTClient;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.FsdbServerClient;
import com.vmware.vcops.platform.common.sharding.ResourceShardNameCacheClient;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.SecureCacheFactory;

import java.io.File;

import org.apache.geode.IncompatibleSystemException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.internal.ClassPathLoader;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * One object serves as both the wrapper listener and the worker thread, because the listener's
 * start callback starts this thread.
 */
public class FsdbMain extends Thread implements WrapperListener {

    private final static Logger logger = Logger.getLogger(FsdbMain.class.getName());
    /**
     * Assigned through createFsdb during doRun and read by stop and FsdbManagementServer; it stays
     * null if startup fails before that point, which is why stop checks it.
     */
    public static Fsdb fsdb = null;

    public FsdbMain() {
        super("Fsdb Main Thread");
    }

    /**
     * Lazily creates the single Fsdb. Synchronized so concurrent callers share one instance; once
     * it exists, later calls return it and ignore their arguments.
     */
    public synchronized static Fsdb createFsdb(InitParam initParam,
                                               IResourceMetricKeyDataServer resourceMetricKeyDataServer, IDerivedAttributeService derivedAttributeService
                                               , DTWrapper dtWrapper_) throws Exception {

        if (fsdb == null) {
            fsdb = new Fsdb(initParam, resourceMetricKeyDataServer, derivedAttributeService, dtWrapper_);
        }
        return fsdb;
    }

    public static void main(String[] args) {
        // Register to catch any uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // A thread dying from any uncaught exception stops the whole process through the
                // wrapper with exit code -1, rather than leaving a partly working server.
                int exitCode = -1;
                logger.error("Thread " + t.getName() + " threw an uncaught exception. Excetion was: "
                    + " " + e.toString(), e);
                logger.error(String.format("Terminating process with exit code: %d", exitCode));
                WrapperManager.stop(exitCode);
            }
        });

        try {
            // Must run before the log4j setup, because the log4j file path below is read from
            // FSDB_CONF, which setSystemProperties sets; a failure here is only logged and the
            // wrapper is never started.
            setSystemProperties();
            // configure log4j
            PropertyConfigurator.configureAndWatch(System.getProperty("FSDB_CONF") + File.separator + "log4j.properties");
            // From here the wrapper drives this new instance through start, stop and controlEvent.
            WrapperManager.start(new FsdbMain(), args);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Looks up ALIVE_BASE as a system property first, then as an environment variable, and
     * publishes derived directories as system properties; e.g. ALIVE_BASE=/opt/x on Unix gives
     * USER_CONF=/opt/x/user/conf and FSDB_CONF=/opt/x/user/conf/fsdb.
     */
    private static void setSystemProperties() throws NullEnvironmentVariableException {
        String aliveBase = System.getProperty("ALIVE_BASE");
        if (aliveBase == null) {
            aliveBase = System.getenv("ALIVE_BASE");
        }
        // No path can be derived without a base directory, so startup fails here and main logs the
        // exception.
        if (aliveBase == null) {
            throw new NullEnvironmentVariableException(String.format("A required system property "
                + "or environment variable named %s was not found.",
                "ALIVE_BASE"));
        }

        String userConf = aliveBase + File.separator + "user"
            + File.separator + "conf";

        System.setProperty("USER_CONF", userConf);

        // The system properties named analytics and fsdb only choose the subdirectory names under
        // USER_CONF, and each defaults to its own name.
        String analyticsConfName = System.getProperty("analytics", "analytics");
        String fsdbConfName = System.getProperty("fsdb", "fsdb");
        System.setProperty("ANALYTICS_CONF", userConf + File.separator + analyticsConfName);
        System.setProperty("FSDB_CONF", userConf + File.separator + fsdbConfName);

        String adapterHome = aliveBase + File.separator + "user"
            + File.separator + "plugins" + File.separator + "inbound";
        System.setProperty("ADAPTER_HOME", adapterHome);

        String alertPluginsHome = aliveBase + File.separator + "user"
            + File.separator + "plugins" + File.separator + "outbound";
        System.setProperty("ALERT_PLUGINS_HOME", alertPluginsHome);

        String dtPlugInHome = aliveBase + File.separator + "analytics"
            + File.separator + "plugins";
        System.setProperty("DT_PLUGINS_HOME", dtPlugInHome);

        GemfireProperties.setGemfireNativePropertiesLocation();

        // INSTANCE_ID defaults to 1 when not given; PlatformEnvironment is initialized only after
        // all the path properties above are set.
        String instanceId = System.getProperty("INSTANCE_ID", "1");

        PlatformEnvironment.initialize(instanceId);
    }

    /**
     * Wrapper callback. Starting the thread makes doRun proceed asynchronously, and returning null
     * reports a successful start to the wrapper, so failures inside doRun are handled by run
     * instead. Only a failure to start the thread itself leads to stop(1) here.
     */
    @Override
    public Integer start(String[] args) {
        try {

            start();
            logger.log(CustomLogLevel.information, "FsdbMain has been started " + CommonUtils.getIpAddress());

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            WrapperManager.stop(1);
        }
        return null;
    }

    /**
     * Wrapper callback: stops the Fsdb only if doRun has already created it, then hands the given
     * exit code back to the wrapper unchanged.
     */
    @Override
    public int stop(int exitCode) {
        logger.log(CustomLogLevel.information, "FsdbMain is stopping... exit code " + exitCode);
        if (fsdb != null) {
            fsdb.stop();
        }
        logger.log(CustomLogLevel.information, "FsdbMain has been stopped " + CommonUtils.getIpAddress());
        return exitCode;
    }

    @Override
    public void controlEvent(int event) {
        // These console and session events are only logged; none of them triggers a shutdown here.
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

    /**
     * Thread body. Any exception during startup ends the process with -1, so a half-initialized
     * server does not stay up.
     */
    public void run() {
        try {
            doRun();
        } catch (Exception e) {
            logger.error("FsdbMain.run failed with error: " + e.getMessage(), e);
            PlatformEnvironment.exitSystem(-1);
        }
    }

    /**
     * Order matters here: the cache exists before the clients built on it, the shard region is
     * attached to both fsdb clients before initParam is passed on, the plugin class loader is
     * registered with Geode before DTWrapper is built, and Fsdb is started before it is added to
     * the sharding manager.
     */
    void doRun() throws Exception {

        String name = PlatformEnvironment.getFsdbInstanceName();
        GemfireFunctionHandler gemfireFunctionHandler = GemfireFunctionHandler.getInstance();
        GemfireProperties gemfirePros = GemfireProperties.getLoadedProperties();
        Cache gemfireCache = createGemfireCache(gemfirePros, name);
        LDUService lduService = new DefaultLDUServiceProvider().getLDUService();
        AnalyticsClient analyticsClient = new AnalyticsClient(gemfireCache);
        ControllerClient controllerClient = new ControllerClient(gemfireCache);
        FsdbClient fsdbClient = new FsdbClient(gemfireCache, true);
        FsdbServerClient fsdbServerClient = new FsdbServerClient(gemfireCache, true);
        DTClient dtClient = new DTClient(gemfireCache);
        PlatformEventSender eventSender = new PlatformEventSender(gemfireCache);
        InitParam initParam = new InitParam(true,
            lduService,
            gemfireCache,
            gemfirePros,
            gemfireFunctionHandler,
            controllerClient,
            analyticsClient,
            fsdbClient,
            fsdbServerClient,
            dtClient,
            eventSender,
            null,
            null,
            false,
            false);
        // Both FsdbClient and FsdbServerClient get the same resource-to-shard region, taken from
        // the shard-name cache.
        initParam.resourceShardNameCache = new ResourceShardNameCacheClient(gemfireCache);
        initParam.fsdbClient.setResourceToShardRegion(initParam.resourceShardNameCache.getResourceShardsRegion());
        initParam.fsdbServerClient.setResourceToShardRegion(initParam.resourceShardNameCache.getResourceShardsRegion());
        IResourceMetricKeyDataServer resourceMetricKeyDataClient = new ResourceMetricKeyDataClient();
        IDerivedAttributeService derivedAttributeService = new DerivedAttributeClient();
        MetricDataRetriever metricDataRetriever_ = new MetricDataRetriever(initParam.fsdbServerClient);
        AnalyticsConfiguration config = new AnalyticsConfiguration();
        DTProperties dtProperties = new DTProperties(config);
        config.loadProperties();
        PluginLoader<PluginBase> adaptersPluginLoader = DTWrapper.loadPlugins();
        // Makes the plugin class loader the latest one in Geode's class path loader, so cache-side
        // class lookups can resolve classes from the loaded plugins.
        ClassPathLoader.getLatest().addOrReplaceAndSetLatest(adaptersPluginLoader.getClassLoader());
        DTWrapper dtWrapper_ = new DTWrapper(name, initParam, adaptersPluginLoader, dtProperties, metricDataRetriever_);
        ShardingManager shardingManager = ShardingManager.initAndgetShardServer(initParam);
        // Assigns the shared static field; from here on stop and FsdbManagementServer can see the
        // instance.
        fsdb = createFsdb(initParam, resourceMetricKeyDataClient, derivedAttributeService, dtWrapper_);
        fsdb.start();
        shardingManager.addModule(fsdb);
        shardingManager.doRun();
        // Ready is logged only after the sharding manager's doRun returns.
        logger.log(CustomLogLevel.information, "Ready");
    }

    /**
     * Keeps trying to create the cache until it succeeds: batches of 5 attempts 5 seconds apart,
     * then a 30-second pause before the next batch. Ignoring time spent in create, attempts run at
     * 0, 5, 10, 15 and 20 seconds, then at 55, 60 and so on. An incompatible system or an
     * interrupt exits the process.
     */
    private Cache createGemfireCache(GemfireProperties gemfireProps, String name) {
        setGemfireSystemProperties();

        final int ATTEMPT_COUNT = 5;

        Cache gemfireCache = null;
        try {

            while (true) {

                for (int i = 0; i < ATTEMPT_COUNT; ++i) {
                    try {
                        if (logger.isInfoEnabled()) {
                            logger.info("Creating gemfire cache ... Attemp " + (i + 1) + " of "
                                + ATTEMPT_COUNT);
                        }
                        // The member joins FSDB_GROUP, a group named after this instance, and
                        // LDU_ENTITY_GROUP, so it can be targeted by any of those group names.
                        String groups = new StringBuilder()
                            .append("FSDB_GROUP")
                            .append(",")
                            .append(PlatformEnvironment.getFsdbInstanceName())
                            .append(",")
                            .append("LDU_ENTITY_GROUP")
                            .toString();
                        logger.info("participating gemfire groups:" + groups);
                        // For example, name fsdb-1 gives USER_LOG_DIR/gemfire_fsdb_1 with .log and
                        // .gfs suffixes, because hyphens become underscores.
                        String logLocation = PlatformConstants.USER_LOG_DIR + File.separator
                            + "gemfire_" + name.replace('-', '_');
                        // mcast-port 0 turns off multicast discovery, so members are found only
                        // through the configured locators; the size limits and log level come from
                        // the loaded cache properties.
                        CacheFactory cf = new SecureCacheFactory()
                            .set("name", name)
                            .set("mcast-port", "0")
                            .set("locators", gemfireProps.getLocatorsAsString())
                            .set("log-file-size-limit", Integer.toString(gemfireProps.getLogFileSizeLimit()))
                            .set("log-disk-space-limit", Integer.toString(gemfireProps.getLogDiskSpaceLimit()))
                            .set("archive-file-size-limit", Integer.toString(gemfireProps.getArchiveFileSizeLimit()))
                            .set("archive-disk-space-limit", Integer.toString(gemfireProps.getArchiveDiskSpaceLimit()))
                            .set("statistic-archive-file", logLocation + ".gfs")
                            .set("log-file", logLocation + ".log")
                            .set("log-level", gemfireProps.getLogLevel())
                            .set("groups", groups);
                        String redundancyZone = gemfireProps.getRedundancyZone();
                        // The redundancy zone is optional and is set only when one is configured.
                        if (redundancyZone != null) {
                            cf.set("redundancy-zone", redundancyZone);
                        }
                        gemfireCache = cf.create();
                        logger.info("Gemfire cache successfully initialized");
                        return gemfireCache;
                    } catch (IncompatibleSystemException ise) {
                        // An incompatible distributed system is not retried; the process is told
                        // to exit.
                        logger.error("Unable to start slice with instance id "
                            + PlatformEnvironment.getProcessInstanceId()
                            + ". Terminating process..."
                            + "\n\t The reason is : " + ise.getMessage() + ".", ise);
                        PlatformEnvironment.exitSystem(-1);
                    } catch (Exception e) {
                        // Other failures are logged and fall through to the 5-second sleep and the
                        // next attempt.
                        logger.error("Can not connect to gemfire: " + e.getMessage(), e);
                    }

                    Thread.sleep(5000);
                }

                if (logger.isInfoEnabled()) {
                    logger.info("Will try again in 30 seconds...");
                }
                Thread.sleep(30000);
            }
        } catch (InterruptedException ie) {
            // An interrupt during any of the sleeps ends the retry loop and exits the process.
            logger.info("Thread interrupted. Terminating ...");
            PlatformEnvironment.exitSystem(-1);
        }
        return null;
    }

    private void setGemfireSystemProperties() {
        // Set before the cache is created, so the cache is not closed by Geode's own JVM shutdown
        // hook.
        System.setProperty("gemfire.disableShutdownHook", "true");
    }
}
