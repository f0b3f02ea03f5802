package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Start of a parent-resources processing cycle: the deepest level of parents to process.
 * Merged over the members, the deepest level of all is kept.
 */
public class ProcessParentResourcesResult extends PlatformResult {

    private static final long serialVersionUID = -905188347761234911L;

    private int maxDepth;

    public ProcessParentResourcesResult(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public ProcessParentResourcesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ProcessParentResourcesResult) {
            maxDepth = Math.max(maxDepth, ((ProcessParentResourcesResult) other).maxDepth);
        }
        super.merge(other);
    }
}
