/*
 * Operation event of kind ADAPTER_INSTALL that carries only its state, with no result attached.
 */
package com.vmware.vcops.platform.api.event.common;

/**
 * Progress of an adapter install.
 */
public class PlatformAdapterInstallEvent extends PlatformOperationEvent {

    private static final long serialVersionUID = 4405212618342290981L;

    public PlatformAdapterInstallEvent(State state) {
        super(PlatformEventEnum.ADAPTER_INSTALL, state);
    }
}
