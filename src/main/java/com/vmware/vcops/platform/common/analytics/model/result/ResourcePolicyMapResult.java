/*
 * Carries a ResourcePolicyMap back from a call; even on failure it holds one, built from null.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.policy.ResourcePolicyMap;

/**
 * The effective policy ids of resources.
 */
public class ResourcePolicyMapResult extends PlatformResult {

    private static final long serialVersionUID = -1873529048367925512L;

    private final ResourcePolicyMap resourcePolicyMap;

    public ResourcePolicyMapResult(ResourcePolicyMap resourcePolicyMap) {
        this.resourcePolicyMap = resourcePolicyMap;
    }

    public ResourcePolicyMapResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        // Building a map here instead of leaving the field null keeps getResourcePolicyMap from
        // returning null after an error.
        this.resourcePolicyMap = new ResourcePolicyMap(null);
    }

    public ResourcePolicyMap getResourcePolicyMap() {
        return resourcePolicyMap;
    }
}
