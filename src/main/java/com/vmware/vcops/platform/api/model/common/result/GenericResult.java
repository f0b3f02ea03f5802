package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Result of a call that answers with a single value.
 */
public class GenericResult<T> extends PlatformResult {

    private static final long serialVersionUID = -3047321945587190184L;

    private T value;

    public GenericResult(T value) {
        this.value = value;
    }

    public GenericResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public T getValue() {
        return value;
    }

    /**
     * The first member's value wins; a member that had none takes the other's.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof GenericResult && value == null) {
            value = ((GenericResult<T>) other).value;
        }
        super.merge(other);
    }
}
