package com.galvarex.alive.controller;

import com.vmware.vcops.platform.common.controller.ResourceChangeParam;

/**
 * Hands the resource change events sent to the controller to the controller listeners.
 */
public class ControllerListenerEventQueueThread extends ControllerListenerQueueThread<ResourceChangeParam> {

    public ControllerListenerEventQueueThread(ControllerListenerEventManager eventManager) {
        super("ControllerListenerEventQueue", "resource change", eventManager);
    }

    @Override
    protected void deliver(String executionId, ResourceChangeParam change) {
        eventManager.onResourceChange(executionId, change);
    }
}
