/*
 * Runs the query cache as a whole. A planner thread wakes every minute to reload changed
 * properties and apply them, creating or updating the FSDB accessor and the processor. The same
 * thread also flushes buffered observations every five minutes and purges obsolete caches every
 * hour. Attribute caches live in attrId2AttrCache; they are created on demand up to metricLimit,
 * and only for queries whose start time falls within the time limit. updateCache sends each
 * sufficiently recent incoming observation to the cache of its attribute. Resource deletions are
 * queued and applied at the next obsolete-data check, and stoppedFlag makes the public entry
 * points do nothing until a processor is running.
 */
package com.vmware.vcops.fsdb.cache;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.SyncEvent;
import com.vmware.vcops.fsdb.FSDBAccessorEx;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class QueryCache
{
   private static final Logger                  logger                     = Logger.getLogger(QueryCache.class);
   /**
    * Replaced as a whole on each refresh, and read from both the planner thread and caller
    * threads.
    */
   private volatile QueryCacheSettings          settings;
   
   /**
    * Starts as true, so entry points do nothing until a refresh with enabled settings starts a
    * processor.
    */
   private volatile boolean                     stoppedFlag                = true;;

   private FSDBAccessorEx                       fsdbAcc;
   private QueryCacheProcessor                   cacheProcessor;
   private Map<Integer, AttributeQueryCache>    attrId2AttrCache           = new ConcurrentHashMap<Integer, AttributeQueryCache>();
   /**
    * Resource ids queued for removal, guarded by this. The field is null when nothing is queued.
    */
   private Set<Integer>                         resIdsToDelete;

   /**
    * Besides being the planner's wake-up interval, this one-minute value is also the longest time
    * stop(true) waits for the processor to shut down.
    */
   private static final long                    checkForPropertyChange     = TimeUnit.MINUTES.toMillis(1);
   private static final long                    flushCachedObservation     = TimeUnit.MINUTES.toMillis(5);
   private static final long                    checkForObsoleteData       = TimeUnit.HOURS.toMillis(1);
   /**
    * Set by shutdown, which ends the planner loop.
    */
   private final SyncEvent                      stopEvent                  = new SyncEvent(true);
   private final QueryCachePlanner               planner                    = new QueryCachePlanner();

   public QueryCache() throws FSDBException
   {
      planner.setName("FSDB query cache planner");
      // Properties are applied synchronously before the planner starts. If loading yields null,
      // the cache stays stopped until a later change is loaded.
      refreshQueryCache(planner.loadProperties());
      planner.start();
   }

   /**
    * Sets the stopped flag first so entry points bail out, then drops all attribute caches and
    * shuts the processor down, waiting only when wait is true. cacheProcessor is set to null so
    * the next enabling refresh builds a new processor; fsdbAcc is kept.
    */
   private void stop(boolean wait)
   {
      stoppedFlag = true;
      // Synchronizes with createAttributeCache, so no cache can be added while the map is being
      // cleared.
      synchronized (attrId2AttrCache)
      {
         attrId2AttrCache.clear();
      }
      if (cacheProcessor != null)
      {
         cacheProcessor.shutdown();
         try
         {
            if (wait)
            {
               cacheProcessor.waitForShutdown(checkForPropertyChange);
            }
         } catch (InterruptedException e)
         {
            logger.warn("waiting to cache processor interrupted");
         }
         cacheProcessor = null;
      }
   }

   /**
    * Null settings, meaning the load returned nothing, leave the state unchanged. With enabled
    * settings, the accessor is created once and updated afterwards, and a processor is created
    * only if none is running. With disabled settings, or on any exception, the cache is stopped.
    */
   private void refreshQueryCache(QueryCacheSettings newSettings)
   {
      try
      {
         if (newSettings != null)
         {
            if (logger.isInfoEnabled())
            {
               logger.info(newSettings.toString());
            }
            settings = newSettings;
            if (newSettings.enabled)
            {
               if (fsdbAcc == null)
               {
                  logger.info("Creating FSDBAccessor instance for query cache.");
                  FSDBAccessorEx fsdbAcc = new FSDBAccessorEx(settings.constructFSDBAccessorSettings(), null);
                  File file = new File(newSettings.queryCacheHome);
                  fsdbAcc.setDirectories(file.getAbsolutePath());
                  this.fsdbAcc = fsdbAcc;
               } else
               {
                  logger.info("Updating FSDBAccessor settings.");
                  fsdbAcc.updateSettings(settings.constructFSDBAccessorSettings());
               }
               if (cacheProcessor == null)
               {
                  //Restart processor
                  QueryCacheProcessor newcacheProcessor = new QueryCacheProcessor(this, fsdbAcc);
                  // reset supplies a mapping from attribute id to resource ids, which is
                  // registered again below. stoppedFlag is cleared only after cacheProcessor is
                  // assigned, so callers that pass isStopped see a processor.
                  Map<Integer, Set<Integer>> attr2ResSet = newcacheProcessor.reset();
                  cacheProcessor = newcacheProcessor;
                  stoppedFlag = false;
                  logger.info("Query cache started");
                  logger.info("Renewing query cache from old mapping.");
                  for( Map.Entry<Integer, Set<Integer>> next : attr2ResSet.entrySet() )
                  {
                     //During setting of new settings, if metric count has reached 
                     //to limit of count, following function would not create new cache
                     AttributeQueryCache attrCache = createAttributeCache(next.getKey().intValue());
                     // The result is null when metricLimit is already reached, in which case that
                     // attribute's resources are not restored.
                     if (attrCache != null)
                        attrCache.registerResources(next.getValue());
                  }
               }
            } else
            {
               stop(true);
               logger.warn("Query cache stopped");
            }
         }
      } catch (Exception ex)
      {
         logger.error("Failed to refresh query cache: Reason: " + ex.getMessage() + " .Stopping");
         logger.info(null, ex);
         stop(true);
      }
   }

   private boolean checkForTimeLimit(long startTime)
   {
      // A startTime of 0 never qualifies. With a 7-day limit, a start 3 days ago passes and a
      // start 8 days ago fails.
      return (startTime != 0 && startTime >= System.currentTimeMillis() - settings.timeLimitMillis);
   }

   public AttributeQueryCache createAttributeCache(int attrId, long startTime )
   {
      return !isStopped() && checkForTimeLimit(startTime) ? createAttributeCache(attrId) : null;
   }
  
   public AttributeQueryCache getAttributeCache(int attrId)
   {
      if (isStopped())
         return null;
      return attrId2AttrCache.get(attrId);
   }

   /**
    * The cache is removed from the map first so that no new observations reach it, and then
    * clearCache drops its resource states and asks the processor to remove its data.
    */
   public void removeAttributeCache(int attrId)
   {
      if(isStopped())
         return;
      AttributeQueryCache attrCache = attrId2AttrCache.remove(attrId); 
      if (attrCache != null)
      {
         if (logger.isInfoEnabled())
         {
            logger.info("Attribute cache for attribute-" + attrId + " has been removed from query cache");
         }
         attrCache.clearCache();
      }
   }

   /**
    * Lookup and creation happen under the map's monitor, so concurrent calls for the same attrId
    * get one instance. An existing cache is returned even when the limit is reached. For example,
    * with metricLimit 2 and caches for attributes 1 and 2, a request for 3 returns null while a
    * request for 1 returns its cache. Refreshing the access time keeps a cache out of the hourly
    * purge.
    */
   private AttributeQueryCache createAttributeCache(int attrId)
   {
      AttributeQueryCache cache;
      synchronized (attrId2AttrCache)
      {  
         AttributeQueryCache attrCache = attrId2AttrCache.get(attrId);
         if (attrCache == null)
         {
            if (attrId2AttrCache.size() < settings.metricLimit)
            {
               attrCache = new AttributeQueryCache(attrId, cacheProcessor);
               attrId2AttrCache.put(attrId, attrCache);
               if (logger.isInfoEnabled())
               {
                  logger.info("Attribute cache for attribute-" + attrId + " has been created in query cache");
               }
            } else
               logger.warn("Limit for attribute caches has reached. Refuse to create cache for attribute: " + attrId);
         }
         //update last access time
         if (attrCache != null)
            attrCache.updateLastAccessTime();
         cache = attrCache;
      }
      return cache;
   }

   /**
    * Signals the planner to exit, shuts down the accessor and stops without waiting for the
    * processor.
    */
   public void shutdown()
   {
      logger.info("Shutting down query cache");
      stopEvent.setEvent();
      if (fsdbAcc != null)
         fsdbAcc.shutDown();
      stop(false);
   }

   /**
    * Deliver observations to this cache center. All observations are filtered with time limit 
    * first. And only applies observations to resources that cache task has been registered.
    *  
    * @param observations
    */
   public void updateCache(Observations observations)
   {
      if (isStopped())
         return;
      logger.debug("Update attribute caches by incoming observation has been started");
      // Observations older than the time limit are skipped. With a 7-day limit, only timestamps
      // from the last 7 days reach an attribute cache.
      long timeThreshold = System.currentTimeMillis() - settings.timeLimitMillis;
      long st = System.currentTimeMillis();
      for (int i = 0; i < observations.attrIds.length; ++i)
      {
         if (timeThreshold <= observations.timestamps[i])
         {
            //get attr map
            AttributeQueryCache attrCache = attrId2AttrCache.get((int) observations.attrIds[i]);
            if (attrCache != null)
            {
               // The high 32 bits of the metric id are passed as the resource id.
               attrCache.updateCache((int) (observations.attrIds[i] >> 32), observations.timestamps[i],
                                     observations.values[i]);
            }
         }
      }
      long duration = System.currentTimeMillis() - st;
      long warnDur = 1000;
      // Timing is logged as a warning when the update took more than one second, and at debug
      // level otherwise, but only if debug logging is enabled.
      if (logger.isDebugEnabled() || duration > 1000)
      {
         String logMsg = "Update attribute caches by incoming observation took " + duration
               + " msec: Observation count + " + observations.size();
         if (duration > warnDur)
         {
            logger.warn(logMsg);
         } else
         {
            logger.debug(logMsg);
         }
      }
   }

   /**
    * Get registered cache to resource list. Please note that Cache list is subset of registered resource list. 
    * 
    * @return copy of the cached attribute id set
    */
   public Set<Integer> getCachedAttributes()
   {
      // Returns a copy, so callers can iterate while caches are added or removed concurrently.
      return new HashSet<Integer>(attrId2AttrCache.keySet());
   }

   /**
    * Add resource id that needs to be removed from cache
    * during the next obsolete data check.
    *  
    * @param resId resource id that was removed from db 
    */
   public void removeFromCache(int resId)
   {
      if(isStopped())
         return;
      // The monitor of this guards resIdsToDelete for both removeFromCache overloads and for
      // checkForObsoleteData.
      synchronized (this) 
      {
         if (resIdsToDelete == null)
            resIdsToDelete = new HashSet<Integer>();
         resIdsToDelete.add(resId);
      }
   }

   /**
    * Add resource id set that needs to be removed from cache
    * during the next obsolete data check.
    *  
    * @param resIds resource ids that was removed from db 
    */
   public void removeFromCache(Collection<Integer> resIds)
   {
      if(isStopped())
         return;
      synchronized (this) 
      {
         if (resIdsToDelete == null)
            resIdsToDelete = new HashSet<Integer>(resIds);
         else
            resIdsToDelete.addAll(resIds);
      }
   }
   /**
    * Takes over the queued deletions, then visits every attribute cache. A cache unused for longer
    * than retainInactiveCacheHours is removed whole; otherwise the queued ids are unregistered
    * from it. For example, with a retention of 24 hours, a cache last accessed 30 hours ago is
    * dropped.
    */
   private void checkForObsoleteData()
   {
      if(isStopped())
         return;
      //remove registered resources from attribute cache
      Set<Integer> resIds = null;
      // The queue is swapped out under the lock, so ids queued during this pass wait for the next
      // check.
      synchronized (this)
      {
         if(resIdsToDelete != null)
         {
            resIds = resIdsToDelete;
            resIdsToDelete = null;
         }
      }
      Set<Integer> attrCacheIds = getCachedAttributes();
      long retainTimeThreshold = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(settings.retainInactiveCacheHours);
      for( Integer attrId : attrCacheIds )
      {
         // The lookup may return null if the cache was removed or the query cache stopped after
         // the snapshot was taken.
         AttributeQueryCache cache = getAttributeCache(attrId);
         if(cache != null )
         {
            if (cache.getLastAccessTime() < retainTimeThreshold)
            {
               if (logger.isInfoEnabled())
               {
                  logger.info("Attribute cache for attribute-" + attrId + " was not used "
                              + TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - cache.getLastAccessTime()) + 
                              " hours. Considered as obsolete");
               }
               removeAttributeCache(attrId);
            } 
            else if(resIds != null)
            {
               cache.unregisterResources(resIds);
            }
         }
      }
   }

   /**
    * Runs every five minutes, so buffers that never fill are still saved.
    */
   private void flushCachedObservation()
   {
      if(isStopped())
         return;
      Set<Integer> attrCacheIds = getCachedAttributes();
      for( Integer attrId : attrCacheIds )
      {
         AttributeQueryCache cache = getAttributeCache(attrId);
         if(cache != null )
         {
            cache.flushObservations();
         }
      }
   }
   
   public QueryCacheSettings getSettings()
   {
      return settings;
   }

   /**
    * Each loop pass waits up to one minute on stopEvent and exits once the event is set, so each
    * periodic check runs on a one-minute granularity.
    */
   private class QueryCachePlanner extends Thread
   {
      private QueryCacheProperties props                      = new QueryCacheProperties();
      private long                 lastFlushCachedObservationTime  = System.currentTimeMillis();
      private long                 lastCheckForObsoleteData = System.currentTimeMillis();

      @Override
      public void run()
      {
         while (!stopEvent.waitForEvent(checkForPropertyChange))
         {
            if (props.hasChanges())
            {
               logger.info("Query Cache properties have been changed.");
               refreshQueryCache(loadProperties());
            }
            // The intervals are measured from the end of the previous run. A five-minute flush
            // therefore runs on the first wake-up after five minutes have passed.
            if (System.currentTimeMillis() - flushCachedObservation > lastFlushCachedObservationTime)
            {
               logger.debug("Triggering to flush cached observations");
               flushCachedObservation();
               lastFlushCachedObservationTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - checkForObsoleteData > lastCheckForObsoleteData)
            {
               logger.debug("Triggering to process obsolete data deletion");
               checkForObsoleteData();
               lastCheckForObsoleteData = System.currentTimeMillis();
            }
         }
      }

      /**
       * Returns null when the properties are not loaded or when loading throws, and
       * refreshQueryCache ignores a null value.
       */
      QueryCacheSettings loadProperties()
      {
         try
         {
            if (!props.loadProperties())
               return null;
            return new QueryCacheSettings(props);
         } catch (Exception ex)
         {
            logger.error("Exception occures wile loading querycache.properties: " + ex.getMessage());
            logger.info(null, ex);
            return null;
         }
      }
   }

   /**
    * Immutable snapshot of the properties. A change replaces the whole object instead of modifying
    * it.
    */
   public static class QueryCacheSettings
   {
      public final boolean                 enabled;
      public final String                  queryCacheHome;
      public final int                     metricLimit;
      public final long                    timeLimitMillis;
      public final int                     retainInactiveCacheHours;
      public final int                     chunkSize;
      public final boolean                 incTopNCalc;
      public final int                     maxDatablockCount;

      /*
       * These settings are used to construct FSDBAccessorSettings.
       */
      private final int                    fsdbCacheFileSize;
      private final int                    fsdbCacheCycleCount;
      private final int                    minFsdbDriveFreeSpacePercentage;
      private final int                    minFsdbDriveFreeSpace;

      QueryCacheSettings(QueryCacheProperties properties)
      {
         enabled = properties.getEnabled();
         queryCacheHome = properties.getHome();
         metricLimit = properties.getMetricLimit();
         // The time limit is read in days. For example, 7 becomes 604800000 milliseconds.
         timeLimitMillis = TimeUnit.DAYS.toMillis(properties.getTimeLimit());
         chunkSize = properties.getChunkSize();
         incTopNCalc = properties.getIncTopNCalc();
         maxDatablockCount = properties.getDatablockLimit();

         fsdbCacheFileSize = properties.getFsdbCacheFileSize();
         fsdbCacheCycleCount = properties.getFsdbCacheCycleCount();
         minFsdbDriveFreeSpacePercentage = properties.getMinFsdbDriveFreeSpacePercentage();
         minFsdbDriveFreeSpace = properties.getMinFsdbDriveFreeSpace();
         retainInactiveCacheHours = properties.getRetainInactiveCacheHours();
      }

      @Override
      public final String toString()
      {
         StringBuilder sb = new StringBuilder("QueryCacheSettings[").append("Enabled=").append(enabled).append(", Home=")
                                                                    .append(queryCacheHome).append(", MetricLimit=")
                                                                    .append(metricLimit).append(", TimeLimit=")
                                                                    .append(TimeUnit.MILLISECONDS.toDays(timeLimitMillis))
                                                                    .append(", RetainInactiveCacheHours=")
                                                                    .append(retainInactiveCacheHours)
                                                                    .append(", FsdbDatablockLimit=").append(maxDatablockCount)
                                                                    .append(", FsdbCacheFileSize=").append(fsdbCacheFileSize)
                                                                    .append(", FsdbCacheCycleCount=").append(fsdbCacheCycleCount)
                                                                    .append(", ProcessingChunkSize=").append(chunkSize)
                                                                    .append(", MinFsdbDriveFreeSpacePercentage=")
                                                                    .append(minFsdbDriveFreeSpacePercentage)
                                                                    .append(", MinFsdbDriveFreeSpace=").append(minFsdbDriveFreeSpace)
                                                                    .append(", IncTopNCalc=").append(incTopNCalc).append("]");
         return sb.toString();
      }

      /**
       * Uses fixed values for monthlyMode (false) and the thread count (one cache thread); the
       * limits and free-space thresholds come from the properties.
       */
      FSDBAccessor.FSDBAccessorSettings constructFSDBAccessorSettings()
      {
         FSDBAccessor.FSDBAccessorSettings accSettings = new FSDBAccessor.FSDBAccessorSettings();
         accSettings.monthlyMode = false;
         accSettings.fsdbCacheFileSize = fsdbCacheFileSize;
         accSettings.fsdbCacheCycleCount = fsdbCacheCycleCount;
         accSettings.cacheThreadCount = 1;
         accSettings.maxDataBlockCount = maxDatablockCount;
         accSettings.minFsdbDriveFreeSpacePercentage = minFsdbDriveFreeSpacePercentage;
         accSettings.minFsdbDriveFreeSpace = minFsdbDriveFreeSpace;
         return accSettings;
      }
   }

   /**
    * Read without locking; stoppedFlag is volatile, so a change is visible to every caller thread.
    */
   boolean isStopped()
   {
      return stoppedFlag;
   }
}
