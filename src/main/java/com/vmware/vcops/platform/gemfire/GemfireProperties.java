package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.platform.common.ConnectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * The node's Geode settings, from the platform's configuration directory (USER_CONF):
 * <ul>
 * <li>gemfire.properties: the settings this class reads (locators, log and archive limits,
 * redundancy, cache server port, query node ...),</li>
 * <li>gemfire.native.properties: Geode's own properties file (start-locator ...), named to Geode by
 * {@link #setGemfireNativePropertiesLocation()},</li>
 * <li>gemfire.system.properties: JVM system properties for Geode.</li>
 * </ul>
 */
public class GemfireProperties {
   private static final Logger logger = Logger.getLogger(GemfireProperties.class);

   public static final String PROPERTIES_FILE = "gemfire.properties";
   public static final String NATIVE_PROPERTIES_FILE = "gemfire.native.properties";
   public static final String SYSTEM_PROPERTIES_FILE = "gemfire.system.properties";

   private static GemfireProperties loadedProperties;

   private final PropertiesConfiguration properties;
   private final PropertiesConfiguration systemProperties;

   private GemfireProperties(PropertiesConfiguration properties, PropertiesConfiguration systemProperties) {
      this.properties = properties;
      this.systemProperties = systemProperties;
   }

   /**
    * The settings of this process, loaded on first use.
    */
   public static synchronized GemfireProperties getLoadedProperties() {
      if (loadedProperties == null) {
         loadedProperties = new GemfireProperties(load(PROPERTIES_FILE), load(SYSTEM_PROPERTIES_FILE));
      }
      return loadedProperties;
   }

   /**
    * Points Geode (its gemfirePropertyFile system property) at the native properties file.
    */
   public static void setGemfireNativePropertiesLocation() {
      String location = getConfDir() + File.separator + NATIVE_PROPERTIES_FILE;
      System.setProperty("gemfirePropertyFile", location);
      logger.info("Geode properties file: " + location);
   }

   private static String getConfDir() {
      String confDir = System.getProperty("USER_CONF");
      if (confDir == null) {
         throw new IllegalStateException("USER_CONF is not set");
      }
      return confDir;
   }

   private static PropertiesConfiguration load(String fileName) {
      File file = new File(getConfDir(), fileName);
      try {
         return file.exists() ? new PropertiesConfiguration(file) : new PropertiesConfiguration();
      } catch (ConfigurationException e) {
         throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
      }
   }

   public ConnectionInfo[] getLocators() {
      String[] values = properties.getStringArray("locators");
      List<ConnectionInfo> locators = new ArrayList<ConnectionInfo>();
      for (String value : values) {
         if (!value.trim().isEmpty()) {
            locators.add(ConnectionInfo.parse(value));
         }
      }
      return locators.toArray(new ConnectionInfo[locators.size()]);
   }

   /** The locators in Geode's form, "host1[port1],host2[port2]". */
   public String getLocatorsAsString() {
      StringBuilder sb = new StringBuilder();
      for (ConnectionInfo locator : getLocators()) {
         if (sb.length() > 0) {
            sb.append(',');
         }
         sb.append(locator);
      }
      return sb.toString();
   }

   public int getLogFileSizeLimit() {
      return properties.getInt("log-file-size-limit", 0);
   }

   public int getLogDiskSpaceLimit() {
      return properties.getInt("log-disk-space-limit", 0);
   }

   public int getArchiveFileSizeLimit() {
      return properties.getInt("archive-file-size-limit", 0);
   }

   public int getArchiveDiskSpaceLimit() {
      return properties.getInt("archive-disk-space-limit", 0);
   }

   public String getLogLevel() {
      return properties.getString("log-level", "config");
   }

   /** Null when no zone is configured. */
   public String getRedundancyZone() {
      String zone = properties.getString("redundancy-zone", null);
      return zone == null || zone.trim().isEmpty() ? null : zone.trim();
   }

   /** Redundant copies of partitioned regions; 0 on a single node. */
   public int getShardRedundancyLevel() {
      return properties.getInt("shard-redundancy-level", 0);
   }

   public boolean isQueryNode() {
      return properties.getBoolean("query-node", false);
   }

   /** Whether the members wait at a barrier until the buckets of the resource region exist. */
   public boolean waitForMasterNodeEnabled() {
      return properties.getBoolean("wait-for-master-node", false);
   }

   /** The number of cache servers of the cluster. */
   public Integer getServersCount() {
      return properties.getInteger("servers-count", Integer.valueOf(1));
   }

   /** The port of this member's cache server; 0 takes a free one. */
   public int getCacheServerListenPort() {
      return properties.getInt("cache-server-port", 0);
   }

   /** Null when not configured. */
   public Integer getSocketBufferSize() {
      return properties.getInteger("socket-buffer-size", null);
   }

   public PropertiesConfiguration getSystemPropertiesConfiguration() {
      return systemProperties;
   }

   public Map<String, String> getProperties() {
      Map<String, String> map = new TreeMap<String, String>();
      for (Iterator<?> keys = properties.getKeys(); keys.hasNext();) {
         String key = (String) keys.next();
         map.put(key, properties.getString(key));
      }
      return map;
   }
}
