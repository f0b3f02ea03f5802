/*
 * Records the stack dumps of one process instance, keyed by thread id in the order first added.
 * Each ThreadDumpData holds one thread's state, stack, awaited lock and name.
 */
package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stacks of threads of a process instance, by thread id. */
public class ThreadDumpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceName;
    private final Map<Long, ThreadDumpData> threads = new LinkedHashMap<Long, ThreadDumpData>();

    public ThreadDumpInfo(String instanceName) {
        this.instanceName = instanceName;
    }

    public void addThreadData(long threadId, ThreadDumpData threadDumpData) {
        // A second call for the same id replaces the earlier data but keeps its first position,
        // because a LinkedHashMap keeps insertion order on re-insertion.
        threads.put(threadId, threadDumpData);
    }

    /** A thread's state, stack, the lock it waits for and its name. */
    public static class ThreadDumpData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Thread.State state;
        /**
         * The array is stored as passed, not copied, so changes to it made by the caller show
         * here.
         */
        private final StackTraceElement[] stackTrace;
        private final String lockInfo;
        private final String threadName;

        public ThreadDumpData(Thread.State state, StackTraceElement[] stackTrace, String lockInfo, String threadName) {
            this.state = state;
            this.stackTrace = stackTrace;
            this.lockInfo = lockInfo;
            this.threadName = threadName;
        }
    }
}
