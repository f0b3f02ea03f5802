package com.vmware.statsplatform.persistence.plugin;

import java.util.Collection;

/**
 * The alert plugin types' metadata and their configured instances.
 */
public interface IAlertPluginDataService {

    /** The instance stored under the key ("AlertPluginInstanceConfig.<id>"), null when none. */
    AlertPluginInstanceConfig getAlertPluginInstance(String key);

    /** The instances of the plugin type. */
    Collection<AlertPluginInstanceConfig> getAlertPluginInstances(String pluginType);

    void saveAlertPluginMetadata(AlertPluginMetadata metadata);
}
