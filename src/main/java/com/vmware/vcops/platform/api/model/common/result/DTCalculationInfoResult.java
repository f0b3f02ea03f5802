/*
 * Wraps the dynamic threshold calculation info object, or an error message and tracer; with no
 * merge override, it adds no joining logic of its own.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dt.DTCalcInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The state and progress of the dynamic threshold calculation.
 */
public class DTCalculationInfoResult extends PlatformResult {

    private static final long serialVersionUID = 4689327145260993318L;

    /**
     * Null when the error constructor was used.
     */
    private DTCalcInfo dtCalcInfo;

    public DTCalculationInfoResult(DTCalcInfo dtCalcInfo) {
        this.dtCalcInfo = dtCalcInfo;
    }

    public DTCalculationInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public DTCalcInfo getDtCalcInfo() {
        return dtCalcInfo;
    }
}
