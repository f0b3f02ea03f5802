/*
 * Carries the key attribute list of a resource kind, or an error message and tracer; it has no
 * merge step, and the list is kept as given.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.AttributeKey;

import java.util.List;

/**
 * The key attributes of a resource kind.
 */
public class KeyAttributesMetricsResult extends PlatformResult {

    private static final long serialVersionUID = -2209431750165842309L;

    /**
     * Null after the error constructor; the getter returns the same list object, not a copy.
     */
    private List<AttributeKey> attributes;

    public KeyAttributesMetricsResult(List<AttributeKey> attributes) {
        this.attributes = attributes;
    }

    public KeyAttributesMetricsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<AttributeKey> getAttributes() {
        return attributes;
    }
}
