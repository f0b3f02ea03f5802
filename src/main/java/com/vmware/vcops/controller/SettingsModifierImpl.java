/*
 * Keeps each managed settings file of this node in step with its entry in the shared Geode region.
 * The load methods seed the region from disk, or pull the cluster's copy down when another node
 * got there first. The store methods write the current region entry over the file. Both directions
 * need an open cache with the region defined: without the region, loading only logs a warning and
 * storing does nothing. Each standard settings type finds its directory through a system property
 * for its type, while the two user-conf entries use fixed file names and a flag for ini or
 * properties format.
 */
package com.vmware.vcops.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

import com.vmware.vcops.platform.common.controller.SettingsModifier;

/**
 * Shares the managed settings of this node through MANAGED_SETTINGS_REGION: each file is loaded
 * into its entry (or, when the cluster holds the entry already, the file takes the cluster's
 * settings), and a change of an entry is stored back to the file. The log insight agent settings
 * (entry LIAGENT) live in liagent.ini and the single sign-on settings (entry SSO_PROPERTIES) in
 * sso.properties, both in USER_CONF.
 */
public class SettingsModifierImpl implements SettingsModifier {

    private static final Logger logger = Logger.getLogger(SettingsModifierImpl.class);

    /**
     * Looked up through region() on every call rather than kept in a field, so a region defined
     * after this object was built is still found.
     */
    static final String REGION = "MANAGED_SETTINGS_REGION";
    /**
     * Region keys of the two user-conf entries; the standard types are keyed by their enum name
     * instead, so a SettingsType with one of these names would share the entry.
     */
    static final String LIAGENT = "LIAGENT";
    static final String SSO_PROPERTIES = "SSO_PROPERTIES";

    private static Region<String, Properties> region() {
        return CacheFactory.getAnyInstance().getRegion(REGION);
    }

    /**
     * FSDB and ROLLUP share FSDB_CONF, CONTROLLER uses CONTROLLER_CONF, and every other type falls
     * to ANALYTICS_CONF; if the property is unset, the null parent makes the file resolve against
     * the working directory.
     */
    private static File file(SettingsType type) {
        String dir;
        switch (type) {
        case FSDB:
        case ROLLUP:
            dir = System.getProperty("FSDB_CONF");
            break;
        case CONTROLLER:
            dir = System.getProperty("CONTROLLER_CONF");
            break;
        default:
            dir = System.getProperty("ANALYTICS_CONF");
            break;
        }
        return new File(dir, type.getFileName());
    }

    private static File userConfFile(String name) {
        return new File(System.getProperty("USER_CONF"), name);
    }

    /**
     * Keys the entry by type.name(), which store(String) turns back into the type with valueOf, so
     * the two stay paired.
     */
    public void loadFromFile(SettingsType type) {
        share(type.name(), file(type), false);
    }

    public void loadLiAgentPropsFromIniFile() {
        share(LIAGENT, userConfFile("liagent.ini"), true);
    }

    public void loadSsoProperties() {
        share(SSO_PROPERTIES, userConfFile("sso.properties"), false);
    }

    /** Puts the settings of the file in the entry, or stores the entry the cluster has to the file. */
    private void share(String name, File file, boolean ini) {
        Region<String, Properties> region = region();
        if (region == null) {
            logger.warn("No managed settings region, settings " + name + " are not shared");
            return;
        }
        try {
            // A missing file counts as empty settings, so an empty entry is still published when
            // neither the file nor the cluster has one.
            Properties properties = file.isFile() ? read(file, ini) : new Properties();
            // putIfAbsent is atomic across the cluster: it returns null when this node's copy
            // became the entry, or else the copy already there, which wins.
            Properties cluster = region.putIfAbsent(name, properties);
            // Properties compares by content, so an identical cluster copy leaves the file
            // untouched.
            if (cluster != null && !cluster.equals(properties)) {
                write(file, cluster, ini);
                logger.info("Settings " + name + " taken from the cluster into " + file);
            }
        } catch (IOException e) {
            logger.error("Failed to share settings " + name + " of " + file, e);
        }
    }

    @Override
    public void store(String settingsName) {
        SettingsType type;
        try {
            // valueOf needs the exact, case-sensitive enum name; any other name is rejected here
            // rather than mapped to a default file.
            type = SettingsType.valueOf(settingsName);
        } catch (IllegalArgumentException e) {
            logger.warn("Unknown managed settings " + settingsName + ", not stored");
            return;
        }
        store(settingsName, file(type), false);
    }

    @Override
    public void storeLiAgentProps() {
        store(LIAGENT, userConfFile("liagent.ini"), true);
    }

    @Override
    public void storeSsoProps() {
        store(SSO_PROPERTIES, userConfFile("sso.properties"), false);
    }

    private void store(String name, File file, boolean ini) {
        // Null when the region is missing or holds no entry of that name; the file is then left as
        // it is.
        Properties properties = region() == null ? null : region().get(name);
        if (properties == null) {
            return;
        }
        try {
            write(file, properties, ini);
            logger.info("Settings " + name + " stored to " + file);
        } catch (IOException e) {
            logger.error("Failed to store settings " + name + " to " + file, e);
        }
    }

    /** A properties file, or an ini file (key=value lines; [sections] and ; comments left out). */
    private static Properties read(File file, boolean ini) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            if (!ini) {
                properties.load(in);
                return properties;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                // For the line "  host = a=b", eq is 5, giving key "host" and value "a=b"; a line
                // such as "=x" (eq 0) or one with no '=' is skipped, and a repeated key keeps its
                // last value.
                int eq = trimmed.indexOf('=');
                if (!trimmed.startsWith(";") && !trimmed.startsWith("[") && eq > 0) {
                    properties.setProperty(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                }
            }
        }
        return properties;
    }

    private static void write(File file, Properties properties, boolean ini) throws IOException {
        // The result of mkdirs is not checked; if the directory cannot be made, the
        // FileOutputStream below fails with the IOException the callers log.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!ini) {
                properties.store(out, null);
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Keys are written sorted, so the same settings always give the same file; sections
            // and comments of the read ini are not written back, so the file comes out as flat
            // key=value lines.
            for (String key : new java.util.TreeSet<String>(properties.stringPropertyNames())) {
                sb.append(key).append('=').append(properties.getProperty(key)).append('\n');
            }
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
