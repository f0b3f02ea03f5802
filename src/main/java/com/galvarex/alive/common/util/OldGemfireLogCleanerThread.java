package com.galvarex.alive.common.util;

import com.galvarex.alive.common.PlatformConstants;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Geode keeps its logs and statistics archives within their disk space limits only for the files
 * of its own run. Once an hour this thread deletes the oldest gemfire_* logs (.log) and archives
 * (.gfs) that Geode rolled over in the user log directory (gemfire_*-NN-NN.log), those of earlier
 * runs included, while their total size is above the limit that the gemfire settings give. The
 * files in use are never rolled names, so they stay.
 */
public class OldGemfireLogCleanerThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(OldGemfireLogCleanerThread.class);

    private static final long HOUR_MILLIS = 60L * 60 * 1000;
    private static final long MEGABYTE = 1024L * 1024;

    public OldGemfireLogCleanerThread() {
        super("OldGemfireLogCleanerThread");
    }

    @Override
    public void run() {
        do {
            try {
                GemfireProperties properties = GemfireProperties.getLoadedProperties();
                File directory = new File(PlatformConstants.USER_LOG_DIR);
                clean(directory, ".log", properties.getLogDiskSpaceLimit() * MEGABYTE);
                clean(directory, ".gfs", properties.getArchiveDiskSpaceLimit() * MEGABYTE);
            } catch (Exception e) {
                logger.error("Gemfire log cleanup failed: " + e.getMessage(), e);
            }
        } while (!waitForStopEvent(HOUR_MILLIS));
    }

    private static void clean(File directory, final String suffix, long limitBytes) {
        File[] files = directory.listFiles();
        if (files == null || limitBytes <= 0) {
            return;
        }
        List<File> logs = new ArrayList<File>();
        long total = 0;
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith("gemfire_") && name.endsWith(suffix)
                    && name.substring(0, name.length() - suffix.length()).matches(".*-\\d+-\\d+")) {
                logs.add(file);
                total += file.length();
            }
        }
        File[] sorted = logs.toArray(new File[logs.size()]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < sorted.length && total > limitBytes; i++) {
            long length = sorted[i].length();
            if (sorted[i].delete()) {
                total -= length;
                logger.info("Deleted old Gemfire file " + sorted[i]);
            }
        }
    }
}
