package com.vmware.vcops.platform.common.controller;

/**
 * A plugin of the controller, loaded from the controller plugin folder: the controller registers
 * it with the function handler, so that members can call the interfaces it implements.
 */
public interface ControllerPlugin {
}
