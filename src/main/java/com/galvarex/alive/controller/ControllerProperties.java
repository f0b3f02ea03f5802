package com.galvarex.alive.controller;

import com.vmware.vcops.platform.common.PropertiesConfigurationWrapper;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * Settings of the embedded controller, read from controller.properties in the CONTROLLER_CONF
 * directory; a missing file or key keeps the default.
 */
public class ControllerProperties {

    private static final Logger logger = Logger.getLogger(ControllerProperties.class);

    private long statusCheckInterval = 5 * 60 * 1000L;
    private boolean enableNdrArdResconfCleanup = false;
    private volatile boolean enableAdapterRebalance = true;

    public ControllerProperties() {
        String filePath = System.getProperty("CONTROLLER_CONF") + File.separator + "controller.properties";
        if (!new File(filePath).isFile()) {
            logger.info("No " + filePath + ", controller settings keep their defaults");
            return;
        }
        try {
            PropertiesConfigurationWrapper properties = new PropertiesConfigurationWrapper(filePath);
            statusCheckInterval = properties.getLong("statusCheckInterval", statusCheckInterval);
            enableNdrArdResconfCleanup = properties.getBoolean("enableNdrArdResconfCleanup", enableNdrArdResconfCleanup);
            enableAdapterRebalance = properties.getBoolean("enableAdapterRebalance", enableAdapterRebalance);
        } catch (ConfigurationException e) {
            logger.error("Cannot read " + filePath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Milliseconds between two checks of the resources' status.
     */
    public long getStatusCheckInterval() {
        return statusCheckInterval;
    }

    /**
     * Whether the resource configurations of a collector are cleaned up when the collector reports
     * its resources as not receiving data or down.
     */
    public boolean isEnableNdrArdResconfCleanup() {
        return enableNdrArdResconfCleanup;
    }

    /**
     * Turns the moving of adapter instances between collectors on or off, as before a shutdown.
     */
    public void setEnableAdapterRebalance(boolean enableAdapterRebalance) {
        this.enableAdapterRebalance = enableAdapterRebalance;
    }
}
