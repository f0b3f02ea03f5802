package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;

/** A sample of a process's cpu load, heap, threads and classes, taken at time (ms). */
public class MonitoringInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long time;
    private final CPUInfo cpuInfo;
    private final MemoryInfo memoryInfo;
    private final ThreadCountInfo threadCountInfo;
    private final ClassInfo classInfo;

    public MonitoringInfo(long time, CPUInfo cpuInfo, MemoryInfo memoryInfo, ThreadCountInfo threadCountInfo,
            ClassInfo classInfo) {
        this.time = time;
        this.cpuInfo = cpuInfo;
        this.memoryInfo = memoryInfo;
        this.threadCountInfo = threadCountInfo;
        this.classInfo = classInfo;
    }

    /** The process's cpu load in percent (negative when not known). */
    public static class CPUInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final double cpuLoad;

        public CPUInfo(double cpuLoad) {
            this.cpuLoad = cpuLoad;
        }
    }

    /** The heap committed and used, in bytes. */
    public static class MemoryInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long committed;
        private final long used;

        public MemoryInfo(long committed, long used) {
            this.committed = committed;
            this.used = used;
        }
    }

    /** Threads started in all, live, at the peak and live daemons. */
    public static class ThreadCountInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long totalStarted;
        private final int live;
        private final int peak;
        private final int daemon;

        public ThreadCountInfo(long totalStarted, int live, int peak, int daemon) {
            this.totalStarted = totalStarted;
            this.live = live;
            this.peak = peak;
            this.daemon = daemon;
        }
    }

    /** Classes loaded now and unloaded in all. */
    public static class ClassInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int loaded;
        private final long unloaded;

        public ClassInfo(int loaded, long unloaded) {
            this.loaded = loaded;
            this.unloaded = unloaded;
        }
    }
}
