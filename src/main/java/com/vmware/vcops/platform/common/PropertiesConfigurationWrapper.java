package com.vmware.vcops.platform.common;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Typed access to one settings file (a properties file, over commons-configuration), and the
 * saving of changed values back into it with its comments and layout kept.
 */
public class PropertiesConfigurationWrapper {
   private static final Logger logger = Logger.getLogger(PropertiesConfigurationWrapper.class);

   private final PropertiesConfiguration configuration;

   public PropertiesConfigurationWrapper(String filePath) throws ConfigurationException {
      configuration = new PropertiesConfiguration(filePath);
   }

   public synchronized String getString(String key, String defaultValue) {
      return configuration.getString(key, defaultValue);
   }

   public synchronized boolean getBoolean(String key, boolean defaultValue) {
      return configuration.getBoolean(key, defaultValue);
   }

   public synchronized int getInt(String key, int defaultValue) {
      return configuration.getInt(key, defaultValue);
   }

   public synchronized Integer getInteger(String key, Integer defaultValue) {
      return configuration.getInteger(key, defaultValue);
   }

   public synchronized long getLong(String key, long defaultValue) {
      return configuration.getLong(key, defaultValue);
   }

   public synchronized double getDouble(String key, double defaultValue) {
      return configuration.getDouble(key, defaultValue);
   }

   /** The values of a comma separated setting; empty when it is missing. */
   public synchronized List<?> getList(String key) {
      return configuration.getList(key);
   }

   /** Every setting of the file, a list written back as its comma separated text. */
   public synchronized Map<String, String> toMap() {
      Map<String, String> map = new TreeMap<String, String>();
      for (Iterator<?> keys = configuration.getKeys(); keys.hasNext();) {
         String key = (String) keys.next();
         Object value = configuration.getProperty(key);
         map.put(key, value instanceof Collection ? StringUtils.join((Collection<?>) value, ',') : String.valueOf(value));
      }
      return map;
   }

   /** Sets the value and writes the file. */
   public boolean setProperty(String key, String value) {
      return saveProperties(Collections.singletonMap(key, value));
   }

   /**
    * Sets the given values and writes the file. False, with the cause logged, when it can't
    * be written.
    */
   public synchronized boolean saveProperties(Map<String, ?> properties) {
      for (Map.Entry<String, ?> entry : properties.entrySet()) {
         configuration.setProperty(entry.getKey(), entry.getValue());
      }
      try {
         configuration.save();
         return true;
      } catch (ConfigurationException e) {
         logger.error("Failed to save " + configuration.getPath() + ": " + e.getMessage(), e);
         return false;
      }
   }
}
