package com.vmware.vcops.platform.common.fsdb.model.request;

/**
 * Constants of FSDB requests.
 */
public final class FsdbConstants {

    /**
     * How soon FSDB serves a request; work items run in the order of the constants, Immediate first.
     */
    public enum Priority {
        Immediate, High, Med, Low
    }

    private FsdbConstants() {
    }
}
