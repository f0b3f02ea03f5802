package com.galvarex.analytics.plugins;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.adapter3.describe.AlertTransmissionDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;
import com.galvarex.alive.common.plugins.generic.GenericPluginLoader;
import com.galvarex.alive.common.plugins.generic.PluginBase;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;
import com.vmware.statsplatform.persistence.plugin.PluginProperty;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.retriever.AlertPluginService;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPluginProperty;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

/**
 * Wrapper to load dynamically transmission plugins. The wrapper is used for notifications plugins
 * and remote action plugins.
 * @param <PluginType> the type of plugin this wrapper supports
 */
public abstract class TransmissionWrapper<PluginType extends PluginBase> {
    protected static final Logger logger = Logger.getLogger(TransmissionWrapper.class);
    private IAlertPluginDataService alertPluginDS;
    private final Set<String> pluginsTypes;
    protected final Map<String, PluginType> plugins;

    /**
     * Null optional fields get defaults: length 0, required false, display order 0 and default
     * value "". The enum list is kept only for enumerated identifiers, and the description is
     * always empty.
     */
    private static PluginProperty transformToPluginProperty(ResourceIdentifierDescribe resDesc) {
        return new PluginProperty(resDesc.getKey(),
                "", /*description for user*/
                NotificationPluginProperty.DataTypeEnum.getDataType(resDesc.getType()),
                resDesc.isEnumerated() ? resDesc.getEnumValueList() : null,
                resDesc.getLength() == null ? 0 : resDesc.getLength(),
                resDesc.isRequired() == null ? false : resDesc.isRequired(),
                resDesc.getDisplayOrder() == null ? 0 : resDesc.getDisplayOrder(),
                resDesc.getDefaultValue() == null ? "" : resDesc.getDefaultValue(),
                resDesc.getNameKey());
    }

    public static AlertPluginMetadata transformToPluginMetadata(String pluginType, AlertTransmissionDescribe atd) {
        // A plugin that returns no describe produces null metadata, and that null is passed on to
        // the data service.
        if (atd == null) { return null; }

        List<PluginProperty> pluginIden;
        if (atd.getResourceIdentifiers() != null) {
            pluginIden = new ArrayList<PluginProperty>(atd.getResourceIdentifiers().size());
            for (ResourceIdentifierDescribe resDesc : atd.getResourceIdentifiers()) {
                pluginIden.add(transformToPluginProperty(resDesc));
            }
        } else {
            // Missing lists become empty lists, so the metadata never carries a null property
            // list.
            pluginIden = new ArrayList<PluginProperty>(0);
        }

        List<PluginProperty> ruleIden = new ArrayList<PluginProperty>();
        if (atd.getNotificationRuleProperties() != null) {
            for (ResourceIdentifierDescribe resDesc : atd.getNotificationRuleProperties()) {
                ruleIden.add(transformToPluginProperty(resDesc));
            }
        }

        return new AlertPluginMetadata(pluginType,
                atd.getDescription(),
                atd.isRuleEnabled(),
                atd.getNameKey(),
                pluginIden,
                ruleIden, null);
    }

    /**
     * Perform a test of plugin configuration. Will load and configure the plugin with given configuration.
     * @param tc the plugin configuration
     * @return the result returned by plugin execution
     */
    public AlertPluginTestReply testAlertPlugin(AlertTransmissionConfig tc) {
        AlertPluginTestReply alertPluginTestReply = null;
        try {
            PluginBase plugin = null;
            // The key is matched case-insensitively here, while configure matches the type
            // exactly.
            for (PluginBase plb:GenericPluginLoader.getInstance().getPlugins()) {
                if (plb.getPluginInfo().getPluginKey().equalsIgnoreCase(tc.getKey())) {
                    plugin = plb;
                    break;
                }
            }

            // If no plugin matches the key, this returns null rather than a failed reply.
            if (plugin != null) {
                // The test runs on a fresh instance built from the registered plugin's attributes
                // and aux folder, so registered instances are left untouched. The plugin needs a
                // public (Attributes, String) constructor; without one the exception becomes a
                // failed reply.
                Constructor<? extends PluginBase> constructor =
                        plugin.getClass().getConstructor(new Class[] { Attributes.class, String.class });
                PluginBase pb = constructor.newInstance(new Object[] {plugin.getAttributes(), plugin.getAuxFolder()});
                pb.configure(tc);
                alertPluginTestReply = pb.test(tc);
            }
        } catch (Throwable e) {
            logger.error("Error while testing plugin configuration", e);
            alertPluginTestReply = new AlertPluginTestReply(false, LocalizedMsg._tr("Notification plugin test failed: %1", new Object[] {e.getMessage()}));
        }
        return alertPluginTestReply;
    }

    /**
     * Deletes a plugin instance
     * @param pluginId the identifier of the plugin
     * @return true if plugin was deleted, false if the plugin was not found
     */
    public boolean deletePluginInstance(String pluginId) {
        PluginBase plugin = plugins.remove(pluginId);
        if (plugin != null) {
            // clear() is called only for an instance that was actually registered.
            plugin.clear();
            logger.info("Removed an plugin instance " + pluginId);
            return true;
        }
        logger.info("Tried to delete an plugin instance which does not exist");
        return false;
    }

    /**
     * Configures a plugin instance
     * @param notificationPlugin plugin instance configuration
     * @return true if the plugin instance was created/updated, false otherwise
     * @throws Exception when a non recoverable plugin runtime exception occurs
     */
    public boolean configure(NotificationPlugin notificationPlugin) throws Exception {
        try {
            // An existing instance is reconfigured in place. Otherwise a new one is built from the
            // plugin whose type matches, and a false result from configure returns false on
            // either path.
            PluginType pluginBase = plugins.get(notificationPlugin.getPluginId());
            if (pluginBase == null) {
                PluginType plugin = null;
                for (PluginBase plb : GenericPluginLoader.getInstance().getPlugins()) {
                    if (plb.getPluginInfo().getPluginKey().equals(notificationPlugin.getPluginType())) {
                        plugin = (PluginType)plb;
                        break;
                    }
                }

                if (plugin != null) {
                    Constructor<PluginType> constructor = (Constructor<PluginType>)plugin.getClass()
                            .getConstructor(new Class[]{Attributes.class, String.class});
                    PluginType pb = constructor.newInstance(new Object[]{plugin.getAttributes(), plugin.getAuxFolder()});
                    // The instance is stored only if configure returned true.
                    if (pb.configure(notificationPlugin.getPluginConfig())) {
                        plugins.put(notificationPlugin.getPluginId(), pb);
                        logger.info("Created a new plugin instance " + notificationPlugin.getPluginId());
                        return true;
                    }
                    logger.error("Couldn't configure plugin instance " + notificationPlugin.getPluginId());
                } else {
                    // An unknown type returns false and does not throw.
                    logger.error("Plugin type not found for " + notificationPlugin.getPluginType());
                }
            } else {
                if (pluginBase.configure(notificationPlugin.getPluginConfig())) {
                    logger.info("Updated the plugin instance " + notificationPlugin.getPluginId());
                    return true;
                }
                logger.error("Couldn't configure plugin instance " + notificationPlugin.getPluginId());
            }
        } catch (Throwable e) {
            logger.error("Error while configuring plugin instance", e);
            // Every failure, reflection errors included, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        return false;
    }

    {
        // The instance initializer runs before any subclass constructor, so
        // AnalyticsMain.analytics must already be set when a wrapper is created.
        alertPluginDS = AnalyticsMain.analytics.getDataServiceContainer().getAlertPluginDataService();
        pluginsTypes = new HashSet<String>();
        plugins = new ConcurrentHashMap<String, PluginType>();
    }

    /**
     * @param pluginKey the key of the plugin which is checked for existence
     * @return true if the plugin instance is in the collection of plugin instances, false if not exists or pluginKey parameter is null
     */
    public boolean containsPluginInstance(String pluginKey) {
        return pluginKey != null && plugins.containsKey(pluginKey);
    }

    /**
     * @param pluginType the type of the plugin which is checked for existence
     * @return true if the plugin type is in the collection of registered plugin types, false if not exists or pluginType parameter is null
     */
    public boolean containsPluginType(String pluginType) {
        return pluginType != null && pluginsTypes.contains(pluginType);
    }

    /**
     * Register different plugin types.
     * @param plg the list of plugins to register
     */
    public void registerPlugins(Collection<PluginType> plg) {
        // The context class loader is switched to each plugin's loader, so describe, persistence
        // lookups and construction all run under it. The saved loader is restored after the loop
        // finishes.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
        for (PluginType pluginBase : plg) {
            String pluginKey = pluginBase.getPluginInfo().getPluginKey();
            // The type is recorded before its instances load, so it counts as registered even if
            // it has no enabled or working instances.
            pluginsTypes.add(pluginKey);
            ClassLoader classLoader = GenericPluginLoader.getInstance().getClassLoader(pluginKey);
            Thread.currentThread().setContextClassLoader(classLoader);

            // A failure here is outside the per-instance try, so it stops registration of all
            // remaining types.
            updatePluginMetaDataInKV(pluginBase);

            Collection<AlertPluginInstanceConfig> instances = alertPluginDS.getAlertPluginInstances(pluginKey);

            if (instances == null || instances.size() == 0) {
                continue;
            }

            logger.info("Found " + instances.size() + " upload plugin instances for " + pluginKey);
            for (AlertPluginInstanceConfig instance : instances) {
                try {
                    // Disabled instances are skipped and never put in the map.
                    if (instance.isEnabled()) {
                        Constructor<PluginType> constructor =
                                (Constructor<PluginType>) pluginBase.getClass().getConstructor(new Class[] {Attributes.class, String.class});
                        PluginType pb = constructor.newInstance(new Object[] { pluginBase.getAttributes(), pluginBase.getAuxFolder() });

                        NotificationPlugin notificationPlugin = new AlertPluginService().constructNotificationPlugin(instance, true);
                        
                        // An instance is kept only when configure returns true. It is keyed by the
                        // UUID of its id.
                        if (pb.configure(notificationPlugin.getPluginConfig())) {
                            plugins.put(instance.getId().getUUID(), pb);
                        } else {
                            logger.error("Couldn't configure plugin with instanceId = " + instance.getId().getUUID());
                        }
                    }
                } catch (Throwable e) { logger.error("Error registering outbound plugin: " + instance.getName(), e); }
            }
        }

        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    private void updatePluginMetaDataInKV(PluginType pluginBase) {
        assert pluginBase != null;

        AlertTransmissionDescribe atd = pluginBase.describe();

        AlertPluginMetadata pluginMetadata = transformToPluginMetadata(pluginBase.getPluginInfo().getPluginKey(), atd);

        try {
            alertPluginDS.saveAlertPluginMetadata(pluginMetadata);
        } catch (Exception dke) {
            logger.error("Error while saving notification plugin metadata");
            // Rethrown after logging, so registerPlugins stops at this type.
            throw dke;
        }
    }

}
