package com.vmware.vcops.platform.common.controller;

import java.util.Collection;

/**
 * A plugin of the controller, loaded from the controller plugin folder: the controller registers
 * its servers with the function handler, so that members can call them.
 */
public interface ControllerPlugin {

    String getName();

    Collection<Object> getServers();
}
