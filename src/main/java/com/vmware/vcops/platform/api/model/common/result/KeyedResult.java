package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * A result in which each member answers with entries by key (a resource, a node, ...); the
 * entries of the members' results are joined on merge.
 */
public class KeyedResult<K, V> extends PlatformResult {

    private static final long serialVersionUID = 4618220977140235503L;

    protected final Map<K, V> entries = new HashMap<K, V>();

    protected KeyedResult() {
    }

    protected KeyedResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    protected KeyedResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        if (other != null && other != this && other.getClass() == getClass()) {
            entries.putAll(((KeyedResult<K, V>) other).entries);
        }
        super.merge(other);
    }
}
