/*
 * Operation event of kind ADAPTER_DESCRIBE that carries only its state, with no result attached.
 */
package com.vmware.vcops.platform.api.event.common;

/**
 * Progress of an adapter describe.
 */
public class PlatformDescribeEvent extends PlatformOperationEvent {

    private static final long serialVersionUID = -1603823815270474226L;

    public PlatformDescribeEvent(State state) {
        super(PlatformEventEnum.ADAPTER_DESCRIBE, state);
    }
}
