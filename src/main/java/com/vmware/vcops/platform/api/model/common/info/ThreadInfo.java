/*
 * Records the threads of one process as seen at one time, in ms: a list of ThreadData entries,
 * each with one thread's name, id and state, in the order added.
 */
package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The threads of a process at time (ms): name, id and state of each. */
public class ThreadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long time;
    /**
     * A list rather than a map by id, so the same thread added twice appears twice.
     */
    private final List<ThreadData> threads = new ArrayList<ThreadData>();

    public ThreadInfo(long time) {
        this.time = time;
    }

    public void addThreadData(ThreadData threadData) {
        threads.add(threadData);
    }

    /**
     * One thread's name, id and state at the sample time, all final and set by the constructor.
     */
    public static class ThreadData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final long id;
        private final Thread.State state;

        public ThreadData(String name, long id, Thread.State state) {
            this.name = name;
            this.id = id;
            this.state = state;
        }
    }
}
