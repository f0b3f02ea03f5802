package com.galvarex.alive.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Loads the plugins of a folder: the jars in it and in its lib subfolder go into one class loader,
 * and each jar whose manifest names a class under the loader's class attribute gives one plugin
 * of that class.
 */
public class PluginLoader<T> {

    private static final Logger logger = Logger.getLogger(PluginLoader.class);

    private static final FileFilter JARS = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
        }
    };

    private final String classAttribute;
    private final List<T> plugins = new ArrayList<T>();
    private ClassLoader classLoader = PluginLoader.class.getClassLoader();

    /**
     * @param classAttribute the manifest main attribute that holds a plugin's class name
     */
    public PluginLoader(String classAttribute) {
        this.classAttribute = classAttribute;
    }

    /**
     * Loads the plugins of the folder. A plugin that fails to load is logged and left out.
     *
     * @return true when at least one plugin was loaded
     */
    public boolean loadPlugins(String folderName) {
        if (folderName == null || !new File(folderName).isDirectory()) {
            logger.info("No plugin folder " + folderName);
            return false;
        }
        File folder = new File(folderName);
        List<File> jars = new ArrayList<File>();
        addJars(folder, jars);
        addJars(new File(folder, "lib"), jars);
        if (jars.isEmpty()) {
            return false;
        }
        URL[] urls = new URL[jars.size()];
        try {
            for (int i = 0; i < urls.length; i++) {
                urls[i] = jars.get(i).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            logger.error("Cannot load the plugins of " + folderName + ": " + e.getMessage(), e);
            return false;
        }
        classLoader = new URLClassLoader(urls, PluginLoader.class.getClassLoader());
        boolean loaded = false;
        for (File jar : jars) {
            try {
                Attributes attributes = readMainAttributes(jar);
                String className = attributes == null ? null : attributes.getValue(classAttribute);
                if (className == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                T plugin = (T) createPlugin(Class.forName(className.trim(), true, classLoader), attributes, folder);
                plugins.add(plugin);
                loaded = true;
                logger.info("Loaded plugin " + className + " from " + jar);
            } catch (Throwable e) {
                logger.error("Cannot load plugin from " + jar + ": " + e.getMessage(), e);
            }
        }
        return loaded;
    }

    /**
     * Creates a plugin of the class; by default through its no-argument constructor.
     */
    protected Object createPlugin(Class<?> pluginClass, Attributes attributes, File folder) throws Exception {
        return pluginClass.getDeclaredConstructor().newInstance();
    }

    public List<T> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * The class loader of the loaded plugins; the loader of this class while none are loaded.
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    private static void addJars(File folder, List<File> jars) {
        File[] files = folder.listFiles(JARS);
        if (files != null) {
            Arrays.sort(files);
            Collections.addAll(jars, files);
        }
    }

    private static Attributes readMainAttributes(File jar) throws IOException {
        JarFile jarFile = new JarFile(jar);
        try {
            Manifest manifest = jarFile.getManifest();
            return manifest == null ? null : manifest.getMainAttributes();
        } finally {
            jarFile.close();
        }
    }
}
