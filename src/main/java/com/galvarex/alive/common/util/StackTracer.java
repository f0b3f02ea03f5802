/*
 * The run loop takes the dumps on a fixed schedule, and doRun may also be called from other
 * threads; it is synchronized, so a manual dump and a scheduled one never interleave in a file.
 * Setter changes show at their next use: freq at the next step of the schedule, lightMode and
 * timeInterval at the next dump, while alignMinute is read only once, when run starts. A stop
 * event ends the loop.
 */
package com.galvarex.alive.common.util;

import com.galvarex.alive.common.PlatformConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes thread dumps of the process to the call stack directory under the user log directory:
 * one every freq ms, the first at alignMinute past the hour. The dumps of one time interval go
 * into one file; files older than the days to keep are deleted. The light mode writes each
 * thread's state and top frames only, the full mode all frames with the locks held.
 */
public class StackTracer extends BaseThread {

    private static final Logger logger = Logger.getLogger(StackTracer.class);

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final String component;
    private final File directory = new File(PlatformConstants.USER_LOG_DIR, "callstack");
    private final int daysToKeep;
    /**
     * Volatile so that setter calls from other threads reach the tracer thread without a lock.
     */
    private volatile int freq;
    private volatile int alignMinute;
    private volatile boolean lightMode;
    private volatile int timeInterval;

    public StackTracer(String component, int freq, int alignMinute, boolean lightMode, int timeInterval, int daysToKeep) {
        super("StackTracer");
        this.component = component;
        this.freq = freq;
        this.alignMinute = alignMinute;
        this.lightMode = lightMode;
        this.timeInterval = timeInterval;
        this.daysToKeep = daysToKeep;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setAlignMinute(int alignMinute) {
        this.alignMinute = alignMinute;
    }

    public void setDumpMode(boolean lightMode) {
        this.lightMode = lightMode;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    @Override
    public void run() {
        Calendar first = Calendar.getInstance();
        // The first dump falls at alignMinute of the current hour, or of the next hour if that
        // time has passed: at 10:20, alignMinute 30 gives 10:30 and alignMinute 15 gives 11:15.
        first.set(Calendar.MINUTE, alignMinute);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        if (first.getTimeInMillis() <= System.currentTimeMillis()) {
            first.add(Calendar.HOUR_OF_DAY, 1);
        }
        long next = first.getTimeInMillis();
        // A stop event during the wait ends the loop; Math.max keeps the timeout from going
        // negative when the schedule has fallen behind.
        while (!waitForStopEvent(Math.max(0, next - System.currentTimeMillis()))) {
            doRun();
            deleteOldFiles();
            // next advances from the planned time, not from now, so dumps stay on their grid; a
            // freq below one second, zero or negative included, becomes 1000 ms. When a dump takes
            // longer than freq, the wait is 0 and dumps follow back to back until the schedule
            // catches up.
            next += Math.max(1000, freq);
        }
    }

    /**
     * Writes one thread dump now.
     */
    public synchronized void doRun() {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            logger.error("Cannot create the call stack directory " + directory);
            return;
        }
        long now = System.currentTimeMillis();
        // Rounds now down to a multiple of timeInterval counted from the epoch, so every dump in
        // one interval appends to the same file: with 3600000, dumps at 10:05 and 10:50 UTC share
        // the 10:00 file. The epoch is in UTC, but the name is formatted in local time. A
        // timeInterval of zero or less gives each dump its own file, named by its second.
        long intervalStart = timeInterval > 0 ? now - now % timeInterval : now;
        File file = new File(directory, component + "_callstack_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(intervalStart)) + ".log");
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Read once, so the dump call and the printing use the same mode even if setDumpMode runs
        // in between.
        boolean light = lightMode;
        // The light dump asks for neither locked monitors nor synchronizers, since it only prints
        // each ThreadInfo as is.
        ThreadInfo[] infos = light ? bean.dumpAllThreads(false, false) : ThreadDumpHelper.getThreadInfos(bean);
        // Opened for append, so the dumps of one interval accumulate in the file.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println("==== " + new Date(now) + ", " + infos.length + " threads");
            for (ThreadInfo info : infos) {
                if (light) {
                    out.print(info);
                } else {
                    printFull(out, info);
                }
            }
        } catch (IOException e) {
            logger.error("Cannot write thread dump to " + file + ": " + e.getMessage(), e);
        }
    }

    private static void printFull(PrintWriter out, ThreadInfo info) {
        out.println("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState()
                + (info.getLockName() != null ? " on " + info.getLockName() : "")
                + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\"" : ""));
        StackTraceElement[] stack = info.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            out.println("\tat " + stack[i]);
            // Each locked monitor is printed under the frame at which it was taken, matched by its
            // stack depth.
            for (MonitorInfo monitor : info.getLockedMonitors()) {
                if (monitor.getLockedStackDepth() == i) {
                    out.println("\t-  locked " + monitor);
                }
            }
        }
        // Held synchronizers are not tied to a frame, so they follow the whole stack.
        for (LockInfo lock : info.getLockedSynchronizers()) {
            out.println("\t-  locked synchronizer " + lock);
        }
        out.println();
    }

    private void deleteOldFiles() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // daysToKeep is widened to long by DAY_MILLIS, so the product does not overflow int.
        long limit = System.currentTimeMillis() - daysToKeep * DAY_MILLIS;
        for (File file : files) {
            // Only this component's dumps are removed, so files of other components in the shared
            // directory stay; a file that cannot be deleted is tried again after the next dump.
            if (file.getName().startsWith(component + "_callstack_") && file.lastModified() < limit && !file.delete()) {
                logger.warn("Cannot delete old thread dump " + file);
            }
        }
    }
}
