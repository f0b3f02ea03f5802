package com.galvarex.alive.common.util;

import com.galvarex.alive.common.PlatformConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Housekeeping of the rotated GC logs in the user log directory (files named *gc.log.N): once an
 * hour it compresses those not written for the hours to compress, and deletes rotated logs,
 * compressed or not, not written for the days to delete. The active *gc.log is left alone.
 */
public class OldGcLogCleaner extends BaseThread {

    private static final Logger logger = Logger.getLogger(OldGcLogCleaner.class);

    private static final long HOUR_MILLIS = 60L * 60 * 1000;

    private final long hoursToCompress;
    private final long daysToDelete;

    public OldGcLogCleaner(long hoursToCompress, long daysToDelete) {
        super("OldGcLogCleaner");
        this.hoursToCompress = hoursToCompress;
        this.daysToDelete = daysToDelete;
    }

    @Override
    public void run() {
        do {
            try {
                clean(new File(PlatformConstants.USER_LOG_DIR));
            } catch (Exception e) {
                logger.error("GC log cleanup failed: " + e.getMessage(), e);
            }
        } while (!waitForStopEvent(HOUR_MILLIS));
    }

    private void clean(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            String name = file.getName();
            int at = name.indexOf("gc.log.");
            if (!file.isFile() || at < 0) {
                continue;
            }
            long age = now - file.lastModified();
            if (age > daysToDelete * 24 * HOUR_MILLIS) {
                if (file.delete()) {
                    logger.info("Deleted old GC log " + file);
                }
            } else if (age > hoursToCompress * HOUR_MILLIS && !name.endsWith(".gz")) {
                compress(file);
            }
        }
    }

    private static void compress(File file) throws IOException {
        File target = new File(file.getPath() + ".gz");
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // keeps the time of the log, from which its age is counted
        target.setLastModified(file.lastModified());
        if (file.delete()) {
            logger.info("Compressed old GC log " + file);
        }
    }
}
