package com.galvarex.alive.controller;

import com.galvarex.alive.common.util.PluginLoader;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.controller.ControllerPlugin;

/**
 * Holds the controller of the process.
 */
public final class ControllerMain {

    /** the running controller; null before createController */
    public static volatile Controller controller;

    private ControllerMain() {
    }

    /**
     * Builds the controller of this process, with the controller plugins already loaded, and makes
     * it the running one.
     */
    public static Controller createController(InitParam initParam, PluginLoader<ControllerPlugin> pluginLoader) {
        controller = new Controller(initParam, pluginLoader);
        return controller;
    }
}
