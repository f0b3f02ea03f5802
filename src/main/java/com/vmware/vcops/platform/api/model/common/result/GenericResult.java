package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
     * Maps and collections of the members are joined; of other values the first member's wins.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof GenericResult) {
            value = (T) mergeValues(value, ((GenericResult<T>) other).value);
        }
        super.merge(other);
    }

    /**
     * Joins two members' values into a new map, set or list when both are one; otherwise keeps
     * the first that is not null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object mergeValues(Object value, Object other) {
        if (value == null || other == null) {
            return value != null ? value : other;
        }
        if (value instanceof Map && other instanceof Map) {
            Map merged = new HashMap((Map) value);
            merged.putAll((Map) other);
            return merged;
        }
        if (value instanceof Set && other instanceof Set) {
            Set merged = new HashSet((Set) value);
            merged.addAll((Set) other);
            return merged;
        }
        if (value instanceof Collection && other instanceof Collection) {
            List merged = new ArrayList((Collection) value);
            merged.addAll((Collection) other);
            return merged;
        }
        return value;
    }
}
