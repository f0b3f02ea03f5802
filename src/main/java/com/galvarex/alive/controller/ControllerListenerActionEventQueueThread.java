package com.galvarex.alive.controller;

import com.vmware.vcops.platform.common.controller.ActionChangeParam;

/**
 * Hands the action change events sent to the controller to the controller listeners.
 */
public class ControllerListenerActionEventQueueThread extends ControllerListenerQueueThread<ActionChangeParam> {

    public ControllerListenerActionEventQueueThread(ControllerListenerEventManager eventManager) {
        super("ControllerListenerActionEventQueue", "action change", eventManager);
    }

    @Override
    protected void deliver(String executionId, ActionChangeParam change) {
        eventManager.onActionChange(executionId, change);
    }
}
