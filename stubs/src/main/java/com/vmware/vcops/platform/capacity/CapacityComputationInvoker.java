/*
 * STAND-IN for the capacity engine's distributed task that runs the capacity computation work items
 * on the members (bean "capacityComputationInvoker" of the capacity Spring context,
 * capacityAppContext.xml). The capacity engine (stand-in) holds no capacity model, so the task
 * finds nothing to compute; it records its run in the capacity self-monitoring record and ends.
 */
package com.vmware.vcops.platform.capacity;

import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.capacity.CapacityComputationSelfMonitoringUtil;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;
import com.vmware.vcops.platform.distributedtask.DistributedTask;

import org.apache.log4j.Logger;

public class CapacityComputationInvoker extends DistributedTask {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(CapacityComputationInvoker.class);

    public CapacityComputationInvoker() {
        super(CapacityComputationInvoker.class.getSimpleName());
    }

    @Override
    protected void run() {
        CapacitySelfMonitoringInfo selfMonitoringInfo = new CapacitySelfMonitoringInfo();
        selfMonitoringInfo.setStartTime(AnalyticsTimer.getCurrentTimeInMillis());
        logger.info("No capacity model (capacity engine stand-in): no capacity computation work item to run");
        selfMonitoringInfo.setFinished(AnalyticsTimer.getCurrentTimeInMillis());
        CapacityComputationSelfMonitoringUtil.instance.updateCapacitySelfMonitoringData(selfMonitoringInfo);
    }
}
