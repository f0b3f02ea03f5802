package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Result that carries one value, built by success(value) or failure(tracer, message).
 */
public class Result<T> extends PlatformResult {

    private static final long serialVersionUID = 5863712094471255803L;

    private T value;

    public Result() {
    }

    public Result(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public static <T> Result<T> success(T value) {
        return success(value, null);
    }

    public static <T> Result<T> success(T value, PlatformTracer tracer) {
        Result<T> result = new Result<T>();
        result.value = value;
        result.setTracer(tracer);
        return result;
    }

    public static <T> Result<T> failure(PlatformTracer tracer, String errorMessage) {
        return new Result<T>(errorMessage, tracer);
    }

    public T getValue() {
        return value;
    }

    /**
     * Maps and collections of the members are joined; of other values the first member's wins.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof Result) {
            value = (T) GenericResult.mergeValues(value, ((Result<T>) other).value);
        }
        super.merge(other);
    }
}
