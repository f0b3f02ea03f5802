/*
 * Carries the internal resource id that stands for an FSDB node, or an error message and tracer;
 * it has no merge step of its own.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The internal id of the resource that stands for an FSDB node.
 */
public class FsdbResourceResult extends PlatformResult {

    private static final long serialVersionUID = -6964127800148521302L;

    /**
     * Boxed, so it stays null when built from an error.
     */
    private Integer fsdbResourceId;

    public FsdbResourceResult(Integer fsdbResourceId) {
        this.fsdbResourceId = fsdbResourceId;
    }

    public FsdbResourceResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Integer getFsdbResourceId() {
        return fsdbResourceId;
    }
}
