/*
 * Groups thread samples for one LDU in two levels. There is one ThreadInfoList per analytics
 * process instance, and each holds that instance's ThreadInfo samples in the order added. Both
 * lists only grow.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The thread samples of the analytics processes of an LDU. */
public class LDUThreadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    /**
     * Entries are kept as added, so two lists with the same instance name stay separate.
     */
    private final List<ThreadInfoList> analyticsInfos = new ArrayList<ThreadInfoList>();

    public LDUThreadInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public void addAnalyticsInfo(ThreadInfoList analyticsInfo) {
        analyticsInfos.add(analyticsInfo);
    }

    /** The samples of one process instance. */
    public static class ThreadInfoList implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String instanceName;
        private final List<ThreadInfo> threadInfos = new ArrayList<ThreadInfo>();

        public ThreadInfoList(String instanceName) {
            this.instanceName = instanceName;
        }

        public ThreadInfoList(String instanceName, Collection<ThreadInfo> threadInfos) {
            this(instanceName);
            // The given samples are copied into this object's own list, so later changes to that
            // collection do not show here. A null collection throws NullPointerException.
            this.threadInfos.addAll(threadInfos);
        }

        public void addThreadInfo(ThreadInfo threadInfo) {
            threadInfos.add(threadInfo);
        }
    }
}
