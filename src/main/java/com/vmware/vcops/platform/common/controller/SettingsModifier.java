package com.vmware.vcops.platform.common.controller;

/**
 * Keeps the managed settings of this node in step with the cluster: each settings type is
 * shared through the managed settings region under its name, and a change that reaches the
 * region is stored back to the node's file.
 */
public interface SettingsModifier {

    /**
     * The managed settings, each with the file of the node that holds it.
     */
    enum SettingsType {
        ANALYTICS("analytics.properties"),
        ADVANCED("advanced.properties"),
        CAPACITY("capacity.properties"),
        FSDB("fsdb.properties"),
        ROLLUP("rollup.properties"),
        CONTROLLER("controller.properties");

        private final String fileName;

        SettingsType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Stores the settings of the region entry with the name of a settings type to its file.
     */
    void store(String settingsName);

    /**
     * Stores the log insight agent settings (entry LIAGENT) to their ini file.
     */
    void storeLiAgentProps();

    /**
     * Stores the single sign-on settings (entry SSO_PROPERTIES).
     */
    void storeSsoProps();
}
