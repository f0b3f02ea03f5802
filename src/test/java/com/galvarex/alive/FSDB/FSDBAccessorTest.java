/*
 * Checks the FSDB accessor against a temporary home directory. One accessor saves unsorted samples
 * for two metrics of resource 7 and flushes that resource. A second accessor on the same directory
 * then reads them back by time range, by available range and per resource. A second test shows
 * that a settings update reaches the store, so a 100% free-space minimum makes the next save
 * throw, and that reading before any directory is set fails. A third test resolves a
 * semicolon-separated home list whose first entry is a relative symbolic link.
 */
package com.galvarex.alive.FSDB;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvarex.alive.common.util.CommonUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Metric history kept in FSDB through the accessor, as the server's FSDB node uses it. */
class FSDBAccessorTest {

    @TempDir
    Path home;

    @Test
    void savedHistoryIsReadBackAfterFlushByANewAccessor() throws Exception {
        long cpu = CommonUtils.convertToMetricId(7, 1);
        long mem = CommonUtils.convertToMetricId(7, 2);
        FSDBAccessor writer = new FSDBAccessor();
        writer.setDirectories(home.toString());
        // The cpu samples arrive out of time order (3000, 1000, 2000) and interleaved with the mem
        // sample, so the later reads show the store sorting them per metric.
        writer.saveMetricData(new long[] {cpu, cpu, mem, cpu}, new long[] {3000, 1000, 1000, 2000}, new double[] {3, 1, 10, 2});
        // A separate accessor only sees data flushed for its resource, so resource 7 is flushed
        // before reading.
        writer.flushCacheData(7);

        FSDBAccessor reader = new FSDBAccessor();
        reader.setDirectories(home.toString());
        // Range 1500 to 3000 drops the sample at 1000 and keeps 3000, so the end bound is
        // inclusive.
        MetricDataReturn data = reader.getMetricData(cpu, 1500, 3000);
        assertArrayEquals(new long[] {2000, 3000}, data.getTimeStamp());
        assertArrayEquals(new double[] {2, 3}, data.getValue());
        // The earliest cpu sample, 1000, starts the available range even though it was saved
        // second.
        assertEquals(1000, reader.getAvailableTimerange(cpu).getStartTime());
        // Even with start and end both 0, the call still returns mem's single value.
        MetricDataReturnMap byResource = reader.getMetricDataForResource(7, new long[] {mem}, 0, 0);
        assertArrayEquals(new double[] {10}, byResource.get(mem).getValue());
    }

    @Test
    void freeSpaceSettingAlwaysReachesTheStore() throws Exception {
        FSDBAccessor accessor = new FSDBAccessor();
        accessor.setDirectories(home.toString());
        FSDBAccessor.FSDBAccessorSettings settings = accessor.getSettings();
        // nothing differs: the store keeps its settings
        accessor.updateSettings(settings);
        accessor.saveMetricData(new long[] {CommonUtils.convertToMetricId(1, 1)}, new long[] {1}, new double[] {1});
        // a free-space setting always counts as a change; no disk is 100% free
        settings.minFsdbDriveFreeSpacePercentage = 100;
        accessor.updateSettings(settings);
        assertThrows(LowDiskSpaceException.class,
                () -> accessor.saveMetricData(new long[] {CommonUtils.convertToMetricId(1, 1)}, new long[] {2}, new double[] {1}));
        // A fresh accessor with no directories set fails reads with FSDBException rather than
        // returning empty data.
        assertThrows(FSDBException.class, () -> new FSDBAccessor().getMetricData(1, 0, 0));
    }

    @Test
    void fsdbHomeLinksAreResolvedOneLevel() throws Exception {
        Path target = Files.createDirectory(home.resolve("data"));
        Path link = Files.createSymbolicLink(home.resolve("link"), Path.of("data"));
        String missing = home.resolve("missing").toString();
        // The link resolves to the target's absolute path and the missing entry stays as given.
        // Surrounding spaces are trimmed, the trailing empty entry is dropped, and the rest are
        // joined with ';'.
        assertEquals(target.toAbsolutePath() + ";" + missing,
                FSDBUtility.resolveFsdbHomeLinks(" " + link + " ;" + missing + ";"));
    }
}
