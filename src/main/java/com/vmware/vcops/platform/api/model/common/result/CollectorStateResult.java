/*
 * Wraps the collector state info of an adapter instance, or an error message and tracer; it
 * defines no merge step of its own, so joining member results is left to the base class.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.info.CollectorStateInfo;

/**
 * The state of the collector that runs an adapter instance.
 */
public class CollectorStateResult extends PlatformResult {

    private static final long serialVersionUID = -4350121180452931776L;

    /**
     * Stays null when the error constructor was used, so readers must check before using it.
     */
    private CollectorStateInfo collectorStateInfo;

    public CollectorStateResult(CollectorStateInfo collectorStateInfo) {
        this.collectorStateInfo = collectorStateInfo;
    }

    public CollectorStateResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public CollectorStateInfo getCollectorStateInfo() {
        return collectorStateInfo;
    }
}
