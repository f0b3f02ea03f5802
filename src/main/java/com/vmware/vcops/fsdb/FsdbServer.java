/*
 * Serves storage requests for a metrics store and routes each one to the right helper. File and
 * range work goes to two accessor objects: a main one and an optional rollup one. Reads go to the
 * data retriever of the shared static FsdbMain.fsdb instance, incoming observations go to its
 * storage thread pool, and sync bookkeeping goes to its sync watcher. Most methods open a
 * PlatformTracer, turn failures into error results instead of throwing, and end the tracer before
 * returning. initFsdbServer must run before any method that uses the accessor fields, because
 * those fields start out null.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.ActiveMetricsReturn.ActiveMetricsData;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.galvarex.alive.common.dataobject.property.LduProperties.Entity;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.fsdb.FsdbSyncWatcher.SyncChunkId;
import com.vmware.vcops.fsdb.datareceiver.StorageThreadPool;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.result.AvailableMetrics;
import com.vmware.vcops.platform.api.model.common.result.AvailableResources;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.DegradedResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbRedundancyZones;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceAvailableMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricDataPoints;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult.ResourceMetrics;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult.ResourceMetricsData;
import com.vmware.vcops.platform.api.model.common.result.TimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbServerInterface;
import com.vmware.vcops.platform.common.fsdb.model.request.ActiveMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.AvailableTimeRangeRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceAvailableMetricsRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.ResourceMetricDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.request.SyncResDataRequest;
import com.vmware.vcops.platform.common.fsdb.model.result.ResourceFsdbGapResult;
import com.vmware.vcops.platform.common.sharding.IShardingServer;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import com.vmware.vcops.rollup.RollupProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds only the two accessor references. All other state is read through FsdbMain.fsdb on each
 * call, so changes made there show up here right away.
 */
public class FsdbServer implements ILDUEntity, FsdbServerInterface, IShardingServer {
   private static final Logger logger = Logger.getLogger(FsdbServer.class);

   /**
    * Builds a tracer named homeLDUId.fsdbResourceName.FsdbServer.methodName, for example
    * 3.fsdb1.FsdbServer.deleteFile. Each call makes a new tracer, and the calling method ends it.
    */
   private PlatformTracer newTracer(String methodName) {
      return new PlatformTracer(FsdbMain.fsdb.getHomeLDUId() + "." + PlatformEnvironment.getFsdbResourceName() +
            "." + FsdbServer.class.getSimpleName() + "." + methodName);
   }

   /**
    * Main accessor, used for deletes, file content, resource listing, flushing and active metrics.
    */
   private FSDBAccessorEx fsdbAccessor;
   /**
    * Rollup accessor. It may be null; deleteFile checks for that before using it.
    */
   private FSDBAccessorEx fsdbAccessorRollUp;

   /**
    * Stores both accessors as given, with no null check. It must run before deleteFile,
    * getAvailableResources, saveFileContent, flushResource or getActiveMetrics is called.
    */
   public void initFsdbServer(FSDBAccessorEx fsdbAccessor, FSDBAccessorEx fsdbAccessorRollUp) {
      this.fsdbAccessor = fsdbAccessor;
      this.fsdbAccessorRollUp = fsdbAccessorRollUp;
   }

   /**
    * Always reports TRUE; nothing is checked.
    */
   public Boolean isAvailable() {
      return Boolean.TRUE;
   }

   /**
    * Deletes a resource's data from the main accessor for the given time range. A range of 0 to 0
    * also counts as a full removal of the resource across the rollup store, sync watcher and query
    * cache. An FSDBException from the main delete skips all of that cleanup and returns an error
    * result instead.
    */
   public PlatformResult deleteFile(int resourceId, long startTime, long endTime) {
      PlatformTracer tracer = newTracer("deleteFile");
      PlatformResult result = null;
      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Deleting fsdb files for resource: " + resourceId);
         }
         fsdbAccessor.deleteFile(resourceId, startTime, endTime);
         // Only the 0, 0 pair triggers cleanup. For example, (42, 0, 0) clears resource 42
         // everywhere, while (42, 1000, 2000) touches only the main store.
         if (startTime == 0 && endTime == 0) {
            // Each optional component is checked for null separately, so a missing one is skipped
            // and does not stop the others.
            if (fsdbAccessorRollUp != null) {
               fsdbAccessorRollUp.deleteFile(resourceId, 0, 0);
            }
            if (FsdbMain.fsdb.fsdbSyncWatcher != null) {
               FsdbMain.fsdb.fsdbSyncWatcher.removeResource(resourceId);
            }
            if (FsdbMain.fsdb.queryCache != null) {
               FsdbMain.fsdb.queryCache.removeFromCache(resourceId);
            }
         }

         result = new PlatformResult();
         result.setTracer(tracer);
      }
      catch (FSDBException e) {
         LocalizedMsg lmsg = LocalizedMsg._tr("FSDBException was thrown: %1", new Object[] {e.getMessage()});
         result = new PlatformResult(lmsg, tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Forwards straight to the data retriever, with no tracer and no exception handling in this
    * layer; the next five readers do the same.
    */
   public AvailableMetrics getAvailableMetrics(AvailableMetricsRequest request) {
      AvailableMetrics ret = FsdbMain.fsdb.getDataRetriever().getAvailableMetrics(request);
      return ret;
   }

   public ResourceAvailableMetricsResult getResourceAvailableMetrics(Set<Integer> resourceIds, ResourceAvailableMetricsRequest request) {
      ResourceAvailableMetricsResult ret = FsdbMain.fsdb.getDataRetriever().getResourceAvailableMetrics(
            resourceIds,
            request);
      return ret;
   }

   /**
    * Converts the accessor's long resource ids into an int array inside an AvailableResources
    * result. An FSDBException becomes an error result carrying the message.
    */
   public AvailableResources getAvailableResources() {
      PlatformTracer tracer = newTracer("getAvailableResources");
      AvailableResources resources = null;
      try {
         long[] arr = fsdbAccessor.getAvailableResources();
         int[] result = new int[arr.length];
         for(int i = 0; i < arr.length; i ++) {
            // The narrowing cast keeps only the low 32 bits of each id, so 4294967297L would
            // become 1.
            result[i] = (int)arr[i];
         }
         resources = new AvailableResources();
         resources.setResources(result);
         resources.setTracer(tracer);
      }
      catch (FSDBException e) {
         resources = new AvailableResources("FSDBException was thrown: " + e.getMessage(), tracer);
      }
      tracer.end();
      return resources;
   }

   public TimeRangeResult getAvailableTimerange(AvailableTimeRangeRequest request) {
      return FsdbMain.fsdb.getDataRetriever().getAvailableTimeRange(request);
   }

   public DataPointMapResult getMetricData(MetricDataRequest request) {
      return FsdbMain.fsdb.getDataRetriever().getMetricData(request);
   }

   public ResourceMetricDataPoints getResourceDataPoints(Set<Integer> resourceIds, ResourceMetricDataRequest request) {
      return FsdbMain.fsdb.getDataRetriever().getResourceDataPoints(resourceIds, request);
   }

   public ResourceAttributeLastValueResult getLastDataPoints(Set<Integer> resourceIds,
   LastDataPointRequest request) {
      return FsdbMain.fsdb.getDataRetriever().getLastDataPoints(resourceIds, request);
   }

   /**
    * Hands non-null observations to the storage thread pool. The result is success once addData
    * returns without throwing. Any Exception, or a null argument, produces a logged error result
    * instead.
    */
   public PlatformResult saveObservations(Observations observations) {
      String funcName = "saveObservations";
      PlatformTracer tracer = newTracer("saveObservations");

      PlatformResult result = null;
      if (observations != null) {
         try {
            FsdbMain.fsdb.getStorageThreadPool().addData(observations);
            result = new PlatformResult(tracer);
         }
         catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr("Failed save metric data: %1", new Object[] { e.getMessage() });
            result = new PlatformResult(lmsg, tracer);
            logger.error(lmsg, e);
         }
      }
      else {
         LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: argument is null", new Object[] { funcName });
         result = new PlatformResult(lmsg, tracer);
         logger.error(lmsg);
      }
      tracer.end();
      return result;
   }

   /**
    * Writes the raw file through the main accessor first, and only then passes any observations to
    * the storage pool. If the write throws an FSDBException, the observations are never queued.
    */
   public PlatformResult saveFileContent(int resourceId, String fileName, long modTime, byte[] content,
         Observations observations) {
      String funcName = "saveFileContent";
      PlatformTracer tracer = newTracer(funcName);
      PlatformResult result;
      try {
         fsdbAccessor.saveFileContent(resourceId, fileName, modTime, content);
         // A null observations argument is allowed; it is only logged at info level and does not
         // affect the result.
         if(observations != null) {
            FsdbMain.fsdb.getStorageThreadPool().addData(observations);            
            logger.info("Observations with length " + observations.size() + "added to StorageThreadPool");
         } else {
            logger.info("Observations is null during resource data file content saving");            
         }
         result = new PlatformResult(tracer);
      }
      catch (FSDBException e) {
         LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[ ] {funcName, e.getMessage()});
         logger.error(lmsg);
         logger.info(e.getMessage(), e);
         result = new PlatformResult(lmsg, tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Starts from an empty success result and merges in the outcome of each update. Both updates
    * use the FSDB and ROLLUP sections stored under this instance's name.
    */
   public PlatformResult updateProperties(LduProperties properties) {
      PlatformTracer tracer = newTracer("updateProperties");

      String fsdbName = PlatformEnvironment.getFsdbInstanceName();
      PlatformResult result = new PlatformResult();
      // A null argument, or a missing section, leaves the plain success result. The rollup update
      // still runs even if the FSDB update reported an error, since both are merged.
      if(properties != null) {
         Properties fsdbProperty = properties.getProperties( Entity.FSDB, fsdbName);
         if(fsdbProperty != null) {
            PlatformResult fsdbResult = FsdbMain.fsdb.updateFsdbProperties(fsdbProperty);
            result.merge(fsdbResult);
         }
         Properties rollupProperty = properties.getProperties( Entity.ROLLUP, fsdbName);
         if(rollupProperty != null) {
            PlatformResult rollupResult = FsdbMain.fsdb.updateRollupProperties(rollupProperty);
            result.merge(rollupResult);
         }
      }

      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Reports the current FSDB and rollup settings as two entity maps. Each map has one entry keyed
    * by this instance's name. There is no exception handling here.
    */
   public PropertiesResult getProperties() {
      PlatformTracer tracer = newTracer("getProperties");

      String fsdbInstanceName = PlatformEnvironment.getFsdbInstanceName();
      LduProperties lduProperties = new LduProperties();
      PropertiesResult result = new PropertiesResult(lduProperties);

      FsdbProperties fsdbConfiguration = FsdbMain.fsdb.getFsdbProperties();
      Properties retievedFsdbProperties = fsdbConfiguration.getAllProperties();
      Map<String, Properties> fsdbProperties = new HashMap<String, Properties>();
      fsdbProperties.put(fsdbInstanceName, retievedFsdbProperties);
      lduProperties.setProperties(Entity.FSDB, fsdbProperties);

      RollupProperties rollupConfiguration = FsdbMain.fsdb.getRollupProperties();
      Properties retievedRollupProperties = rollupConfiguration.getAllProperties();
      Map<String, Properties> rollupProperties = new HashMap<String, Properties>();
      rollupProperties.put(fsdbInstanceName, retievedRollupProperties);
      lduProperties.setProperties(Entity.ROLLUP, rollupProperties);

      result.setTracer(tracer.end());
      return result;

   }
   
   /**
    * Wraps the storage pool's degraded flag together with the instance name.
    */
   public DegradedResult isStorageThreadPoolDegradated() {
      PlatformTracer tracer = newTracer("isStorageThreadPoolDegradated");
      boolean storageThreadPoolDegradated = FsdbMain.fsdb.getStorageThreadPool().isStorageThreadPoolDegradated();
      DegradedResult result = new DegradedResult(PlatformEnvironment.getFsdbInstanceName(), storageThreadPoolDegradated);
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Creates a new FsdbStatistics on every call and adds its single collected slice to the result.
    */
   @Override
   public InternalMetricData collectInternalMetricData() {
      PlatformTracer tracer = newTracer("collectInternalMetricData");
      InternalMetricData result = new InternalMetricData();
      FsdbStatistics fsdbStatistics = new FsdbStatistics();
      SliceMetricData sliceMetricData = fsdbStatistics.collectValues();
      result.addSliceMetricData(sliceMetricData);
      result.setTracer(tracer.end());
      return result;
   }

   
   /**
    * Pairs the redundancy zone reported by FsdbMain.fsdb with the name taken from the
    * ShardingManager singleton.
    */
   public FsdbRedundancyZones getRedundancyZone() {
      PlatformTracer tracer = newTracer("getRedundancyZone");
      String fsdbName = ShardingManager.getShardingManager().getName();
      String redundancyZone = FsdbMain.fsdb.getRedundancyZone();
      FsdbRedundancyZones result = new FsdbRedundancyZones(redundancyZone, fsdbName);
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Returns the executor's own result on success. Any Exception, including one while getting the
    * executor, is logged and turned into an error result.
    */
   public DistributedTasksResult getRunningDistributedTasks() {
      String funcName = "getRunningDistributedTasks";
      PlatformTracer tracer = newTracer("getRunningDistributedTasks");
      DistributedTasksResult result;
      try {
         DistributedTaskExecutor taskExecutor = FsdbMain.fsdb.getDistributedTaskExecutor(); 
         result = taskExecutor.getRunningDistributedTasks();
      } catch (Exception e) {
         String msg = funcName + " failed: " + ExceptionUtils.getMessage(e);
         logger.error(msg);
         result = new DistributedTasksResult(msg, tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Reports the sync watcher's last sync time for the resource, but only while FSDB sync is
    * enabled. Otherwise it returns an error result that says sync is disabled. Exceptions are
    * logged, with the stack at info level, and returned as the message.
    */
   public ResourceFsdbGapResult getResourceFsdbGaps(int resourceId) {
      String funcName = "getResourceFsdbGaps";
      PlatformTracer tracer = newTracer("getResourceFsdbGaps");
      ResourceFsdbGapResult result = null;
      try {
         if (FsdbMain.fsdb.props.isFsdbSynchEnabled()) {
            long regularLastUpdateTimeStamp = FsdbMain.fsdb.fsdbSyncWatcher.getLastSyncTime(resourceId);
            result = new ResourceFsdbGapResult(regularLastUpdateTimeStamp);
            result.setTracer(tracer);
         } else {
            result = new ResourceFsdbGapResult("Fsdb synchronization is disabled", tracer);
         }
      } catch (Exception e) {
         logger.error(funcName + " failed: " + e.getMessage());
         logger.info(null, e);
         result = new ResourceFsdbGapResult(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }
   
   /**
    * Asks the sync watcher to mark the resource as synchronized when sync is enabled. It follows
    * the same disabled and exception handling as getResourceFsdbGaps.
    */
   public PlatformResult markAsSynchronized(int resourceId){
      String funcName = "markAsSynchronized";
      PlatformTracer tracer = newTracer("markAsSynchronized");
      PlatformResult result = null;
      try {
         if (FsdbMain.fsdb.props.isFsdbSynchEnabled()) {
            FsdbMain.fsdb.fsdbSyncWatcher.markAsSynchronized(resourceId);
            result = new PlatformResult(tracer);
         } else {
            result = new PlatformResult("Fsdb synchronization is disabled", tracer);
         }
      } catch (Exception e) {
         logger.error("markAsSynchronizedfailed: " + e.getMessage());
         logger.info(null, e);
         result = new PlatformResult(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }
   
   /**
    * Renames the slice only in standalone mode. In any other mode it returns success without doing
    * anything.
    */
   public PlatformResult renameSlice(String sliceNewName) {
      String funcName = "renameSlice";
      PlatformTracer tracer = newTracer("renameSlice");
      PlatformResult result;
      try {
         if (FsdbMain.fsdb.getInitParam().standalone){
            PlatformEnvironment.renameSlice(sliceNewName);
         }
         result = new PlatformResult(tracer);
      }
      catch (Exception e) {
         logger.error("renameSlice failed: " + e.getMessage());
         logger.info(null, e);
         result = new PlatformResult(LocalizedMsg._tr("%1 failed: %2", new Object[ ] {funcName, e.getMessage()}), tracer);
      }
      tracer.end();
      return result;
   }
      
   /**
    * Accepts one resource's sync data. The checks run in order: argument not null, sync enabled,
    * storage pool not shut down. Only after all three pass is the data registered and queued.
    */
   public PlatformResult addSyncData(SyncResDataRequest request) {
      String funcName = "addSyncData";
      PlatformTracer tracer = newTracer("addSyncData");

      PlatformResult result = null;
      if (request != null) {
         try {
            // Reads the sync flag through getFsdbProperties(). A disabled flag produces an error
            // result, not an exception.
            if(!FsdbMain.fsdb.getFsdbProperties().isFsdbSynchEnabled()) {
               result = new PlatformResult(LocalizedMsg._tr("Data Sync is disabled on fsdb %1", new Object[ ] {PlatformEnvironment.getFsdbResourceName()}), tracer);
            } else {
               SyncChunkId syncChunkId = new SyncChunkId(request.resId);
               StorageThreadPool stp = FsdbMain.fsdb.getStorageThreadPool();
               // Returns early with an error if the pool is shutting down, so nothing is
               // registered with the watcher for data that would not be queued.
               if (stp.isShutdown()) {
                  return new PlatformResult(LocalizedMsg._tr("Fsdb %1 is shutting down", new Object[ ] {PlatformEnvironment.getFsdbResourceName()}), tracer);
               }               
               assert syncChunkId != null;
               // The watcher records the chunk before the pool receives the observation tagged
               // with the same SyncChunkId.
               FsdbMain.fsdb.getFsdbSynchWatcher().resSyncDataSubmitted(syncChunkId);
               stp.addData(request.observation, syncChunkId);
               result = new PlatformResult(tracer);
            }
         }
         catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr("Failed add sync data: %1", new Object[ ] {e.getMessage()});
            result = new PlatformResult(lmsg, tracer);
            logger.error(lmsg);
            logger.info(lmsg, e);
         }
      }
      else {
         LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: argument is null", new Object[ ] {"addSyncData"});
         result = new PlatformResult(lmsg, tracer);
         logger.error(lmsg);
         
      }
      tracer.end();
      return result;
   }
   
   /**
    * Returns an empty result when metricId is null. Otherwise it asks the retriever for the top-N
    * data points and adds the retriever's tracer into this one. Any Exception becomes an error
    * result.
    */
   public TopNAnalysisResult getTopNAnalysis(Map<Integer, ResourceKeyUuid> resources, Integer metricId,
         TopNAnalysisParam param) {
      String funcName = "getTopNAnalysis";
      PlatformTracer tracer = newTracer("getTopNAnalysis");
      long st = System.currentTimeMillis();
      TopNAnalysisResult result;

      try {
         if(metricId == null) {
            result = new TopNAnalysisResult();
         }
         else {
            result = FsdbMain.fsdb.getDataRetriever().getTopNResourceDataPoints(resources, metricId, param);
            tracer.add(result.getTracer());
         }
         result.setTracer(tracer);
      } catch (Exception e) {
         logger.error("getTopNAnalysisfailed: " + ExceptionUtils.getMessage(e));
         logger.info(null, e);
         result = new TopNAnalysisResult(LocalizedMsg._tr("%1 failed: %2", new Object[ ] {funcName, ExceptionUtils.getMessage(e)}), tracer);
      }

      // The elapsed time is measured from method entry, so it includes both the failure and the
      // empty-result paths.
      if (logger.isInfoEnabled()) {
         logger.info("getTopNAnalysis function for " + resources.size() + " resources tooks " + (System.currentTimeMillis() - st) + " msec");
      }
      tracer.end();
      return result;
   }

   /**
    * Flushes the main accessor's cached data for one resource. The result is created as a success
    * before the flush, and an FSDBException adds both a plain and a localized error message to
    * that same result.
    */
   public PlatformResult flushResource(int resourceId) {
      String funcName = "flushResource";
      PlatformTracer tracer = newTracer("flushResource");

      PlatformResult result = new PlatformResult(tracer);
      try {
         fsdbAccessor.flushCacheData(resourceId);
      }
      catch (FSDBException e) {
         String errMsg = "Exception caught when trying to flush resource data : " + e.getMessage();
         LocalizedMsg localizedErrMsg = LocalizedMsg._tr("Exception caught when trying to flush resource data : %1", new Object[]{e.getMessage()});
         result.addErrorMessage(errMsg, localizedErrMsg);
      }
      
      tracer.end();
      return result;
   }


   /**
    * Fetches active metrics for a set of resources and builds a map keyed by resource id. Each
    * value holds either the metric id alone, or the metric id with its last time and value. Any
    * Exception, including a null request, becomes an error result.
    */
   public ResourceMetricsResult getActiveMetrics(Set<Integer> resources, ActiveMetricsRequest request) {
      String funcName = "getActiveMetrics";
      PlatformTracer tracer = newTracer("getActiveMetrics");

      long st = System.currentTimeMillis();
      ResourceMetricsResult result;

      try {
         int[] resIds = new int[resources.size()];
         // Starting at -1 and pre-incrementing puts the first id at index 0. For example, the set
         // {7, 9} fills a two-slot array in the set's iteration order.
         int index = -1;
         for (Integer resId : resources) {
            ++index;
            resIds[index] = resId;
         }
         Map<Integer, ActiveMetricsData> res2Amr = fsdbAccessor.getActiveMetrics(resIds).getActiveMetricsDataMap();
         // The map is pre-sized to the accessor's map, which holds one entry per resource it
         // returned.
         Map<Integer, ResourceMetrics> activeMetricsDataMap = new HashMap<Integer, ResourceMetrics>(res2Amr.size());
         boolean retrieveLastDataPoints = request.isRetrieveLastDataPoints();
         for (Map.Entry<Integer, ActiveMetricsData> entry : res2Amr.entrySet()) {
            ActiveMetricsData src = entry.getValue();
            // The request flag picks the type of value: ResourceMetricsData carries the time and
            // value, while ResourceMetrics carries only the metric id.
            if (retrieveLastDataPoints) {
               activeMetricsDataMap.put(entry.getKey(), new ResourceMetricsData(src.metricId, src.time, src.value));
            } else {
               activeMetricsDataMap.put(entry.getKey(), new ResourceMetrics(src.metricId));
            }
         }
         result = new ResourceMetricsResult(activeMetricsDataMap);
         result.setTracer(tracer);
      }
      catch (Exception e) {
         logger.error("getActiveMetricsfailed: " + ExceptionUtils.getMessage(e));
         logger.info(null, e);
         result = new ResourceMetricsResult(new PlatformError(LocalizedMsg._tr("%1 failed: %2", new Object[ ] {funcName, ExceptionUtils.getMessage(e)})), tracer);
      }

      if (logger.isInfoEnabled()) {
         logger.info("getActiveMetrics function for " + resources.size() + " resources tooks " + (System.currentTimeMillis() - st) + " msec");
      }
      tracer.end();
      return result;
   }

}
