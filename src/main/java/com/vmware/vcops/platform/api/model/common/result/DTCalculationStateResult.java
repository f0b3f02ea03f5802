/*
 * Carries the return state of a dynamic threshold calculation control request, or an error message
 * and tracer in its place; the class defines no merge of its own.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.util.CommonConstants.DTCalculationControlReturnState;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The state of the dynamic threshold calculation after a control request.
 */
public class DTCalculationStateResult extends PlatformResult {

    private static final long serialVersionUID = -2404930468113907715L;

    /**
     * Left null by the error constructor, so readers must allow for a missing state.
     */
    private DTCalculationControlReturnState state;

    public DTCalculationStateResult(DTCalculationControlReturnState state) {
        this.state = state;
    }

    public DTCalculationStateResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public DTCalculationControlReturnState getState() {
        return state;
    }
}
