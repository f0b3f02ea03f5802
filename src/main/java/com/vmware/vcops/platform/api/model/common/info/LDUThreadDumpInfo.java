/*
 * Collects the thread dumps of one LDU's analytics processes in a list that only grows, one
 * ThreadDumpInfo per process instance, in the order added.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The thread dumps of the analytics processes of an LDU. */
public class LDUThreadDumpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    /**
     * Nothing checks for duplicates, so adding a dump of the same instance twice keeps both.
     */
    private final List<ThreadDumpInfo> analyticsInfos = new ArrayList<ThreadDumpInfo>();

    public LDUThreadDumpInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public void addAnalyticsInfo(ThreadDumpInfo analyticsInfo) {
        analyticsInfos.add(analyticsInfo);
    }
}
