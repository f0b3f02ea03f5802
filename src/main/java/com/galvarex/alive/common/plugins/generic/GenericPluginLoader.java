package com.galvarex.alive.common.plugins.generic;

import com.galvarex.alive.common.util.PluginLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

/**
 * Loads the outbound plugins: each subfolder of the plugins folder holds one plugin, with its own
 * class loader over the subfolder's jars. The plugin jar names its class in the PLUGIN_CLASS and
 * its type in the PLUGIN_KEY manifest attribute; the subfolder is the plugin's aux folder.
 */
public class GenericPluginLoader<T extends PluginBase> {

    private static final Logger logger = Logger.getLogger(GenericPluginLoader.class);

    /** manifest attribute with the plugin's class name */
    public static final String PLUGIN_CLASS = "PLUGIN_CLASS";

    private static final GenericPluginLoader<PluginBase> instance = new GenericPluginLoader<PluginBase>();

    private final List<T> plugins = new ArrayList<T>();
    private final Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<String, ClassLoader>();

    private GenericPluginLoader() {
    }

    public static GenericPluginLoader<PluginBase> getInstance() {
        return instance;
    }

    /**
     * @return true when at least one plugin was loaded
     */
    public synchronized boolean loadPlugins(String pluginsHome) {
        File[] folders = pluginsHome == null ? null : new File(pluginsHome).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders == null) {
            logger.info("No plugin folder " + pluginsHome);
            return false;
        }
        Arrays.sort(folders);
        boolean loaded = false;
        for (File folder : folders) {
            PluginLoader<T> loader = new PluginLoader<T>(PLUGIN_CLASS) {
                @Override
                protected Object createPlugin(Class<?> pluginClass, Attributes attributes, File pluginFolder)
                        throws Exception {
                    return pluginClass.getConstructor(Attributes.class, String.class)
                            .newInstance(attributes, pluginFolder.getAbsolutePath());
                }
            };
            loader.loadPlugins(folder.getAbsolutePath());
            for (T plugin : loader.getPlugins()) {
                String key = plugin.getPluginInfo().getPluginKey();
                if (key == null || classLoaders.containsKey(key)) {
                    logger.error("Plugin in " + folder + " has no " + PluginInfo.PLUGIN_KEY + " or one already loaded: " + key);
                    continue;
                }
                plugins.add(plugin);
                classLoaders.put(key, loader.getClassLoader());
                loaded = true;
            }
        }
        return loaded;
    }

    public synchronized List<T> getPlugins() {
        return Collections.unmodifiableList(new ArrayList<T>(plugins));
    }

    /**
     * The class loader of the plugin with the key, or null for an unknown key.
     */
    public ClassLoader getClassLoader(String pluginKey) {
        return pluginKey == null ? null : classLoaders.get(pluginKey);
    }
}
