/*
 * Connects an FSDB data-access server and a management server to the sharding framework, and moves
 * one resource's time-series data between shards. Synchronizing first asks for the resource's gap
 * timestamp. It then walks from that time to now in UTC calendar-month windows, and within each
 * window in chunks of metric ids; each chunk's data points are flattened into parallel observation
 * arrays and written on the other side. Copying sends stored file contents, or cached
 * observations, to a target instance. Merging re-keys every metric of one resource onto another
 * resource id. The accessor, pool, retriever and retention-manager fields are not assigned in this
 * class, so they must be set before copyResource or mergeResources runs.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.FsdbFile;
import com.galvarex.alive.FSDB.FsdbFileList;
import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.FSDB.MetricDataReturnMap;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.fsdb.cache.QueryCache;
import com.vmware.vcops.fsdb.datareceiver.StorageThreadPool;
import com.vmware.vcops.fsdb.dataretriever.FsdbDataRetriever;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.AvailableResources;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbState;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.FsdbConstants;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SyncResDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;
import com.vmware.vcops.platform.common.sharding.IShardingModule;
import com.vmware.vcops.platform.common.sharding.IShardingServer;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import com.vmware.vcops.rollup.RollupProperties;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

/**
 * Gives fixed answers for the framework's capability queries (synchronization, rebalance and merge
 * are all supported) and leaves stop to subclasses.
 */
public abstract class FsdbShardingModule implements IShardingModule {
   private static final Logger logger = Logger.getLogger(FsdbShardingModule.class);

   protected final InitParam initParam;
   /**
    * Starts in INITIALIZING; prepareForSynch and finaliseSynch move it to SYNCHING and then
    * RUNNING, and nothing else in this class changes it.
    */
   protected final FsdbState fsdbState;
   protected final FsdbDaServer fsdbServer;
   protected final FsdbManagementServer fsdbManagementServer;
   
   /**
    * Used by copyResource to flush cached data, list a resource's files and read their bytes.
    */
   protected FSDBAccessorEx fsdbAccessor;
   protected FSDBAccessorEx fsdbAccessorRollup;
   /**
    * copyResource reads a resource's cached observations from this pool.
    */
   protected StorageThreadPool storageThreadPool;
   /**
    * mergeResources reads all of the source resource's data through this retriever.
    */
   protected FsdbDataRetriever fsdbDataRetriever;
   protected QueryCache queryCache;
   protected FsdbInactiveResourceChecker fsdbInactiveResourceChecker;
   /**
    * Only used when rollup is enabled, to convert a resource's rollup files before it is copied or
    * merged.
    */
   protected FsdbDataRetentionManager fsdbDataRetentionManager;
   /**
    * Supplies the sync switch, the metric-chunk size and the start-time variance in hours.
    */
   protected final FsdbProperties props = new FsdbProperties();
   /**
    * Decides whether convertResource does anything.
    */
   protected final RollupProperties rollupProps = new RollupProperties();
   protected FsdbSyncWatcher fsdbSyncWatcher = null;   
   
   
   /**
    * Both servers are built here and held in final fields, so getServer and getAdditionalServers
    * have objects to return before init or doRun is called.
    */
   public FsdbShardingModule(InitParam initParam) {
      this.initParam = initParam;
      this.fsdbState = new FsdbState( FsdbState.State.INITIALIZING ) ;
      this.fsdbServer = new FsdbDaServer();
      this.fsdbManagementServer = new FsdbManagementServer();
   }
   
   /**
    * The tracer name joins the home LDU id, the FSDB resource name, this class's simple name and
    * the method name with dots, for example ending in ".FsdbShardingModule.mergeResources".
    */
   private PlatformTracer newTracer( String methodName ){
      return new PlatformTracer( FsdbMain.fsdb.getHomeLDUId() + "." + PlatformEnvironment.getFsdbResourceName() + "." + FsdbShardingModule.class.getSimpleName()+ "." + methodName ) ;
   }
   
   @Override
   public String getModuleName() {
      return PlatformEnvironment.getFsdbInstanceName();
   }
   
   /**
    * Returns the same instance name as getModuleName.
    */
   public String getGemfireServerName() {
      return PlatformEnvironment.getFsdbInstanceName();
   }
   
   /**
    * Does nothing; the cache and data path are ignored here.
    */
   public void init(Cache cache, String dataPath ) {
   }
   
   public IShardingServer getServer() {
      return fsdbServer;
   }
   
   public Collection<Object> getAdditionalServers() {
      // The management server comes first, then the inner FSDB server held by the data-access
      // server.
      return Arrays.asList(fsdbManagementServer, fsdbServer.getFsdbServer());
   }
   
   /**
    * Does nothing.
    */
   public void doRun() {
   }
   
   public abstract void stop();
   
   public boolean supportsSynchronization() {
      return true;
   }
   
   
   public boolean supportsRebalance(){
      return true;
   }
   
   public boolean supportMergeResource(){
      return true;
   }
   
   /**
    * Pushes this shard's data for resId to srcShardId. The remote side's gap timestamp is read
    * first. If it is not the up-to-date marker, the local data from that time onward is sent and
    * the remote copy is then marked synchronized. When sync is disabled in the properties, the
    * method does nothing. Every exception is logged and rethrown to the caller.
    */
   public void synchronizeRemote(String srcShardId, int resId) throws Exception {
      try {
         if (props.isFsdbSynchEnabled()){
             
             ResourceFsdbGapResult syncInfo = initParam.fsdbClient.getResourceFsdbGaps(srcShardId, resId);
             
             // A failed gap query stops the push before any data is read.
             if (!syncInfo.isSucceededCompletely()) {
                 throw new Exception("Failed to get resource gaps: " + syncInfo.getErrorMessage());
             }
             
             if (syncInfo.regularLastUpdateTimeStamp != FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE ) {
                 synchronizeRemoteFsdb(srcShardId, resId, syncInfo.regularLastUpdateTimeStamp);
                 
                 // Marking is reached only when every window and chunk was sent without an
                 // exception; a failed mark is only logged as a warning and does not throw.
                 PlatformResult markSyncResult = initParam.fsdbClient.markAsSynchronized(srcShardId, resId);
                 if (markSyncResult.anyFailure())
                 {
                     logger.warn(markSyncResult.formatErrorMessage("markAsSynchronized failed for remote resource " + resId)); 
                 }
             }
         }
      } catch (Exception ex) {
         logger.error("Failed to synchronize resource on remote shard. ResId "
               + resId + " ShardName:" + srcShardId + " Reason: " + ExceptionUtils.getMessage(ex));
         throw ex;
      }
   }

   /**
    * The start time is adjusted by validateStartTime, and the end is fixed to the current time
    * once, so every window shares the same upper bound. The metric list comes from the local
    * server. The request passes 0 as its end, the same value the time iterator gives its last
    * range.
    */
   private void synchronizeRemoteFsdb(String srcShardId, int resId, long regularGapTimeStamp) throws Exception {
      if (logger.isInfoEnabled()) {
         logger.info("processing fsdb resource remote data sync. ResId:" + resId);
      }
      regularGapTimeStamp = validateStartTime(resId, true, regularGapTimeStamp);
   
      long regularGapEndTimeStamp = System.currentTimeMillis();

      AvailableMetricsRequest avMetricsRequest = new AvailableMetricsRequest(
            resId);

      avMetricsRequest.setTimeRange(regularGapTimeStamp, 0);
      avMetricsRequest.setIdWithMask(true);
      AvailableMetrics amResult = fsdbServer.getAvailableMetrics(avMetricsRequest);
      
      if (amResult.isSucceededCompletely()) {
         long[] metricIds = amResult.getMetrics();

         // A null or empty metric list means there is nothing to send; the method returns normally
         // and the caller still marks the resource synchronized.
         if (metricIds != null && metricIds.length > 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("metric count to sync remote data is:"
                     + metricIds.length + " ResId:" + resId);
            }
            
            // If the adjusted start is not before now, the iterator yields no ranges and nothing
            // is sent.
            FSDBDataTimeIterator timeIt = new FSDBDataTimeIterator(regularGapTimeStamp, regularGapEndTimeStamp);
            TimeRange timeRange = null;
            while (timeIt.hasNext()){
                timeRange = timeIt.next();
                // next only returns null after hasNext is false, so this holds inside the loop.
                assert timeRange != null;
                synchronizeRemoteFsdb(srcShardId, resId, metricIds, timeRange.startTime, timeRange.endTime);
            }
         }
      } else {
          throw new Exception("Failed to get available metrics :" + amResult.getErrorMessage());
      }
   }

   /**
    * For one time window, reads each chunk of metric ids from the local FSDB server at low
    * priority and sends the flattened points to srcShardId. The first failed read or send throws.
    * That aborts the remaining chunks and windows, but chunks already sent stay on the remote
    * side.
    */
   private void synchronizeRemoteFsdb(String srcShardId, int resId, long[] metricIds, long regularGapTimeStamp, long regularGapEndTimeStamp) throws Exception {
       int syncMetricPerChunk = props.getFsdbSyncMetricPerChunk();
       PlatformResult syncResult;
       FSDBMetricIdIterator idIt = new FSDBMetricIdIterator(syncMetricPerChunk, metricIds);
      
       while (idIt.hasNext()) {
           long[] metrics = idIt.next();
         
           if (logger.isDebugEnabled()) {
               // The count logged is the total number of metric ids, not the size of this chunk.
               logger.debug("processing next chunk of fsdb remote data sync ResId:"
                + resId + " StartTime:" + regularGapTimeStamp + " EndTime:"
                + regularGapEndTimeStamp + " MericCount: " + metricIds.length);
           }
         
           MetricDataRequest metricDataRequest = new MetricDataRequest(FsdbConstants.Priority.Low, resId, metrics);
           metricDataRequest.setTimeRange(regularGapTimeStamp, regularGapEndTimeStamp);
         
           DataPointMapResult metricDataForResource = fsdbServer.getFsdbServer().getMetricData(metricDataRequest);
         
           if (!metricDataForResource.isSucceededCompletely()) {
               throw new Exception("Failed to get raw data from fsdb:" + metricDataForResource.getErrorMessage());
           }
         
           Observations observations = toObservations(metricDataForResource.getDataPointsMap());

           // A chunk with no data points at all flattens to null and is skipped without a send.
           if (observations != null) {
              syncResult = initParam.fsdbServerClient.addSyncData(
                     srcShardId, new SyncResDataRequest(resId, observations));
              if (syncResult.anyFailure()) {
                  throw new Exception(
                    "Failed to add syncData observation to fsdb:"
                    + syncResult.getErrorMessage());
              }
         }
      }
   }

   /**
    * Pulls data for resId from srcShardId into this shard, in the opposite direction to
    * synchronizeRemote. If the local gap query does not succeed completely, the method returns
    * silently, with no alert and no exception. A failed mark raises a failed-sync alert, a
    * successful mark cancels it, and any exception raises the alert and is rethrown.
    */
   public void synchronizeOwn(int resId, String srcShardId) throws Exception {
      if (props.isFsdbSynchEnabled()){
          
          ResourceFsdbGapResult syncInfo = fsdbServer.getFsdbServer().getResourceFsdbGaps(resId);
          if (syncInfo.isSucceededCompletely()) {
              try {
                  if (syncInfo.regularLastUpdateTimeStamp != FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE ) {
                      synchronizeOwnFsdb(srcShardId, resId, syncInfo.regularLastUpdateTimeStamp);
                      
                      PlatformResult markSyncResult = fsdbServer.getFsdbServer().markAsSynchronized(resId);
                      if (markSyncResult.anyFailure()) {
                          logger.warn(markSyncResult.formatErrorMessage("markAsSynchronized failed for own resource:" + resId + " regular FSDB: "));
                          FsdbMain.fsdb.getFsdbAlertManager().generateAlertForFailedSync(resId, false);
                      } else {
                          FsdbMain.fsdb.getFsdbAlertManager().cancelAlertAfterSuccessfulSync(resId, false);
                      }
                  }
              }
              catch (Exception ex) {
                  logger.error("Failed to synchronize own resource with shard. ResId "
                        + resId + " ShardName:" + srcShardId + " Reason: " + ExceptionUtils.getMessage(ex));
                  FsdbMain.fsdb.getFsdbAlertManager().generateAlertForFailedSync(resId, false);
                  throw ex;
              }
          }
      }
   }
   
   /**
    * Same flow as synchronizeRemoteFsdb, except that the metric list is asked of the source shard
    * through the server client rather than read locally.
    */
   private void synchronizeOwnFsdb(String srcShardId, int resId, long regularGapTimeStamp) throws Exception {
       if (logger.isInfoEnabled()) {
           logger.info("processing fsdb resource own data sync. ResId:" + resId);
       }
       
       regularGapTimeStamp = validateStartTime(resId, false, regularGapTimeStamp);
       
       long regularGapEndTimeStamp = System.currentTimeMillis();
 
       AvailableMetricsRequest avMetricsRequest = new AvailableMetricsRequest(resId);
      
       avMetricsRequest.setTimeRange(regularGapTimeStamp, 0);
       avMetricsRequest.setIdWithMask(true);
       AvailableMetrics amResult = initParam.fsdbServerClient.getAvailableMetrics(srcShardId, avMetricsRequest);
       
       if (amResult.isSucceededCompletely()) {
           long[] metricIds = amResult.getMetrics();
      
           if (metricIds != null && metricIds.length > 0) {
               if (logger.isDebugEnabled()) {
                   logger.debug("metric count to sync of own data is:" + metricIds.length + " ResId:" + resId);
               }
               
               FSDBDataTimeIterator timeIt = new FSDBDataTimeIterator(regularGapTimeStamp, regularGapEndTimeStamp);
               TimeRange timeRange = null;
               while (timeIt.hasNext()){
                   timeRange = timeIt.next();
                   assert timeRange != null;
                   synchronizeOwnFsdb(resId, metricIds, srcShardId, timeRange.startTime, timeRange.endTime);
               }
           }
       } else {
         throw new Exception("Failed to get available metrics from fsdb: "+ amResult.getErrorMessage());
       }
   }

   /**
    * Reads each chunk from srcShardId through the server client and stores it locally with
    * addSyncData. As on the remote path, the first failure throws and leaves earlier chunks
    * stored.
    */
   private void synchronizeOwnFsdb(int resId, long[] metricIds, String srcShardId, long regularGapTimeStamp, long regularGapEndTimeStamp) throws Exception {
       int syncMetricPerChunk = props.getFsdbSyncMetricPerChunk();
       PlatformResult syncResult;
       FSDBMetricIdIterator idIt = new FSDBMetricIdIterator(syncMetricPerChunk, metricIds);
      
       while (idIt.hasNext()) {
           long[] metrics = idIt.next();
         
           if (logger.isDebugEnabled()) {
               logger.debug("processing next chunk of fsdb own data sync ResId:"
                + resId + " StartTime:" + regularGapTimeStamp + " EndTime:"
                + regularGapEndTimeStamp + " MericCount: " + metricIds.length);
           }
         
           MetricDataRequest metricDataRequest = new MetricDataRequest(FsdbConstants.Priority.Low, resId, metrics);
           metricDataRequest.setTimeRange(regularGapTimeStamp, regularGapEndTimeStamp);
         
           DataPointMapResult metricDataForResource = initParam.fsdbServerClient.getMetricData(srcShardId, metricDataRequest);
         
           if (!metricDataForResource.isSucceededCompletely()) {
               throw new Exception("Failed to get raw data from fsdb: " + metricDataForResource.getErrorMessage());           
           }
         
           Observations observations = toObservations(metricDataForResource.getDataPointsMap());

           if (observations != null) {
              syncResult = fsdbServer.getFsdbServer().addSyncData(
                     new SyncResDataRequest(resId, observations));
              if (syncResult.anyFailure()) {
                  throw new Exception("Failed to add sync data to fsdb: "  + syncResult.getErrorMessage());   
              }
         }
      }
   }
   
   /**
    * A start below the minimum sync time is clamped to that minimum, and the variance is not
    * subtracted. Otherwise the configured variance in hours is subtracted, and the result is
    * clamped again. For example, with a variance of 2, a start T becomes T minus 7,200,000 ms,
    * unless that falls below the minimum.
    */
   private long validateStartTime( int resId, boolean isRemote, long startSyncTimeStamp ) {
      if( startSyncTimeStamp < FsdbSyncWatcher.MIN_FSDB_SYNC_TIME ) {
         logger.warn("Start sync time for"  +
                     (isRemote ? " remote ": " own ")+
                     "resource is less than allowed minimum FSDB sync time. ResId: " + resId 
                         + ", Start sync time:  " + startSyncTimeStamp + " Data sync will be performed starting from: " + FsdbSyncWatcher.MIN_FSDB_SYNC_TIME );
         return FsdbSyncWatcher.MIN_FSDB_SYNC_TIME;
      }
      
      startSyncTimeStamp -= TimeUnit.HOURS.toMillis(props.getFsdbSyncTimeVariance());
      
      if( startSyncTimeStamp < FsdbSyncWatcher.MIN_FSDB_SYNC_TIME ) {
         startSyncTimeStamp = FsdbSyncWatcher.MIN_FSDB_SYNC_TIME;
      }
      
      if( logger.isInfoEnabled() ) {
         logger.info("Sync start time for" +
                     (isRemote ? " remote ": " own ")+
                     "resource: " + resId + " is: " + startSyncTimeStamp );
      }
      
      return startSyncTimeStamp;
   }
   
   
   /**
    * Flattens a metric-id-to-points map into three parallel arrays in two passes: the first sums
    * the point counts to size the arrays, and the second fills them in the same iteration order.
    * For example, metric 5 with 2 points and metric 7 with 3 points gives attrIds [5,5,7,7,7],
    * with the matching timestamps and values. A null map, or one with zero points in total,
    * returns null.
    */
   private Observations toObservations(Map<Long, DataPointList> dataPointMap) {
      Observations observations = null;
      if (dataPointMap != null) {
         int length = 0;
         for (Map.Entry<Long, DataPointList> entry : dataPointMap.entrySet()) {
            length += entry.getValue().getTimeStamps().length;
         }

         if (length > 0) {
            long[] attrIds = new long[length];
            long[] timestamps = new long[length];
            double[] values = new double[length];
            int index = 0;

            for (Map.Entry<Long, DataPointList> entry : dataPointMap.entrySet()) {
               long metricId = entry.getKey();
               DataPointList dataPointList = entry.getValue();
               // Each list's values array must be at least as long as its timestamps, or the copy
               // below throws.
               double[] curVal = dataPointList.getValues();
               long[] curTime = dataPointList.getTimeStamps();
               int curLength = curTime.length;
               // The metric id is repeated once per point, so the index into all three arrays
               // refers to the same observation.
               Arrays.fill(attrIds, index, index + curLength, metricId);
               System.arraycopy(curTime, 0, timestamps, index, curLength);
               System.arraycopy(curVal, 0, values, index, curLength);
               index += curLength;
            }
            observations = new Observations(attrIds, timestamps,
                  values);
         }
      }
      return observations;
   }

   /**
    * Builds the same parallel-array layout from a MetricDataReturnMap, with the same null result
    * for a null map or zero points.
    */
   private Observations toObservations(MetricDataReturnMap metricDataReturnMap) {
      Observations observations = null;
      
      if (metricDataReturnMap != null) {
         int length = 0;
         for (MetricDataReturn metricDataReturn : metricDataReturnMap.values()) {
            length += metricDataReturn.getTimeStamp().length;
         }

         if (length > 0) {
            long[] attrIds = new long[length];
            long[] timestamps = new long[length];
            double[] values = new double[length];
            int index = 0;

            for (Map.Entry<Long, MetricDataReturn> entry : metricDataReturnMap.entrySet()) {
               long metricId = entry.getKey();
               MetricDataReturn dataPointList = entry.getValue();
               double[] curVal = dataPointList.getValue();
               long[] curTime = dataPointList.getTimeStamp();
               int curLength = curTime.length;
               Arrays.fill(attrIds, index, index + curLength, metricId);
               System.arraycopy(curTime, 0, timestamps, index, curLength);
               System.arraycopy(curVal, 0, values, index, curLength);
               index += curLength;
            }
            observations = new Observations(attrIds, timestamps, values);
         }
      }
      return observations;
   }
  
   /**
    * Copies a resource to the FSDB instance of destShardId. Rollup files are converted first and
    * cached data is flushed, so the file listing includes it. Each file is then sent with the
    * cached observations attached. With no files, the cached observations alone are sent if there
    * are any. With neither, nothing is sent and no error is raised. The first failed send throws,
    * and files already sent remain at the target.
    */
   public void copyResource(Integer resId, String destShardId) throws Exception
   {
       // The shard id is mapped to its instance id, and from that to the target FSDB instance
       // name.
       String destShardInstance = PlatformEnvironment.getShardInstanceId(destShardId);
       String targetFsdb = PlatformEnvironment.constructFsdbInstanceName(destShardInstance);
       convertResource(resId);
       // Flushing must come before getFsdbFiles, or data still held in the cache would be missing
       // from the listed files.
       fsdbAccessor.flushCacheData(resId.intValue());
       
       FsdbFileList fileList = fsdbAccessor.getFsdbFiles(resId.intValue(), 0, 0);
       Observations oldData = storageThreadPool.getObservations(resId,false);
       
       if (!fileList.isEmpty()){
           for (FsdbFile file : fileList){
               byte[] rawData = fsdbAccessor.getFileContent(resId.intValue(), file.getFileName());
               PlatformResult result = initParam.fsdbClient.saveFileContent(file.getResourceId(), file.getFileName(), file.getModTime(), targetFsdb, rawData, oldData);
               if (result.anyFailure()){
                   throw new Exception("Failed to copy resource, id = " + resId.toString());
               }
           }
       } else {
           if (oldData != null){
               PlatformResult result = initParam.fsdbClient.saveObservationsOnServer(targetFsdb, oldData);
               if (result.anyFailure()){
                   throw new Exception("Failed to copy resource, id = " + resId.toString());
               }
           }
       }
       
   }
   
   public void deleteResource(Integer resId) throws Exception
   {
       // Uses the same 0, 0 arguments as deleteAllResources.
       fsdbServer.deleteFile(resId, 0, 0);
   }
   
   /**
    * A fromResId of -1 merges nothing and returns an empty result with its tracer. If conversion
    * or the merge throws, the result is replaced by a new DataPointMapResult that carries only
    * that error, so anything already merged into the earlier result is dropped. The tracer is
    * ended and attached on every path.
    */
   public PlatformResult mergeResources(int fromResId, int toResId,
         ResourceKey targetResourceKey) {
      PlatformTracer tracer = newTracer( "mergeResources" ) ;

      PlatformResult result = new PlatformResult() ;
      if( fromResId != -1 ) {
         try {
             convertResource(fromResId);
             mergeResources(fromResId, toResId, result, tracer);
         }
         catch( Exception ex ) {
            LocalizedMsg error = LocalizedMsg._tr("Failed to mergeResources: %1", new Object[] { ExceptionUtils.getMessage(ex) } ) ;
            logger.error( error.toString() ) ;
            logger.info( null, ex ) ;
            result = new DataPointMapResult() ;
            result.addError( new PlatformError(error, 0 ) ) ;
         }
      }
      assert( result != null ) ;
      result.setTracer(tracer.end()) ;
      return result;
   }
   
   private void convertResource(int resId) throws Exception{
       if (rollupProps.isRollupEnabled()){
           fsdbDataRetentionManager.convertRollupFileForResource(resId);
       }
   }
   
  /**
   * Reads the source resource's data, re-keys each metric id onto toResId, flattens it and saves
   * it under toResId. Save results and tracers are merged into the caller's result. A failed read
   * copies its errors into that result instead of throwing.
   */
  private void mergeResources(int fromResId, int toResId,  PlatformResult result,  PlatformTracer tracer) {
     if( logger.isInfoEnabled() ) {
         logger.debug("mergeResources started for resource = " + fromResId);
     }

     MetricDataRequest request = new MetricDataRequest(FsdbConstants.Priority.Low, fromResId, null);
     DataPointMapResult requestResult = fsdbDataRetriever.getMetricData(request);
     tracer.add( requestResult.getTracer() ) ;

     if( requestResult.isSucceededCompletely() ) {
        Map<Long, DataPointList> dataPointMap = requestResult.getDataPointsMap();
        if( dataPointMap != null && !dataPointMap.isEmpty() ) {
           Map<Long, DataPointList> convertedIdMap = new HashMap<Long, DataPointList>(dataPointMap.size());
           for( Map.Entry<Long, DataPointList> entry : dataPointMap.entrySet() ) {
              // The attribute key part is kept and only the resource part of the id changes. If
              // two source ids convert to the same id, the later map entry overwrites the earlier
              // one.
              int attrKeyId = CommonUtils.getAttributeKeyId(entry.getKey());
              long convertedId = CommonUtils.convertToMetricId(toResId, attrKeyId);
              convertedIdMap.put(convertedId, entry.getValue());
          }
        
           Observations observations = toObservations(convertedIdMap);
           if (observations != null) {
              PlatformResult saveObsrvResult = initParam.fsdbClient.saveObservations( toResId, observations) ;
              tracer.add( saveObsrvResult.getTracer() ) ;
              result.merge( saveObsrvResult ) ;
           } else {
              if (logger.isDebugEnabled()) {
                  logger.debug("observations is null for resource = " + fromResId);
              }
           }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("no data points for resource = " + fromResId);
            }
        }
     } else {
        logger.error("error getting data points for resource = " + fromResId + ": " + requestResult);
        // The caller's result carries these errors, so mergeResources reports the failure without
        // catching an exception.
        result.addErrors(requestResult.getErrors());
     }

     if( logger.isDebugEnabled() ) {
         logger.debug("mergeResources finished for resource = " + fromResId);
     }
  }

  // Splits the metric ids into chunks of chunkSize; a non-positive or too large chunkSize yields the whole array at once.
  static class FSDBMetricIdIterator
   {
      public final long[] metricIds ;
      public final int chunkSize ;
      private int curPos ;
      
      FSDBMetricIdIterator(int chunkSize,long[] metricIds)
      {
         this.chunkSize = chunkSize ;
         this.metricIds = metricIds ;
         this.curPos = 0 ;
      }
      
      public boolean hasNext()
      {
         // Throws if metricIds is null; both sync callers check for null before building the
         // iterator.
         return curPos < metricIds.length ;
      }
      
      public long[] next()
      {
         long[] nextChunk = null ;
         
         if (this.hasNext())
         {
            // A chunk size of 10 ids and 4 per chunk gives chunks of 4, 4 and 2.
            if (this.chunkSize > 0 && this.chunkSize < metricIds.length)
            {
               // The last chunk takes only what remains, so the copy never reads past the end of
               // the array.
               int shift = curPos + chunkSize < metricIds.length ? chunkSize : metricIds.length - curPos ;
               nextChunk = new long[shift] ;
               System.arraycopy(this.metricIds, this.curPos, nextChunk, 0, shift );
               curPos = curPos + shift ;
            }
            else
            {
               // The caller gets the same array object, not a copy, and iteration ends after this
               // single chunk.
               nextChunk = metricIds ;
               curPos = metricIds.length ;
            }
         }
         // Returns null once every id has been handed out.
         return nextChunk ;
      }
   } 
  
  // Walks from startTime to endTime in UTC calendar-month steps; the last range has an end time of 0.
  static class FSDBDataTimeIterator
  {
     public final long startTime ;
     public final long endTime ;
     private Calendar curTime ;
     
     public FSDBDataTimeIterator( long startTime, long endTime )
     {
        this.startTime = startTime ;
        this.endTime = endTime ;
        // Month boundaries are computed in UTC, so they do not depend on the JVM's default time
        // zone.
        curTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")) ;
        curTime.setTimeInMillis(startTime);
     }
     
     public boolean hasNext()
     {
        // A start time not before the end time yields no ranges at all.
        return curTime.getTimeInMillis() < endTime  ;
     }
     
     public TimeRange next()
     {
        TimeRange nextRange = null ;
        if (hasNext())
        {
           long curTimeMSec = curTime.getTimeInMillis();
           // Moves to the first instant of the next month; the actual minimum for hour, minute,
           // second and millisecond is 0, which gives midnight on the 1st.
           curTime.add(Calendar.MONTH, 1);
           curTime.set(Calendar.DAY_OF_MONTH,1);
           curTime.set(Calendar.HOUR_OF_DAY,curTime.getActualMinimum(Calendar.HOUR_OF_DAY));
           curTime.set(Calendar.MINUTE,curTime.getActualMinimum(Calendar.MINUTE));
           curTime.set(Calendar.SECOND,curTime.getActualMinimum(Calendar.SECOND));
           curTime.set(Calendar.MILLISECOND,curTime.getActualMinimum(Calendar.MILLISECOND));
           long calMsec = curTime.getTimeInMillis() ;
           // A start on the 15th at 10:00, with an end two months later, gives three ranges. The
           // first is the rest of that month, ending one millisecond before the next 1st. The
           // second is one whole month. The third starts on the following 1st, with end 0, because
           // the next boundary is not before the end time.
           nextRange = new TimeRange(curTimeMSec,calMsec < endTime ? calMsec - 1 : 0) ;
        }
        return nextRange ;
     }     
  }
  
   /**
    * Deletes every resource the local server reports as available, one at a time with the same
    * arguments as deleteResource.
    */
   public void deleteAllResources() {
       AvailableResources resources = fsdbServer.getAvailableResources();
       Set< Integer > resourceIds = resources.getResources();
       for (Integer resId: resourceIds){
           fsdbServer.deleteFile(resId, 0, 0);
       }
   } 
   
   /**
    * Marks the FSDB state as synchronizing; finaliseSynch sets it back to RUNNING.
    */
   public void prepareForSynch() {
      fsdbState.setState(FsdbState.State.SYNCHING) ;
   }

   public void finaliseSynch() {
      fsdbState.setState(FsdbState.State.RUNNING) ;
   }
   
}
