/*
 * The test writes shard 7's sync file into a temporary FSDB home and builds a watcher for
 * resources 42 to 45. It then checks what getLastSyncTime gives each one. A start below
 * MIN_FSDB_SYNC_TIME is raised to that minimum, and one after the FsdbLastUpTime line is lowered
 * to that time. A listed resource missing from the file gets the last up time, and a resource
 * outside the set counts as up to date. The test also checks that markAsSynchronized releases a
 * resource only after its submitted chunks complete, and that signalStopAndWait writes changes
 * made after start.
 */
package com.vmware.vcops.fsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-resource times from which an FSDB node must resynchronize, kept across restarts in its sync file. */
class FsdbSyncWatcherTest {

    @TempDir
    Path fsdbHome;

    @Test
    void syncTimesAreLoadedClampedAndReleasedWhenChunksComplete() throws Exception {
        // The watcher reads synch_<id>.txt for this id, so the 7 here must match the file names
        // the tests write.
        PlatformEnvironment.initialize("7");
        long lastUp = FsdbSyncWatcher.MIN_FSDB_SYNC_TIME + 50000;
        // inRange lies between the minimum and lastUp, so it must come back unchanged; lastUp sits
        // 50000 above the minimum.
        long inRange = FsdbSyncWatcher.MIN_FSDB_SYNC_TIME + 1000;
        // Each line is "<resource id>:<time>", or for 42 a list of start-end gaps, after a header
        // line "FsdbLastUpTime:<time>".
        Files.write(fsdbHome.resolve("synch_7.txt"), ("FsdbLastUpTime:" + lastUp + "\n"
                + "42:1500-1600,1700-1800\n" // the first gap's start, below the minimum
                + "43:" + inRange + "\n"
                + "45:" + (lastUp + 1) + "\n" // after the last up time
                + "99:" + inRange + "\n").getBytes()); // not of this shard

        FsdbSyncWatcher watcher = new FsdbSyncWatcher(fsdbHome.toString(), new HashSet<>(Arrays.asList(42, 43, 44, 45)));
        assertEquals(FsdbSyncWatcher.MIN_FSDB_SYNC_TIME, watcher.getLastSyncTime(42));
        assertEquals(inRange, watcher.getLastSyncTime(43));
        // Resource 44 has no line in the file, so it falls back to the last up time.
        assertEquals(lastUp, watcher.getLastSyncTime(44));
        assertEquals(lastUp, watcher.getLastSyncTime(45));
        // Resource 99 has a line in the file but is not in the watcher's set, so its time is not
        // kept.
        assertEquals(FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE, watcher.getLastSyncTime(99));

        // a resource marked synchronized stays until its last chunk in progress completes
        FsdbSyncWatcher.SyncChunkId first = new FsdbSyncWatcher.SyncChunkId(43);
        // Two chunks for the same resource are submitted before it is marked, so marking alone
        // cannot release it.
        FsdbSyncWatcher.SyncChunkId second = new FsdbSyncWatcher.SyncChunkId(43);
        watcher.resSyncDataSubmitted(first);
        watcher.resSyncDataSubmitted(second);
        watcher.markAsSynchronized(43);
        watcher.resSyncDataCompleted(first);
        // One chunk is still in progress, so 43 keeps its loaded time.
        assertEquals(inRange, watcher.getLastSyncTime(43));
        watcher.resSyncDataCompleted(second);
        assertEquals(FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE, watcher.getLastSyncTime(43));
        // with nothing in progress it goes at once
        watcher.markAsSynchronized(44);
        assertEquals(FsdbSyncWatcher.SYNC_STATUS_UP_TO_DATE, watcher.getLastSyncTime(44));
    }

    @Test
    void changesSinceTheLastPeriodicStoreAreStoredAtStop() throws Exception {
        PlatformEnvironment.initialize("7");
        Files.write(fsdbHome.resolve("synch_7.txt"), ("43:" + (FsdbSyncWatcher.MIN_FSDB_SYNC_TIME + 1000) + "\n").getBytes());
        FsdbSyncWatcher watcher = new FsdbSyncWatcher(fsdbHome.toString(), new HashSet<>(Arrays.asList(43)));
        // The watcher must be started so that signalStopAndWait has a store to finish; marking 43
        // after start is a change the periodic store has not yet written.
        watcher.start();
        watcher.markAsSynchronized(43);
        watcher.signalStopAndWait();
        assertFalse(new String(Files.readAllBytes(fsdbHome.resolve("synch_7.txt"))).contains("43:"));
    }
}
