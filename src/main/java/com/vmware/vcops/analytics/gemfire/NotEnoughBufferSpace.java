package com.vmware.vcops.analytics.gemfire;

/**
 * Thrown when the forward data region refuses data because its buffer is full.
 */
public class NotEnoughBufferSpace extends Exception {

    private static final long serialVersionUID = -5318260971820416283L;

    public NotEnoughBufferSpace(Throwable cause) {
        super("Not enough buffer space for the forward data: " + cause.getMessage(), cause);
    }
}
