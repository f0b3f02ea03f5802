/*
 * Groups monitoring samples for one LDU in two levels. The outer list holds one MonitoringInfoList
 * per analytics process, and each of those holds that process's samples in the order added. Both
 * levels only grow; nothing here merges or removes entries.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The monitoring samples of the analytics processes of an LDU. */
public class LDUMonitoringInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    /**
     * Lists are appended as given, so two lists for the same process stay as separate entries.
     */
    private final List<MonitoringInfoList> analyticsInfos = new ArrayList<MonitoringInfoList>();

    public LDUMonitoringInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public void addAnalyticsInfo(MonitoringInfoList analyticsInfo) {
        analyticsInfos.add(analyticsInfo);
    }

    /** The samples of one process. */
    public static class MonitoringInfoList implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The name and instance id that identify the process these samples belong to, set once by
         * either constructor.
         */
        private final String resourceName;
        private final String processInstanceId;
        private final List<MonitoringInfo> monitoringInfos = new ArrayList<MonitoringInfo>();

        public MonitoringInfoList(String resourceName, String processInstanceId) {
            this.resourceName = resourceName;
            this.processInstanceId = processInstanceId;
        }

        public MonitoringInfoList(String resourceName, String processInstanceId, Collection<MonitoringInfo> monitoringInfos) {
            this(resourceName, processInstanceId);
            // The samples are copied into this object's own list, so later changes to the
            // collection passed in do not show here. A null collection throws
            // NullPointerException.
            this.monitoringInfos.addAll(monitoringInfos);
        }

        public void addMonitoringInfo(MonitoringInfo monitoringInfo) {
            monitoringInfos.add(monitoringInfo);
        }
    }
}
