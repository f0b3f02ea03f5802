/*
 * Starts a standalone process under the Java Service Wrapper that joins the Gemfire distributed
 * system, builds the same client set and shared init parameters a platform node uses, creates the
 * resource cache regions, prints one cached resource entry to standard output and then exits. main
 * derives configuration paths from ALIVE_BASE and configures log4j, then hands an instance to
 * WrapperManager, whose start callback launches that instance as a thread. The thread builds the
 * cache and stores the resulting InitParam in a static field, which stop later reads to close the
 * cache. Uncaught exceptions in any thread, and failures in start or run, end the process with a
 * nonzero code.
 */
package com.vmware.vcops.analytics;

import com.galvarex.alive.common.NullEnvironmentVariableException;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.federation.LDUService;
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
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.SecureCacheFactory;

import java.io.File;

import org.apache.geode.IncompatibleSystemException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Acts as both the wrapper listener that receives start, stop and control callbacks and the worker
 * thread whose run method does the work.
 */
public class DebugMain extends Thread implements WrapperListener {
    private static final Logger logger = Logger.getLogger(DebugMain.class.getName());

    /**
     * Written by doRun on the worker thread and read by stop on the wrapper's thread; it stays
     * null until doRun reaches the InitParam construction, which is why stop checks it before
     * closing the cache.
     */
    private static InitParam initParam;

    public DebugMain() {
        // The thread name appears in log lines and in the uncaught exception message below.
        super("Debug Main Thread");
    }

    public static void main(String[] args) {

        // log uncaught exceptions from any thread and stop the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // The handler runs on the failing thread and asks the wrapper to shut the JVM down
                // with -1, so a failed worker thread does not leave the process running without
                // it.
                int exitCode = -1;
                // log exception
                DebugMain.logger.error("Thread " + t.getName() + " threw an uncaught exception. Excetion was:  "
                    + e.toString(), e);

                DebugMain.logger.error(String.format("Terminating process with exit code: %d", exitCode));

                WrapperManager.stop(exitCode);
            }
        });

        try {
            // Must run before the log4j setup on the next line because it defines FSDB_CONF;
            // without it the path would begin with the text null. If ALIVE_BASE is missing, the
            // exception is logged below and the wrapper is never started.
            setSystemProperties();
            // configureAndWatch also starts a background watcher that reloads this file when it
            // changes.
            PropertyConfigurator.configureAndWatch(System.getProperty("FSDB_CONF") + File.separator + "log4j.properties");
            // The wrapper takes over from here and calls start(String[]) on the new instance.
            WrapperManager.start(new DebugMain(), args);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A system property named ALIVE_BASE wins over the environment variable of the same name, and
     * with neither set startup stops. With the value base, USER_CONF becomes base/user/conf,
     * ANALYTICS_CONF becomes base/user/conf/analytics and FSDB_CONF becomes base/user/conf/fsdb;
     * the last segment of the latter two can be replaced through the analytics and fsdb system
     * properties.
     */
    private static void setSystemProperties() throws NullEnvironmentVariableException {
        String aliveBase = System.getProperty("ALIVE_BASE");
        if (aliveBase == null) {
            aliveBase = System.getenv("ALIVE_BASE");
        }
        if (aliveBase == null) {
            throw new NullEnvironmentVariableException(String.format(
                "A required system property or environment variable named %s was not found.",
                "ALIVE_BASE"));
        }
        String userConf = aliveBase + File.separator + "user" + File.separator + "conf";
        System.setProperty("USER_CONF", userConf);
        System.setProperty("ANALYTICS_CONF",
            userConf + File.separator + System.getProperty("analytics", 
                "analytics"));
        System.setProperty("FSDB_CONF",
            userConf + File.separator + System.getProperty("fsdb", "fsdb"));
        System.setProperty("ADAPTER_HOME",
            aliveBase + File.separator + "user" + File.separator + "plugins"
                + File.separator + "inbound");
        System.setProperty(
            "ALERT_PLUGINS_HOME",
            aliveBase + File.separator + "user" + File.separator + "plugins" + File.separator
                + "outbound");
        System.setProperty("DT_PLUGINS_HOME", aliveBase
            + File.separator + "analytics"
            + File.separator + "plugins");
        GemfireProperties.setGemfireNativePropertiesLocation();

        // Without an INSTANCE_ID system property the process uses instance 1; doRun later builds
        // the Gemfire member name from the id held by PlatformEnvironment.
        String instanceId = System.getProperty("INSTANCE_ID", "1");
        PlatformEnvironment.initialize(instanceId);
    }

    /**
     * Thread.start runs run on a separate thread, so this returns at once; a null return tells the
     * wrapper startup succeeded, while any failure here stops the wrapper with exit code 1.
     */
    public Integer start(String[] args) {
        try {
            start();
            logger.log(CustomLogLevel.information, "DebugMain has been started " + CommonUtils.getIpAddress());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            WrapperManager.stop(1);
        }
        return null;
    }

    /**
     * The cache is closed only if doRun got as far as creating InitParam; the exit code passed in
     * is returned unchanged to the wrapper.
     */
    public int stop(int exitCode) {
        logger.log(CustomLogLevel.information, "DebugMain is stopping... exit code " + exitCode);
        if (initParam != null && initParam.gemfireCache != null) {
            initParam.gemfireCache.close();
        }
        logger.log(CustomLogLevel.information, "DebugMain has been stopped " + CommonUtils.getIpAddress());
        return exitCode;
    }

    /**
     * Every case only logs the event; none of them stops or exits the process here.
     */
    public void controlEvent(int event) {
        switch (event) {
        case WrapperManager.WRAPPER_CTRL_C_EVENT: {
            logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_C_EVENT");
            break;
        }
        case WrapperManager.WRAPPER_CTRL_CLOSE_EVENT: {
            logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_CLOSE_EVENT");
            break;
        }
        case WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT: {
            logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_LOGOFF_EVENT");
            break;
        }
        case WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT: {
            logger.info("Analytics received WrapperManager event: WRAPPER_CTRL_SHUTDOWN_EVENT");
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Any Throwable from doRun, errors included, is logged and ends the process with -1.
     */
    public void run() {
        try {
            doRun();
        } catch (Throwable e) {
            logger.error("DebugMain.run failed with error: " + e.getMessage(), e);
            PlatformEnvironment.exitSystem(-1);
        }
    }

    /**
     * Order matters: the cache must exist before every client that takes it, initParam must be
     * assigned before createRegions reads it, and the shard region is wired into both FSDB clients
     * before the regions are created.
     */
    void doRun() throws Exception {
        // For example, an instance id of 3-a gives the member name DEBUG_3_a, which is also used
        // as the Gemfire group and in the log file names.
        String name = "DEBUG_" + PlatformEnvironment.getProcessInstanceId().replace('-', '_');
        GemfireFunctionHandler gemfireFunctionHandler = GemfireFunctionHandler.getInstance();
        GemfireProperties gemfireProps = GemfireProperties.getLoadedProperties();
        Cache gemfireCache = createGemfireCache(gemfireProps, name);
        LDUService lduService = new DefaultLDUServiceProvider().getLDUService();
        AnalyticsClient analyticsClient = new AnalyticsClient(gemfireCache);
        ControllerClient controllerClient = new ControllerClient(gemfireCache);
        FsdbClient fsdbClient = new FsdbClient(gemfireCache, true);
        FsdbServerClient fsdbServerClient = new FsdbServerClient(gemfireCache, true);
        DTClient dtClient = new DTClient(gemfireCache);
        PlatformEventSender eventSender = new PlatformEventSender(gemfireCache);
        initParam =
            new InitParam(true, lduService, gemfireCache, gemfireProps, gemfireFunctionHandler,
                controllerClient, analyticsClient, fsdbClient, fsdbServerClient, dtClient,
                eventSender, null, null, false, false);

        // Both FSDB clients get the one region returned by the shard name cache, so their
        // resource-to-shard lookups use the same data.
        initParam.resourceShardNameCache = new ResourceShardNameCacheClient(gemfireCache);
        initParam.fsdbClient.setResourceToShardRegion(initParam.resourceShardNameCache
            .getResourceShardsRegion());
        initParam.fsdbServerClient.setResourceToShardRegion(initParam.resourceShardNameCache
            .getResourceShardsRegion());

        createRegions();

        logger.log(CustomLogLevel.information, "Ready");

        // Runs once and then exits with 0; the process does not stay up afterwards.
        debug();

        logger.log(CustomLogLevel.information, "Exiting application normally...");
        PlatformEnvironment.exitSystem(0);
    }

    private Cache createGemfireCache(GemfireProperties gemfireProps, String name) {
        // Set before the cache factory runs, since Geode reads this property when the cache is
        // created; with Geode's own shutdown hook disabled, closing the cache is left to stop.
        setGemfireSystemProperties();
        // Up to 5 attempts spaced 5 seconds apart, then a 30-second pause, repeated without limit
        // until a cache is created or the thread is interrupted; one failed round takes 5 × 5 + 30
        // = 55 seconds.
        int ATTEMPT_COUNT = 5;
        Cache cache = null;
        try {
            do {
                for (int attempts = 0; attempts < ATTEMPT_COUNT; attempts++) {
                    try {
                        if (logger.isInfoEnabled()) {
                            logger.info("Creating gemfire cache ... Attemp " + (attempts + 1)
                                + " of " + ATTEMPT_COUNT);
                        }
                        // The member joins exactly one group, named after itself.
                        String gemfireGroups = name;
                        logger.info("participating gemfire groups:" + gemfireGroups);
                        // Log and statistics files are named after the member, for example
                        // gemfire_DEBUG_1.log and gemfire_DEBUG_1.gfs under USER_LOG_DIR for
                        // instance 1.
                        String logFile =
                            PlatformConstants.USER_LOG_DIR + File.separator + "gemfire_" + name;
                        // A multicast port of 0 turns off multicast discovery, so peers are found
                        // through the configured locators only.
                        CacheFactory cacheFactory =
                            new SecureCacheFactory()
                                .set("name", name)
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
                                .set("groups", gemfireGroups);

                        String redundancyZone = gemfireProps.getRedundancyZone();
                        // A redundancy zone is set only when one is configured; otherwise Geode's
                        // default applies.
                        if (redundancyZone != null) {
                            cacheFactory.set("redundancy-zone", redundancyZone);
                        }

                        cache = cacheFactory.create();
                        logger.info("Gemfire cache successfully initialized");
                        return cache;
                    } catch (IncompatibleSystemException e) {
                        // An incompatible distributed system is treated as fatal and ends the
                        // process with -1 instead of being retried.
                        logger.error(
                            "Unable to start slice with instance id "
                                + PlatformEnvironment.getProcessInstanceId()
                                + ". Terminating process...\n"
                                + "\t The reason is : " + e.getMessage() + ".", e);

                        PlatformEnvironment.exitSystem(-1);
                    } catch (Exception e) {
                        // Any other failure is logged and uses up one of the attempts in the
                        // current round.
                        logger.error("Can not connect to gemfire: " + e.getMessage(), e);
                    }

                    Thread.sleep(5000);
                }
                if (logger.isInfoEnabled()) {
                    logger.info("Will try again in 30 seconds...");
                }
                Thread.sleep(30000);
            } while (true);
        } catch (InterruptedException e) {
            // An interrupt during any of the sleeps ends the retrying and the process.
            logger.info("Thread interrupted. Terminating ...");
            PlatformEnvironment.exitSystem(-1);
            return null;
        }
    }

    private void setGemfireSystemProperties() {
        System.setProperty("gemfire.disableShutdownHook", "true");
    }

    private void createRegions() {
        // Reads the cache from initParam, so doRun must assign that field before calling this.
        GemfireCommunicator analyticsGemfireCommunicator =
            new GemfireCommunicator(initParam.gemfireCache, false);
        analyticsGemfireCommunicator.createResourceCacheRegion();
        analyticsGemfireCommunicator.createResourceCacheColocatedRegions();
    }

    private void debug() {
        logger.log(CustomLogLevel.information, "Debug started");
        debugResourceCache();
        logger.log(CustomLogLevel.information, "Debug finished");
    }

    private void debugResourceCache() {
        // The region is looked up by name, read at one fixed Integer key, and the entry's toString
        // goes to standard output instead of the log.
        Region<Integer, ResourceCache> region =
            initParam.gemfireCache.getRegion("ANALYTICS_RESOURCE_CACHE_REGION");

        Integer i = 1130;
        ResourceCache resourceCache = region.get(i);
        System.out.println(resourceCache.toString());
    }
}
