/*
 * Manages the cache for one attribute. It records which resource ids are pending or cached,
 * collects incoming observations for those resources into batches, and passes batches, cache tasks
 * and removals to the shared QueryCacheProcessor. registerResources marks new ids pending and
 * schedules one cache task for them. The processor later reports back through onCacheCompleted,
 * which marks successes cached and forgets failures. updateCache fills a buffer sized to the
 * number of tracked resources and schedules a save when the buffer is full, and flushObservations
 * saves a partly filled buffer. All mutable state is guarded by the resId2State monitor, and every
 * processor call is made after that lock is released.
 */
package com.vmware.vcops.fsdb.cache;

import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.SyncEvent;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttributeQueryCache
{
   /**
    * pending means a cache task is scheduled but not finished; cached means onCacheCompleted
    * reported success for the resource.
    */
   private enum State {pending, cached};
   
   public final int                             attrId;
   final QueryCacheProcessor                     cacheProcessor;
   /**
    * Tracked resources for this attribute. Its monitor also guards observations and obsrvCount,
    * and updates for a resource that has no key here are dropped.
    */
   private final Map<Integer, State>            resId2State  = new HashMap<Integer, State>();

   /**
    * Buffer being filled by updateCache. It is null whenever obsrvCount is 0, and obsrvCount
    * counts the filled leading slots.
    */
   private Observations                         observations;
   private int                                  obsrvCount   = 0;
   /**
    * QueryCache compares this value against its retain-inactive threshold, and removes the whole
    * attribute cache once the value is older than that threshold.
    */
   private long                                 lastAccessTime;
   
   AttributeQueryCache(int attrId, QueryCacheProcessor cacheProcessor)
   {
      this.cacheProcessor = cacheProcessor;
      this.attrId = attrId;
      lastAccessTime = System.currentTimeMillis();
   }
   long getLastAccessTime()
   {
      return lastAccessTime;
   }

   void updateLastAccessTime()
   {
      lastAccessTime = System.currentTimeMillis();
   }

   /**
    * Perform topN analysis calculation on the cached data. Resource list should be filtered 
    * with registered resource list.
    * 
    * @param resources resource ids to analyze
    * @param mapRes2Uuid resource id to resource key mapping
    * @param startTime start of the time range
    * @param endTime end of the time range
    * @param topNDataContainer container receiving the results
    */
   public void calculateTopNAnalysis(Set<Integer> resources, Map<Integer, ResourceKeyUuid> mapRes2Uuid, long startTime, long endTime, TopNDataContainer topNDataContainer) throws FSDBException
   {
      cacheProcessor.calculateTopNAnalysis(attrId, resources, mapRes2Uuid, startTime, endTime, topNDataContainer);
   }

   public Map<Integer, QueryCacheProcessor.TimeValueSeries> getCachedData(Set<Integer> resIds, long start, long end)
   {
      return cacheProcessor.readCachedData(attrId, resIds, start, end);
   }

   /**
    * Detaches the buffer under the lock so that new observations start a fresh one, then schedules
    * the save outside the lock. It does nothing when no observations are buffered.
    */
   void flushObservations()
   {
      Observations curObsrv = null;
      int curObsrvCount = 0;
      synchronized (resId2State)
      {
         curObsrv = observations;
         curObsrvCount = obsrvCount;
         obsrvCount = 0;
         observations = null;
      }
      if (curObsrvCount > 0)
      {
         assert (curObsrv != null);
         flushObservations(curObsrv, curObsrvCount);
      }
   }

   private void flushObservations(Observations curObsrv, int curObsrvCount)
   {
      if (curObsrvCount > 0)
      {
         assert (curObsrv != null);
         // The buffer was sized when it was allocated, so a partial flush copies only the filled
         // prefix. For example, a buffer of 10 with 3 filled is saved as arrays of length 3.
         if (curObsrvCount < curObsrv.size())
         {
            Observations toFlush = new Observations(new long[curObsrvCount], new long[curObsrvCount],
                                                    new double[curObsrvCount]);
            System.arraycopy(curObsrv.attrIds, 0, toFlush.attrIds, 0, curObsrvCount);
            System.arraycopy(curObsrv.timestamps, 0, toFlush.timestamps, 0, curObsrvCount);
            System.arraycopy(curObsrv.values, 0, toFlush.values, 0, curObsrvCount);
            cacheProcessor.scheduleSaveObservationsTask(attrId, toFlush);
         } else
            cacheProcessor.scheduleSaveObservationsTask(attrId, curObsrv);
      }
   }
   /**
    * 
    * Update attribute's cache table in fsdb by an incoming observation.
    * @param resId resource id
    * @param timestamp observation time
    * @param value observed value
    */
   void updateCache(int resId, long timestamp, double value)
   {
      Observations curObsrv = null;
      int curObsrvCount = 0;
      synchronized (resId2State)
      {
         // Observations for resources that were never registered, that were unregistered, or whose
         // caching failed are ignored.
         if (resId2State.get(resId) == null)//does not maintain cache on this resource
            return;
         if (obsrvCount == 0)
         {
            assert (observations == null);
            // The buffer size is the tracked-resource count at allocation time, pending resources
            // included. With 4 resources, the fourth update fills the buffer and triggers a save.
            int length = resId2State.size();
            observations = new Observations(new long[length], new long[length], new double[length]);
         }
         observations.attrIds[obsrvCount] = CommonUtils.convertToMetricId(attrId, resId);
         observations.timestamps[obsrvCount] = timestamp;
         observations.values[obsrvCount] = value;
         ++obsrvCount;

         // A full buffer is detached and the fields are reset inside the lock, so no other thread
         // writes to it while it is scheduled for saving outside the lock.
         if (obsrvCount == observations.attrIds.length)
         {
            curObsrv = observations;
            curObsrvCount = obsrvCount;
            obsrvCount = 0;
            observations = null;
         }
      }

      if (curObsrvCount > 0)
      {
         assert (curObsrv != null && curObsrv.size() == curObsrvCount);
         flushObservations(curObsrv, curObsrvCount);
      }
   }

   /**
    * Register resource to be cached.
    * 
    * @param res2CacheIds
    * @return resource ids that are already cached
    */
   public Set<Integer> registerResources(Set<Integer> res2CacheIds)
   {
      // Null input returns null rather than an empty set. No completion monitor is used.
      return (res2CacheIds != null) ? registerResources(res2CacheIds, null) : null;
   }

   /**
    * Unregister resource for cache table. This means updating cached
    * observations for this resource will be skipped. 
    * The whole attribute cache is removed once no resource is left.
    * 
    * @param resIdsToRemove resource ids
    */
   public void unregisterResources(Set<Integer> resIdsToRemove)
   {
      if (resIdsToRemove != null)
      {
         // Only ids that were actually tracked are forwarded to the processor. If no resources
         // remain, the whole attribute cache is removed instead of the individual ids.
         boolean removeAll = false;
         Set<Integer> resIdsToRemoveFinally = new HashSet<Integer>(resIdsToRemove.size());
         synchronized (resId2State)
         {
            for( Integer resId : resIdsToRemove )
            {
               State state = resId2State.remove(resId);
               if(state != null)
                  resIdsToRemoveFinally.add(resId);
            }
            removeAll = resId2State.isEmpty();
         }
         if(removeAll)
            cacheProcessor.removeCache(attrId);
         else if(!resIdsToRemoveFinally.isEmpty())
            cacheProcessor.removeFromCache(attrId, resIdsToRemoveFinally);
      }
   }

   /**
    * 
    * Remove the entire attribute cache. 
    */
   public void clearCache()
   {
      synchronized (resId2State)
      {
         // Clearing the states first makes later updateCache calls drop observations before the
         // processor deletes the data.
         resId2State.clear();
      }
      cacheProcessor.removeCache(attrId);
   }

   /**
    * Returns the ids that are already cached. Ids already pending are skipped so that no duplicate
    * task is scheduled, and all other ids become pending and go into a single cache task. The
    * monitor is passed to the processor, and it is signalled here if scheduling fails.
    */
   private Set<Integer> registerResources(Set<Integer> resIds, SyncEvent monitor)
   {
      Set<Integer> alreadyCached = new HashSet<Integer>(resIds.size());
      Set<Integer> toCache = new HashSet<Integer>(resIds.size());
      synchronized (resId2State)
      {
         for( Integer resId : resIds )
         {
            State oldState = resId2State.get(resId);
            //Don't put same task twice
            if (oldState == State.cached)
            {
               alreadyCached.add(resId);
            } 
            else if (oldState != State.pending)
            {
               resId2State.put(resId, State.pending);
               toCache.add(resId);
            }
         }
      }
      if (!toCache.isEmpty())
      {
         scheduleCacheTask(toCache, monitor);
      }
      return alreadyCached;
   }

   /**
    * Returns a snapshot of the ids currently in the given state, taken under the lock.
    */
   private Set<Integer> retrieveResourcesByState(State state)
   {
      Set<Integer> result;
      synchronized (resId2State)
      {
         result = new HashSet<Integer>(resId2State.size());
         for( Map.Entry<Integer, State> entry : resId2State.entrySet() )
         {
            if (state == entry.getValue())
               result.add(entry.getKey());
         }
      }
      return result;
   }

   private void setResourceStates(Set<Integer> resIds, State state)
   {
      synchronized (resId2State)
      {
         for( Integer resId : resIds )
         {
            // Only ids that are still tracked are updated, so a resource unregistered while its
            // task was running is not added back as cached.
            if (resId2State.containsKey(resId))
               resId2State.put(resId, state);
         }
      }
   }

   private void removeResourceStates(Set<Integer> resIds)
   {
      synchronized (resId2State)
      {
         resId2State.keySet().removeAll(resIds);
      }
   }

   private void scheduleCacheTask(Set<Integer> resIds, SyncEvent monitor)
   {
      // If the processor refuses the task, the ids are dropped from tracking so a later
      // registration can try again, and any waiting monitor is released.
      if( !cacheProcessor.scheduleCacheTask(attrId, resIds, monitor))
      {
         removeResourceStates(resIds);
         if (monitor != null)
            monitor.setEvent();
      }
   }

   /**
    * Receives the outcome of a cache task. Failed ids are removed, so they can be registered and
    * scheduled again.
    */
   void onCacheCompleted(Set<Integer> resCached, Set<Integer> failed)
   {
      if (!resCached.isEmpty())
         setResourceStates(resCached, State.cached);
      if (!failed.isEmpty())
         removeResourceStates(failed);
   }
}
