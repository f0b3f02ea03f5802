/*
 * Event of kind TRACE carrying a tracer; toString puts the tracer's indented tree on the lines
 * after the kind and timestamp.
 */
package com.vmware.vcops.platform.api.event.common;

import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * Carries the trace of a finished platform operation.
 */
public class PlatformTraceEvent extends PlatformEvent {

    private static final long serialVersionUID = -3871036150471148930L;

    private final PlatformTracer tracer;

    public PlatformTraceEvent(PlatformTracer tracer) {
        super(PlatformEventEnum.TRACE);
        this.tracer = tracer;
    }

    @Override
    public String toString() {
        // A null tracer prints as "null".
        return super.toString() + "\n" + tracer;
    }
}
