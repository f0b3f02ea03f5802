/*
 * Operation event of kind DT_CALCULATION that carries only its state, with no result attached.
 */
package com.vmware.vcops.platform.api.event.common;

/**
 * Progress of a dynamic threshold calculation.
 */
public class PlatformDTCalcEvent extends PlatformOperationEvent {

    private static final long serialVersionUID = -6642987512316907124L;

    public PlatformDTCalcEvent(State state) {
        super(PlatformEventEnum.DT_CALCULATION, state);
    }
}
