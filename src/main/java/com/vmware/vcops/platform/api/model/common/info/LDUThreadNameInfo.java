/*
 * Collects the thread-name maps of one LDU's analytics processes in a list that only grows, one
 * ThreadNameInfo per process instance, in the order added.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The thread names of the analytics processes of an LDU. */
public class LDUThreadNameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    /**
     * Nothing checks for duplicates, so adding the same instance twice keeps both entries.
     */
    private final List<ThreadNameInfo> analyticsInfos = new ArrayList<ThreadNameInfo>();

    public LDUThreadNameInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public void addAnalyticsInfo(ThreadNameInfo analyticsInfo) {
        analyticsInfos.add(analyticsInfo);
    }
}
