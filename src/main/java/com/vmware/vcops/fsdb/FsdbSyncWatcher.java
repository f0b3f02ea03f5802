/*
 * Keeps, for each resource of this shard, the time from which FSDB data needs synchronizing, and
 * writes those times to a per-process text file in the FSDB home directory. The constructor loads
 * that file and clamps its values; run then rewrites the file each five minutes and once more on
 * stop. Sync chunks are registered per resource through SyncChunkId values. A resource's entry is
 * dropped only after it has been marked synchronized and all its registered chunks have completed,
 * and getLastSyncTime then returns -1 for it. markAsCorrupt resets a resource's time to 0, saves
 * at once and asks the ShardingManager to resynchronize it.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.ShardingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Periodically persists the per-resource FSDB synchronization timestamps.
 */
public class FsdbSyncWatcher extends BaseThread
{
    /**
     * A single holder is shared by the watcher thread's periodic store and by the callers of the
     * public methods; its map is guarded by the holder's own monitor.
     */
    private final TimeStampHolder regularTimeStampHolder;

    /**
     * Includes the process instance id, so each process writes and reads its own sync file in the
     * shared directory.
     */
    private static final String FILE_NAME = "synch_" + PlatformEnvironment.getProcessInstanceId() + ".txt";

    /**
     * Jan 1st 0:00 2015
     */
    static long MIN_FSDB_SYNC_TIME = 1420070400000L;

    /**
     * Returned when a resource has no pending synchronization.
     */
    static long SYNC_STATUS_UP_TO_DATE = -1;

    /**
     * Identifies a chunk of synchronization data submitted for a resource.
     */
    static class SyncChunkId
    {
        /**
         * The resource whose ResSyncStatus this chunk is counted against.
         */
        final int resId;
        final int uniqueId;

        SyncChunkId(int resId)
        {
            this.resId = resId;
            // The counter is static and shared by all instances, so each chunk gets a new id
            // whatever its resource; only the int range limits this, since incrementAndGet wraps
            // on overflow.
            this.uniqueId = next.incrementAndGet();
        }

        private static AtomicInteger next = new AtomicInteger();
    }

    private static final Logger logger = Logger.getLogger(FsdbSyncWatcher.class.getName());
    private static final int UPDATE_INTERVAL = 300000; // five minutes

    FsdbSyncWatcher(String fsdbHome, Set<Integer> shardResources)
    {
        super(FsdbSyncWatcher.class.getSimpleName());
        // The holder loads and validates the sync file during construction, so lookups work before
        // the thread is started.
        this.regularTimeStampHolder = new TimeStampHolder(fsdbHome, shardResources);
    }

    @Override
	public void run()
    {
        // Loops while waitForStopEvent returns false after waiting up to UPDATE_INTERVAL ms; once
        // the loop ends, the file is written one final time below.
        while (!waitForStopEvent(UPDATE_INTERVAL))
        {
            store();
        }
        regularTimeStampHolder.store();
    }

    private void store()
    {
        // Writes the file, then waits one interval, until checkStopEvent reports a stop, so the
        // first write happens only after run's initial wait.
        while (!checkStopEvent())
        {
            regularTimeStampHolder.store();
            waitForStopEvent(UPDATE_INTERVAL);
        }
    }

    public void removeResource(int resourceId)
    {
        // After removal getLastSyncTime returns SYNC_STATUS_UP_TO_DATE for this resource, and the
        // next store leaves it out of the file.
        regularTimeStampHolder.remove(resourceId);
    }

    public TimeStampHolder getRegularTimeStamps()
    {
        return this.regularTimeStampHolder;
    }

    public void resSyncDataSubmitted(Object id)
    {
        // Null ids and ids of any other type are ignored by this instanceof check.
        if (id instanceof FsdbSyncWatcher.SyncChunkId)
        {
            regularTimeStampHolder.resSyncDataSubmitted((FsdbSyncWatcher.SyncChunkId)id);
        }
    }

    public void resSyncDataCompleted(Object id)
    {
        // The same check keeps null away from saveDataCompleted, which does not test its argument
        // itself.
        if (id instanceof FsdbSyncWatcher.SyncChunkId)
        {
            regularTimeStampHolder.saveDataCompleted((FsdbSyncWatcher.SyncChunkId)id);
        }
    }

    void markAsSynchronized(int resId)
    {
        regularTimeStampHolder.markAsSynchronized(resId);
    }

    /**
     * Returns -1 when the resource has no entry, either because it was removed after synchronizing
     * or because it was never tracked.
     */
    long getLastSyncTime(int resId)
    {
        return regularTimeStampHolder.getLastSyncTime(resId);
    }

    /**
     * Holds the sync timestamps per resource and persists them to the sync file.
     */
    private static class TimeStampHolder
    {
        /**
         * Full path of the sync file; each store overwrites it.
         */
        private final String filePath;
        /*
         * Access must be controlled by own object's lock:
         */
        private final Map<Integer, ResSyncStatus> res2SyncStatus = new HashMap<Integer, ResSyncStatus>();
        /**
         * Keeps the construction time if the file has no FsdbLastUpTime line; validate then uses
         * this value as the start time for shard resources missing from the file.
         */
        private long fsdbLastUpTime = System.currentTimeMillis();

        private TimeStampHolder(String directoryPath, Set<Integer> shardResources)
        {
            File directory = new File(directoryPath);
            // The directory is created first, so that createNewFile in load and the writes in
            // store can work when the FSDB home does not exist yet.
            directory.mkdirs();
            filePath = directoryPath + File.separator + FILE_NAME;
            // load must run before validate, which clamps the loaded times and fills in resources
            // the file lacks.
            load();
            validate(shardResources);
        }

         /**
         * loads FSDB sync information.
         */
        private void load()
        {
            FsdbSyncWatcher.logger.info("Loading FSDB synchronize timestamps");
            File file = new File(filePath);
            // A missing file is created empty, so no lines are read and validate seeds every shard
            // resource; if creation fails the map simply stays empty.
            if (file.exists() == false)
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    FsdbSyncWatcher.logger.error("Failed to create new sync file, IOException caught : " + e.getMessage(), e);
                    return;
                }
            }

            // The catch sits outside the loop, so the first malformed line (empty, non-numeric or
            // without a colon) ends loading and keeps only the entries read before it.
            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Each line is "key:time" or "key:start-end,start-end,..."; e.g.
                    // "42:100-200,300-400" stores time 100 for resource 42.
                    int resEndIndex = line.indexOf(":");
                    String times = line.substring(resEndIndex + 1);
                    long timeOfLastData;

                    if (times.contains(",") == true)
                    {
                        // Line holds a list of gaps: take the start time of the first one.
                        String[] gapStrArray = times.split(",");
                        timeOfLastData = Long.valueOf(gapStrArray[0].split("-")[0]);
                    }
                    else
                    {
                        timeOfLastData = Long.valueOf(line.substring(resEndIndex + 1));
                    }

                    String resIdStr = line.substring(0, resEndIndex);
                    // The FsdbLastUpTime key sets fsdbLastUpTime instead of a resource entry;
                    // store writes that line with the current time, so after a restart it holds
                    // the time of the last save.
                    if (resIdStr.equals(FSDB_LAST_UP_TIME) == true)
                    {
                        this.fsdbLastUpTime = timeOfLastData;
                    }
                    else
                    {
                        Integer resId = Integer.valueOf(resIdStr);
                        ResSyncStatus rss = new ResSyncStatus(timeOfLastData);
                        this.res2SyncStatus.put(resId, rss);
                    }
                }
            }
            catch (Exception e)
            {
                FsdbSyncWatcher.logger.error("Error to load FSDB synchronize file: " + e.getMessage(), e);
                // try-with-resources attaches exceptions thrown while closing the reader as
                // suppressed ones, so they are logged separately here.
                for (Throwable th : e.getSuppressed())
                {
                    FsdbSyncWatcher.logger.error("Exception thrown while closing FSDB synchronize file : " + th.getMessage(), th);
                }
            }

            FsdbSyncWatcher.logger.info("Done loading FSDB synchronize gap info");
        }

        private void validate(Set<Integer> shardResources)
        {
            long curTime = System.currentTimeMillis();
            // fsdbLastUpTime is kept between MIN_FSDB_SYNC_TIME and the current time: a value
            // below the minimum is raised to it, and a future value is lowered to now.
            if (this.fsdbLastUpTime < FsdbSyncWatcher.MIN_FSDB_SYNC_TIME)
            {
                FsdbSyncWatcher.logger.warn("Fsdb last update time is less than allowed minimum FSDB sync time. Resetting.");
                this.fsdbLastUpTime = FsdbSyncWatcher.MIN_FSDB_SYNC_TIME;
            }
            else if (this.fsdbLastUpTime > curTime)
            {
                FsdbSyncWatcher.logger.warn("Fsdb last update time is greather than current time. Resetting.");
                this.fsdbLastUpTime = curTime;
            }

            if (FsdbSyncWatcher.logger.isInfoEnabled())
            {
                FsdbSyncWatcher.logger.info("FSDBLast update time is " + this.fsdbLastUpTime);
            }

            // Entries for resources no longer in this shard are dropped, so the next store also
            // leaves them out.
            this.res2SyncStatus.keySet().retainAll(shardResources);

            for (Integer resId : shardResources)
            {
                ResSyncStatus rss = this.res2SyncStatus.get(resId);
                if (rss == null)
                {
                    // A resource without a saved time starts from fsdbLastUpTime.
                    rss = new ResSyncStatus(this.fsdbLastUpTime);
                    this.res2SyncStatus.put(resId, rss);
                }
                else if (rss.syncTime < FsdbSyncWatcher.MIN_FSDB_SYNC_TIME)
                {
                    FsdbSyncWatcher.logger.warn("Start sync time for resource is less than allowed minimum FSDB sync time. ResId: "
                            + resId + ", Start sync time:  " + rss.syncTime + " Resetting.");
                    // A saved time below the minimum, such as the 0 written by markAsOutOfSync, is
                    // raised to MIN_FSDB_SYNC_TIME.
                    this.res2SyncStatus.put(resId, new ResSyncStatus(FsdbSyncWatcher.MIN_FSDB_SYNC_TIME));
                }
                else if (rss.syncTime > this.fsdbLastUpTime)
                {
                    FsdbSyncWatcher.logger.warn("Start sync time for resource is greather than Fsdb last update time.. ResId: " + resId
                            + ", Start sync time:  " + rss.syncTime + " Resetting.");
                    // A time later than fsdbLastUpTime is lowered to it, so no resource starts
                    // after the last recorded FSDB up time.
                    this.res2SyncStatus.put(resId, new ResSyncStatus(this.fsdbLastUpTime));
                }

                if (FsdbSyncWatcher.logger.isDebugEnabled())
                {
                    FsdbSyncWatcher.logger.debug("Resource sync start time is " + rss.syncTime);
                }

            }
        }

        /**
         * The reserved key of the line that holds fsdbLastUpTime; it cannot clash with resource
         * lines, whose keys are parsed as integers.
         */
        private static String FSDB_LAST_UP_TIME = "FsdbLastUpTime";

        /**
         * stores FSDB sync information to the sync file.
         */
        private void store()
        {
            FsdbSyncWatcher.logger.info("FSDB synchronization timestamps store started");
            StringBuilder content = new StringBuilder();
            // Only the text snapshot is built under the holder lock, and the file write normally
            // follows after it is released. When markAsOutOfSync calls this, it already holds the
            // lock, which Java's reentrant monitors allow.
            synchronized (this)
            {
                // The first line records the current time as FsdbLastUpTime; each further line
                // gives one tracked resource's syncTime, e.g. resource 42 with syncTime 5000
                // becomes "42:5000".
                content.append(FSDB_LAST_UP_TIME + ":" + System.currentTimeMillis() + "\n");
                for (Map.Entry<Integer, ResSyncStatus> entry : this.res2SyncStatus.entrySet())
                {
                    Integer resourceId = entry.getKey();
                    ResSyncStatus rss = entry.getValue();
                    content.append(resourceId);
                    content.append(":");
                    content.append(rss.syncTime);
                    content.append("\n");
                }
            }

            // FileOutputStream truncates the existing file, so each store replaces the whole
            // content rather than appending to it.
            try (FileOutputStream fop = new FileOutputStream(filePath))
            {
                byte[] contentInBytes = content.toString().getBytes();
                fop.write(contentInBytes);
                fop.flush();
            }
            catch (Exception e)
            {
                FsdbSyncWatcher.logger.error("Exception caught while trying to save the FSDB synchronization file : " + e.getMessage(), e);
                for (Throwable th : e.getSuppressed())
                {
                    FsdbSyncWatcher.logger.error("Exception caught when trying to close FSDB synchronization file : " + th.getMessage(), th);
                }
            }
            FsdbSyncWatcher.logger.info("FSDB synchronization timestamps stored into file");
        }

        long getLastSyncTime(int resourceId)
        {
            ResSyncStatus rss = getResSyncStatus(resourceId);
            return (rss != null ? rss.syncTime : FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE);
        }

        void markAsSynchronized(int resourceId)
        {
            // markAsSync returns true only when no chunk is pending; otherwise the entry stays,
            // and saveDataCompleted removes it when the last chunk finishes.
            ResSyncStatus rss = getResSyncStatus(resourceId);
            if (rss != null)
            {
                if (rss.markAsSync() == true)
                {
                    synchronized (this)
                    {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this same rss, so a status put in meanwhile by markAsOutOfSync is kept.
                        this.res2SyncStatus.remove(Integer.valueOf(resourceId), rss);
                    }
                }
            }
        }

        void markAsOutOfSync(int resourceId)
        {
            synchronized (this)
            {
                // A fresh status with syncTime 0 replaces any existing one and drops its chunk set
                // and sync mark; on the next start validate raises 0 to MIN_FSDB_SYNC_TIME.
                ResSyncStatus newResSyncStatus = new ResSyncStatus(0);
                this.res2SyncStatus.put(Integer.valueOf(resourceId), newResSyncStatus);

                try
                {
                    // The file is saved at once instead of waiting for the periodic write; store
                    // re-enters this monitor, so here the file write runs while the lock is held.
                    store();
                }
                catch (Exception e)
                {
                    logger.error("Failed to save out of sync state for resource id = " + resourceId, e);
                }
            }
        }

        /**
         * removes the sync record for a resource.
         */
        public void remove(int resourceId)
        {
            synchronized (this)
            {
                this.res2SyncStatus.remove(Integer.valueOf(resourceId));
            }
        }

        void resSyncDataSubmitted(SyncChunkId syncChunkId)
        {
            if (syncChunkId != null)
            {
                ResSyncStatus rss = getResSyncStatus(syncChunkId.resId);
                if (rss != null)
                {
                    // Registration has no effect when the resource has no entry, or when it was
                    // already marked synchronized, since addSyncChunk refuses chunks then and its
                    // result is not checked.
                    rss.addSyncChunk(syncChunkId.uniqueId);
                }
            }
        }

        void saveDataCompleted(SyncChunkId syncChunkId)
        {
            ResSyncStatus rss = getResSyncStatus(syncChunkId.resId);
            if (rss != null)
            {
                // True means the resource was marked synchronized and this was its last pending
                // chunk, so the entry is removed with the same conditional remove as in
                // markAsSynchronized.
                if (rss.removeSyncChunk(syncChunkId.uniqueId) == true)
                {
                    synchronized (this)
                    {
                        this.res2SyncStatus.remove(Integer.valueOf(syncChunkId.resId), rss);
                    }
                }
            }
        }

        private ResSyncStatus getResSyncStatus(int resId)
        {
            synchronized (this)
            {
                // HashMap is not thread-safe, so even reads take the holder lock; callers then use
                // the returned status outside this lock, under the status's own monitor.
                return this.res2SyncStatus.get(Integer.valueOf(resId));
            }
        }
    }

    private static class ResSyncStatus
    {
        long syncTime;
        /**
         * Null whenever no chunk is pending: it is created on the first add and reset to null when
         * emptied, so markAsSync and removeSyncChunk only need to test for null.
         */
        private Set<Integer> chunksInProgress;
        /**
         * Once set it stays true for this object, and addSyncChunk then refuses new chunks, so the
         * pending set can only shrink.
         */
        private boolean isMarkAsSync = false;

        ResSyncStatus(long syncTime)
        {
            this.syncTime = syncTime;
        }

        private boolean addSyncChunk(int chunkId)
        {
            synchronized (this)
            {
                if (isMarkAsSync == false)
                {
                    if (this.chunksInProgress == null)
                    {
                        this.chunksInProgress = new HashSet<>();
                    }

                    // Returns false for a duplicate chunk id and leaves the set unchanged.
                    return this.chunksInProgress.add(chunkId);
                }
            }

            return false;
        }

        private boolean removeSyncChunk(int chunkId)
        {
            synchronized (this)
            {
                if (this.chunksInProgress != null)
                {
                    // Removing an id that was never added changes nothing, but the set is still
                    // reset to null if it is empty.
                    this.chunksInProgress.remove(chunkId);
                    if (this.chunksInProgress.size() == 0)
                    {
                        this.chunksInProgress = null;
                    }
                }

                return ((this.isMarkAsSync == true) && (this.chunksInProgress == null));
            }
        }

        private boolean markAsSync()
        {
            synchronized (this)
            {
                this.isMarkAsSync = true;
                return (this.chunksInProgress == null);
            }
        }
    }

    void markAsCorrupt(int resId)
    {
        // The out-of-sync status is already written to the sync file by the time the
        // resynchronization below is requested.
        regularTimeStampHolder.markAsOutOfSync(resId);

        String fsdbPrefix = CommonConstants.VCOPS + " Fsdb-";
        ShardingManager shardingManager = ShardingManager.getShardingManager();
        shardingManager.synchronizeResource(resId,
                                            Collections.singleton(fsdbPrefix));
    }
}
