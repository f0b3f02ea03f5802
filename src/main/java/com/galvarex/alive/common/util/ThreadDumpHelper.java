package com.galvarex.alive.common.util;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread dumps through the thread MX bean.
 */
public final class ThreadDumpHelper {

    private ThreadDumpHelper() {
    }

    /**
     * All live threads with their full stacks, and with the monitors and synchronizers they hold
     * where the JVM reports them.
     */
    public static ThreadInfo[] getThreadInfos(ThreadMXBean bean) {
        return bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported());
    }
}
