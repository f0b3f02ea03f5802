/*
 * Carries a single boolean answer back from a platform call.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * A yes or no answer of a platform call.
 */
public class BooleanResult extends PlatformResult {

    private static final long serialVersionUID = 4163018864127340093L;

    private final boolean value;

    public BooleanResult(boolean value) {
        this.value = value;
    }

    /**
     * A failed call reports false, so false alone does not tell a real no from a failure.
     */
    public BooleanResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.value = false;
    }

    public boolean getValue() {
        return value;
    }
}
