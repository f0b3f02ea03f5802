/*
 * Runs one FSDB storage process: it builds the regular and rollup data accessors, the storage
 * thread pool, the data retriever, the query cache, background checkers and a distributed task
 * executor, and publishes the process state to Gemfire. The constructor only records collaborators
 * and creates the Gemfire communicator and the alert manager. start() then loads properties,
 * connects and builds each component in a fixed order, ends by marking the state RUNNING, and
 * exits the JVM on any failure. stop() shuts the components down, stopping the storage thread pool
 * on its own thread and joining it last, and then publishes the DOWN state.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.dt.DTMainThread;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTServer;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.fsdb.availability.AvailabilityCheckerThread;
import com.vmware.vcops.fsdb.cache.QueryCache;
import com.vmware.vcops.fsdb.cache.QueryCacheProperties;
import com.vmware.vcops.fsdb.datareceiver.StorageThreadPool;
import com.vmware.vcops.fsdb.dataretriever.FsdbDataRetriever;
import com.vmware.vcops.fsdb.gemfire.GemfireCommunicator;
import com.vmware.vcops.metrics.ComponentMetrics;
import com.vmware.vcops.metrics.JmxResource;
import com.vmware.vcops.platform.api.IDerivedAttributeService;
import com.vmware.vcops.platform.api.IResourceMetricKeyDataServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.info.GemfireInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.model.common.result.FsdbResourceResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKeyUuidResult;
import com.vmware.vcops.platform.api.statistics.fsdb.FsdbAccessorStatistics;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.fsdb.FsdbState;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.rollup.RollupProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Fills and reads fields declared by FsdbShardingModule (fsdbState, props, rollupProps, the
 * accessors, the storage thread pool, the retriever and the checkers), since none of them are
 * declared here.
 */
public class Fsdb extends FsdbShardingModule
{
	private static final Logger logger = Logger.getLogger(Fsdb.class);

   // FSDB metrics domain
   public static final String FSDB_METRIC_DOMAIN = "com.vmware.vcops.metric.fsdb";

   /** Collect started LDUPlatformStartupInfo object data */
   public final LDUPlatformStartupInfo.FsdbStartupInfo startupInfo;

   /**
    * Built by the constructor, connected in start(), and used to push every fsdbState change to
    * Gemfire.
    */
   private GemfireCommunicator gemfireCommunicator;
   private AvailabilityCheckerThread availabilityCheckerThread;
   /**
    * Stopped in stop() even though this class never starts it.
    */
   private final DTWrapper dtWrapper;
   private DTMainThread dtMainThread = null;
   private IResourceMetricKeyDataServer resourceMetricKeyDataService;
   private IDerivedAttributeService derivedAttributeService;

   // fsdb resource we are running on
   private Integer fsdbResourceId = null;
   /**
    * Like fsdbResourceId above, this is filled lazily from the controller on the first successful
    * lookup and stays null while lookups fail, so later calls retry.
    */
   private UUID fsdbResourceUuid = null;
   /**
    * Created and started by start(); stopped by stop() after the other worker threads.
    */
   private DistributedTaskExecutor taskExecutor;

   // To generate the alert for corrupted FSDB files.
   private FsdbAlertManager fsdbAlertManager;

   /**
    * No disk or network work happens here; everything heavy is deferred to start(). The asserts
    * only take effect when the JVM runs with assertions enabled.
    */
   public Fsdb(InitParam initParam,
               IResourceMetricKeyDataServer resourceMetricKeyDataService,
               IDerivedAttributeService derivedAttributeService,
               DTWrapper dtWrapper) throws Exception
   {
      super(initParam);
      assert initParam != null;
      assert resourceMetricKeyDataService != null;
      assert derivedAttributeService != null;

      // Uses the shared Gemfire cache from initParam; the communicator is not connected until
      // start() calls connect.
      gemfireCommunicator = new GemfireCommunicator(initParam.gemfireCache, false);
      this.startupInfo = new LDUPlatformStartupInfo.FsdbStartupInfo(PlatformEnvironment.getFsdbResourceName());

      this.resourceMetricKeyDataService = resourceMetricKeyDataService;
      this.derivedAttributeService = derivedAttributeService;
      this.dtWrapper = dtWrapper;

      // Create alert manager instance
      fsdbAlertManager = new FsdbAlertManager(initParam.analyticsClient, initParam.gemfireProperties.getShardRedundancyLevel() > 0);
   }

   /**
    * All three clients get the same region, so the FSDB, FSDB-server and DT paths read one shared
    * state.
    */
   public void setFsdbStateRegion(Region<String, FsdbState> fsdbStateRegion)
   {
      // Update region reference for all gemfire clients
      getInitParam().fsdbClient.setFsdbStateRegion(fsdbStateRegion);
      getInitParam().fsdbServerClient.setFsdbStateRegion(fsdbStateRegion);
      getInitParam().dtClient.setFsdbStateRegion(fsdbStateRegion);
   }

   public FsdbState getFsdbState()
   {
      return this.fsdbState;
   }

   public FsdbProperties getFsdbProperties()
   {
      return this.props;
   }

   public RollupProperties getRollupProperties()
   {
      return this.rollupProps;
   }

   public FSDBAccessor getFsdbAccessor()
   {
      return this.fsdbAccessor;
   }

   public FsdbAccessorStatistics getFsdbAccessorStatistics(boolean reset)
   {
      return this.fsdbAccessor.getStatistics(reset);
   }

   public FSDBAccessor getFsdbAccessorRollUp()
   {
      return this.fsdbAccessorRollup;
   }

   public StorageThreadPool getStorageThreadPool()
   {
      return this.storageThreadPool;
   }

   public FsdbDataRetriever getDataRetriever()
   {
      return this.fsdbDataRetriever;
   }

   public QueryCache getQueryCache()
   {
      return this.queryCache;
   }

   public String getRedundancyZone()
   {
      return initParam.gemfireProperties.getRedundancyZone();
   }

   /**
    * Returns null after logging an error when the LDU service has no id, so callers must handle
    * null.
    */
   public LDUID getHomeLDUId()
   {
      LDUID lduId = initParam.lduService.getThisLDUId();
      if (lduId == null)
         logger.error("LDUService.getThisLDUId() returned null.");
      return lduId;
   }

   public InitParam getInitParam()
   {
      return this.initParam;
   }

   public GemfireCommunicator getGemfireCommunicator()
   {
      return this.gemfireCommunicator;
   }

   public DTWrapper getDTWrapper()
   {
      return this.dtWrapper;
   }

   // Publish JMX data
   private static void publishJmxResource(final ILDUEntity fsdbserver)
   {
      // The callable runs on each metric collection and asks the server entity for its current
      // internal slices. The list is copied into an array because the callable must return a
      // Serializable.
      JmxResource resource = JmxResource.newBuilder("vCenter Operations Adapter", "vC-Ops-Fsdb", PlatformEnvironment.getFsdbResourceName())
            .instanceId(PlatformEnvironment.getProcessInstanceId())
            .addMetricDomain(Fsdb.FSDB_METRIC_DOMAIN)
            .collectCallable(new Callable<Serializable>() {
               @Override
               public Serializable call()
               {
                  List<SliceMetricData> result = fsdbserver.collectInternalMetricData().getData();
                  return result.toArray(new SliceMetricData[result.size()]);
               }
            })
            .build();

      ComponentMetrics.publishResourceMBean(resource,
            null);
   }

   /**
    * The order matters. Properties come first because every init step reads props or rollupProps.
    * The current state is published right after connecting. fsdbServer is initialised only once
    * both accessors exist, since it receives them. Any exception is logged and ends the process
    * with exit code -1, and RUNNING is set only on success.
    */
   public void start()
   {
      try
      {
          // A false result is turned into an exception so that it reaches the same exit path as
          // any other failure.
          if (!this.props.loadProperties())
              throw new Exception("Error in load FSDB properties. JVM will be stopped.");

          if (!this.rollupProps.loadProperties())
              throw new Exception("Error in load rollup FSDB properties. JVM will be stopped.");

          // Start time for startupInfo.fsdbStartupDuration. It is taken before the Gemfire
          // connect, so the connect time is counted.
          long currentTime = System.currentTimeMillis();
          // connect to gemfire
          gemfireCommunicator.connect(initParam.gemfireProperties);
          gemfireCommunicator.updateFsdbState(fsdbState);

          // init and start Fsdb synch watcher
          if (props.isFsdbSynchEnabled())
          {
             // The sync watcher is seeded with the resources that the ShardingManager assigns to
             // the current shard.
             Set<Integer> avRes = getAvailableResources();
             fsdbSyncWatcher = new FsdbSyncWatcher(props.getFsdbHome(), avRes);
             fsdbSyncWatcher.start();
          }

          // init Fsdb components
          initRegularFsdb();
          // When rollup is disabled this leaves fsdbAccessorRollup unset, and that value is what
          // fsdbServer receives below.
          initRollupFsdb();
          initDataRetriever();
          initQueryCache();
          initFsdbInactiveResourcesChecker();
          initFsdbDataRetentionManager();

          // init Fsdb server
          fsdbServer.initFsdbServer(fsdbAccessor, fsdbAccessorRollup, resourceMetricKeyDataService, derivedAttributeService);

          // Observe for FSDB files
          availabilityCheckerThread = new AvailabilityCheckerThread(fsdbAccessor);
          availabilityCheckerThread.start();

          // Standalone mode builds and loads its own analytics configuration; otherwise the
          // configuration of the running analytics instance is reused.
          if(initParam.standalone) {
              AnalyticsConfiguration analyticConfig = new AnalyticsConfiguration();
              new DTProperties(analyticConfig);
              analyticConfig.loadProperties();
          }
          else {
              AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
          }
          // The executor is started before DTMainThread, which receives it, and the DTServer
          // handler is registered with the Gemfire function handler in between.
          taskExecutor = new DistributedTaskExecutor("FSDB_GROUP",
                                                     initParam.platformEventSender);
          taskExecutor.start();
          DTServer dtServer = new DTServer();
          initParam.gemfireFunctionHandler.registerHandler(dtServer);
          dtMainThread = new DTMainThread(taskExecutor);
          dtMainThread.start();
          
          // Elapsed milliseconds since the timestamp above; for example, starting at 1000 and
          // reaching here at 4500 records 3500.
          startupInfo.fsdbStartupDuration = System.currentTimeMillis() - currentTime;

          // Publish JMX resource about metrics collected by the Platform for monitoring
          publishJmxResource(fsdbServer.getFsdbServer());

          // Update FSDB state
          fsdbState.setState(FsdbState.State.RUNNING);
     }
     catch (Exception e)
     {
       // Run failed, this mean we will exit the system
       logger.error("Failed to run FSDB: " + e.getMessage());
       logger.info(e.getMessage(), e);
       // The process ends here, so a failed start never leaves a half-built FSDB running.
       PlatformEnvironment.exitSystem(-1);
     }
   }

   @Override
   public void stop()
   {
      logger.info("Fsdb is stopping...");

      // signal FSDB accessors to stop working
      if (this.fsdbAccessor != null)
          this.fsdbAccessor.shutDown();
      if (this.fsdbAccessorRollup != null)
          this.fsdbAccessorRollup.shutDown();

      if (this.fsdbDataRetriever != null)
          this.fsdbDataRetriever.stop();

      // max waiting time for the completion of the current work items before termination
      long waitForWorkItems = TimeUnit.SECONDS.toMillis(15);
      // max waiting time for the termination of the storage threads in STP
      long waitForTermination = TimeUnit.SECONDS.toMillis(60);

      // class to stop STP in a separate thread
      class STPStopper extends Thread {
         /**
          * These are copies of the pool and the two waits, so the thread needs nothing from the
          * enclosing method once it has started.
          */
         final StorageThreadPool stp;
         final long waitForWorkItems;
         final long waitForTermination;

         STPStopper(StorageThreadPool stp, long waitForWorkItems, long waitForTermination)
         {
            this.stp = stp;
            this.waitForWorkItems = waitForWorkItems;
            this.waitForTermination = waitForTermination;
         }

         @Override
         public void run()
         {
            // Runs the pool stop, which waits on both limits, off the calling thread so the
            // remaining components are stopped meanwhile.
            stp.stop(waitForWorkItems, waitForTermination);
         }
      };

      // start a separate thread to stop STPs
      STPStopper stps = null;
      if (this.storageThreadPool != null) {
         stps = new STPStopper(this.storageThreadPool, waitForWorkItems, waitForTermination);
         // stps stays null when there is no pool, and the join below is skipped.
         stps.start();
      }

      if (this.fsdbDataRetentionManager != null)
          this.fsdbDataRetentionManager.signalStopAndWait();

      if (this.fsdbInactiveResourceChecker != null)
          this.fsdbInactiveResourceChecker.signalStopAndWait();

      if(this.dtMainThread != null) {
                 dtMainThread.signalStopAndWait();
      }
      
      if(this.dtWrapper != null) {
          dtWrapper.signalStopAndWait();
      }
      
      //signal Availability thread to stop
      if (this.availabilityCheckerThread != null)
          this.availabilityCheckerThread.signalStopAndWait();

      if (this.fsdbSyncWatcher != null)
          this.fsdbSyncWatcher.signalStopAndWait();

      if (this.queryCache != null)
          this.queryCache.shutdown();
      
      if (taskExecutor  != null)
           taskExecutor.signalStopAndWait();

      logger.info("Waiting to termination of storage thread pools execution");

      try
      {
         // wait until stops STPs
         if (stps != null)
            stps.join();
      }
      catch (InterruptedException e)
      {
         // On interrupt the pool may still be stopping; the finally block publishes DOWN
         // regardless.
         logger.error("InterruptedException received while waiting to termination of storage thread pools execution.");
      }
      finally {
         // set termination FSDB state
         this.fsdbState.setState(FsdbState.State.DOWN);
         // Publishes DOWN through Gemfire, which still has to be connected at this point; that is
         // why close comes after it.
         gemfireCommunicator.updateFsdbState(fsdbState);
      }

      // The Gemfire connection is closed only in standalone mode, after the DOWN state is
      // published. Otherwise it is left open.
      if (initParam.standalone && gemfireCommunicator != null)
         gemfireCommunicator.close();

      // This is logged even when the join above was interrupted.
      logger.info("Fsdb has stopped successfully");
   }

   /**
    * Flushes the cached data of each resource that the accessor reports as cached-inactive at the
    * current time, on a pool of useThreadCount threads (it must be at least 1, or the pool
    * constructor throws). It then defragments the cache once, after every flush has ended. A
    * failed flush is logged and does not stop the others, and the counter counts only successful
    * flushes. If the wait is interrupted, defragmentation is skipped and only the interruption is
    * logged.
    */
   private void defragmentCache(final FSDBAccessorEx accessor, int useThreadCount) throws FSDBException {
      logger.log(CustomLogLevel.information, "Defragmentation of " + (accessor.isRollup ? "Hourly" : "Regular") + " FSDB cache is started");

      final int[] avalRes = accessor.getCachedInactiveResources(System.currentTimeMillis());

      ExecutorService executor = Executors.newFixedThreadPool(useThreadCount);
      final AtomicInteger counter = new AtomicInteger(0);

      for (final int resId : avalRes) {
           executor.execute(new Runnable() {
             @Override
             public void run() {
                  try
                  {
                     accessor.flushCacheData(resId);
                     counter.incrementAndGet();
                  }
                  catch (FSDBException ex)
                  {
                      logger.error(ex.getMessage());
                  }
             }
         });
      }
      // shutdown lets the queued flush tasks finish but accepts no new ones, so awaitTermination
      // below returns true once all of them are done.
      executor.shutdown();

      try {
         // Logs progress once a minute while flushing continues, for example "Flushing 250 of 1000
         // Regular FSDB resources completed".
         while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
            logger.log(CustomLogLevel.information, "Flushing " + counter.get() + " of " + avalRes.length + (accessor.isRollup ? " Hourly" : " Regular") + " FSDB resources completed");
         }
         // Reached only after every flush task has ended, whether it succeeded or failed.
         accessor.defragmentCache();
         logger.log(CustomLogLevel.information, "Defragmentation of " + (accessor.isRollup ? "Hourly" : "Regular") + " FSDB cache is completed");
      }
      catch (InterruptedException e)
      {
        logger.log(CustomLogLevel.information, "Defragmentation of " + (accessor.isRollup ? "Hourly" : "Regular") + " FSDB cache is interrupted");
      }
   }

   /**
    * Normal FSDB is for regular data collection
    * @throws FSDBException
    */
   private void initRegularFsdb() throws FSDBException
   {
       logger.info("Initializing FSDB accessor...");

       FSDBAccessor.FSDBAccessorSettings settings = new FSDBAccessor.FSDBAccessorSettings();
       // Monthly mode and a maxDataBlockCount of 0 apply to the regular accessor only; the rollup
       // accessor uses false and a value from its properties.
       settings.monthlyMode = true;
       settings.growFileBy = props.getFsdbGrowSize();
       settings.fsdbCacheFileSize = props.getFsdbCacheFileSize();
       settings.fsdbCacheCycleCount = props.getFsdbCacheCycleCount();
       settings.activeMetricsTimeCoverage = props.getFsdbActiveMetricsTimeCoverage();
       settings.activeResourceTimeCoverage = props.getFsdbActiveResourceTimeCoverage();
       settings.cacheThreadCount = props.getFsdbSaveThreadCount();
       settings.minFsdbDriveFreeSpace = props.getMinFsdbDriveFreeSpace();
       settings.minFsdbDriveFreeSpacePercentage = props.getMinFsdbDriveFreeSpacePercentage();

       settings.maxDataBlockCount = 0;
       // The second argument is false here and true for the rollup accessor; defragmentCache reads
       // isRollup only to choose its log text.
       this.fsdbAccessor = new FSDBAccessorEx(settings, false);
       this.fsdbAccessor.setDirectories(props.getFsdbHome());

       // Defragmentation runs before the storage thread pool exists, so no incoming data is being
       // stored while it works.
       if (props.isDefragmentCacheOnStartup(false)) {
          defragmentCache(this.fsdbAccessor, props.getFsdbSaveThreadCount());

          props.isDefragmentCacheOnStartup(true);
       }

       // The storage thread pool writes through the regular accessor only.
       this.storageThreadPool = new StorageThreadPool(props, this.fsdbAccessor, "Data storage");
   }

   private void initRollupFsdb() throws Exception
   {
       // When rollup is disabled no accessor is created, and later calls on the rollup path must
       // cope with a null accessor.
       if (rollupProps.isRollupEnabled())
       {
           logger.info("Initializing Rollup FSDB accessor...");
           logger.log(CustomLogLevel.information, "Rollup data collection is enabled...");

           FSDBAccessor.FSDBAccessorSettings settings = new FSDBAccessor.FSDBAccessorSettings();
           settings.monthlyMode = false;
           settings.fsdbCacheFileSize = rollupProps.getFsdbCacheFileSize();
           settings.fsdbCacheCycleCount = rollupProps.getFsdbCacheCycleCount();
           settings.maxDataBlockCount = rollupProps.getMaxDataBlockCount();
           settings.cacheThreadCount = rollupProps.getFsdbSaveThreadCount();
           // The free-space limits come from the regular FSDB properties, so both accessors apply
           // the same drive thresholds.
           settings.minFsdbDriveFreeSpace = props.getMinFsdbDriveFreeSpace();
           settings.minFsdbDriveFreeSpacePercentage = props.getMinFsdbDriveFreeSpacePercentage();
           settings.activeResourceTimeCoverage = 2;
           this.fsdbAccessorRollup = new FSDBAccessorEx(settings, true);
           this.fsdbAccessorRollup.setDirectories(rollupProps.getFsdbHome());
       }
   }

   /**
    * After this call updateRollupProperties reports an error and stop() skips the rollup accessor.
    */
   public void disableRollupFsdb()
   {
       rollupProps.setRollupEnabled(false);
       this.fsdbAccessorRollup = null;
   }

   private void initDataRetriever() throws Exception {
       fsdbDataRetriever = new FsdbDataRetriever("Data Retriever");
   }

   private void initQueryCache() throws Exception {
       queryCache = new QueryCache();
   }

   /**
    * Each background checker is started as soon as it is built.
    */
   private void initFsdbInactiveResourcesChecker() throws Exception {
       fsdbInactiveResourceChecker = new FsdbInactiveResourceChecker();
       fsdbInactiveResourceChecker.start();
   }

   private void initFsdbDataRetentionManager() throws Exception {
       fsdbDataRetentionManager = new FsdbDataRetentionManager();
       fsdbDataRetentionManager.start();
   }

   /**
    * A null or empty input returns an empty result. The new settings go to the live accessor
    * first, and the properties are stored only if that succeeds. An FSDBException leaves the
    * stored properties untouched and adds a localized error to the result.
    */
   public PlatformResult updateFsdbProperties(Properties properties)
   {
      PlatformResult result = new PlatformResult();
      if (properties != null && !properties.isEmpty())
      {
         FSDBAccessor.FSDBAccessorSettings settings = FsdbProperties.getFsdbAccessorSettings(properties);
         try
         {
            fsdbAccessor.updateSettings(settings);
            result = this.props.updateAndStoreProperties(properties);
         }
         catch (FSDBException e)
         {
            LocalizedMsg lmsg = LocalizedMsg._tr("Failed to update fsdb properties for %1",
                  new Object[]{PlatformEnvironment.getFsdbResourceName()});
            result.addErrorMessage(lmsg);
         }
      }
      return result;
   }

   public PlatformResult updateRollupProperties(Properties properties)
   {
      PlatformResult result = new PlatformResult();
      if (properties != null && !properties.isEmpty())
      {
         FSDBAccessor.FSDBAccessorSettings settings = RollupProperties.getFsdbAccessorSettings(properties);
         // Rejects the update when no rollup accessor exists, because rollup is disabled or was
         // never initialised.
         if (fsdbAccessorRollup == null)
         {
            result.addErrorMessage(LocalizedMsg._tr("Failed to update rollup properties for %1",
                  new Object[]{PlatformEnvironment.getFsdbResourceName()}));
            return result;
         }
         try
         {
            fsdbAccessorRollup.updateSettings(settings);
            result = this.rollupProps.updateAndStoreProperties(properties);
         }
         catch (FSDBException e)
         {
            result.addErrorMessage(LocalizedMsg._tr("Failed to update rollup properties for %1",
                  new Object[]{PlatformEnvironment.getFsdbResourceName()}));
         }
      }
      return result;
   }

   /**
    * Stores the values through a fresh QueryCacheProperties object; the running queryCache object
    * is not called here.
    */
   public PlatformResult updateQueryCacheProperties(Properties properties)
   {
      PlatformResult result = new PlatformResult();
      if (properties != null && !properties.isEmpty())
      {
         QueryCacheProperties props = new QueryCacheProperties();
         result = props.updateAndStoreProperties(properties);
      }
      return result;
   }

   public GemfireInfo getGemfireInfo()
   {
      // Adds region information for the resource shards region when it exists, so the result
      // reflects this member's shards.
      GemfireInfo info = gemfireCommunicator.getGemfireInfo();
      // include information about shards for current member
      Region<Integer, List<ResourceShardState>> resourceShardsRegion = initParam.resourceShardNameCache.getResourceShardsRegion();
      if (resourceShardsRegion != null)
      {
         info.putRegionInfo(new GemfireInfo.RegionInfo(resourceShardsRegion));
      }
      return info;
   }

   public FsdbSyncWatcher getFsdbSynchWatcher()
   {
       return this.fsdbSyncWatcher;
   }

   public FsdbDataRetentionManager getFsdbDataRetentionManager()
   {
       return this.fsdbDataRetentionManager;
   }

    @Override
    public void prepareForSynch() {
        // Publishes the state that the superclass has just changed, so other members see the
        // transition.
        super.prepareForSynch();
        gemfireCommunicator.updateFsdbState(fsdbState);
    }

    @Override
    public void finaliseSynch() {
        // Publishes the state left by the superclass once the synch has finished.
        super.finaliseSynch();
        gemfireCommunicator.updateFsdbState(fsdbState);
    }
    public DTMainThread getDTMainThread() {
        return this.dtMainThread;
    }

    /**
     * Return fsdb resource id for current FSDB
     */
    public Integer getFsdbResourceId() {
        // Returns the cached id after the first success; a failed or missing controller lookup
        // returns null and is retried on the next call.
        if (fsdbResourceId != null) {
            return fsdbResourceId;
        }
        if (initParam.controllerClient != null) {
            FsdbResourceResult fsdbResourceResult = initParam.controllerClient
                    .getFsdbResourceId(PlatformEnvironment.getProcessInstanceId());
            if (fsdbResourceResult.isSucceededCompletely()) {
                fsdbResourceId = fsdbResourceResult.getFsdbResourceId();
                return fsdbResourceId;
            }
        }
        return null;
    }
    
    /**
     * Return fsdb Controller resource uuid for current FSDB
     */
    public UUID getFsdbResourceUuid() {
        if (fsdbResourceUuid != null) {
            return fsdbResourceUuid;
        }
        if (initParam.controllerClient != null) {
            // Resolves the id first, which caches it in fsdbResourceId; without an id the uuid
            // stays null.
            if (fsdbResourceId == null) {
                getFsdbResourceId();
            }
            // get fsdb resource uuid
            if (fsdbResourceId != null) {
                ResourceKeyUuidResult resourceKeyUuidResult = initParam
                        .controllerClient.getResourceKeyUuidByInternalId(fsdbResourceId);
                if (resourceKeyUuidResult.isSucceededCompletely()) {
                    fsdbResourceUuid = resourceKeyUuidResult.getResourceKeyUuid().resourceUuid;
                }
            }
        }
        return fsdbResourceUuid;
    }
    
    public DistributedTaskExecutor getDistributedTaskExecutor() {
        return taskExecutor;
    }

    private Set<Integer> getAvailableResources()
    {
       // This is the same shard resource set that start() uses to seed the sync watcher.
       ShardingManager sm = ShardingManager.getShardingManager();
       return sm.getCurrentShardResources();
    }

    /**
     * Get Fsdb Alert manager instance
     * @return the alert manager for corrupted FSDB files
     */
    public FsdbAlertManager getFsdbAlertManager()
    {
        return fsdbAlertManager;
    }

    /**
     * The alert is always raised. The resource is marked corrupt for sync only when the file was
     * repaired and a sync watcher exists, which is only when synch is enabled.
     */
    public void generateAlertForCorruptedFile(int resourceId, String fileName, boolean isRepaired, boolean isRollup)
    {
       getFsdbAlertManager().generateAlertForCorruptedFile(resourceId, fileName, isRepaired, isRollup);
       if (isRepaired && fsdbSyncWatcher != null)
       {
           fsdbSyncWatcher.markAsCorrupt(resourceId);
       }
    }
}
