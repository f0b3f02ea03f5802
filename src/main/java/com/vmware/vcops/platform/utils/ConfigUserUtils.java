/*
 * Reads the maintenance user's credentials from a properties file the first time they are asked
 * for, then returns that same holder object to every later caller. The file sits in the directory
 * that the USER_CONF system property names.
 */
package com.vmware.vcops.platform.utils;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The credentials of the maintenance user, with which the node calls the cluster's deployment
 * service. They are read once from USER_CONF/maintenance-user.properties (username, password) and
 * kept.
 */
public class ConfigUserUtils {
   public static final String CREDENTIALS_FILE = "maintenance-user.properties";

   private static ConfigUserCredentails cached;

   private ConfigUserUtils() {
   }

   /**
    * Synchronized so that concurrent first calls read the file only once. When a read fails,
    * cached stays null, so the next call tries the file again instead of keeping the failure.
    */
   public static synchronized ConfigUserCredentails getMaintenanceUserCredentialsFromCache() {
      if (cached == null) {
         File file = new File(System.getProperty("USER_CONF"), CREDENTIALS_FILE);
         try {
            PropertiesConfiguration conf = new PropertiesConfiguration(file);
            String user = conf.getString("username");
            // A missing username is an error. A missing password becomes the empty string, so the
            // holder always has a non-null password.
            if (user == null) {
               throw new IllegalStateException("No username in " + file);
            }
            cached = new ConfigUserCredentails(user, conf.getString("password", ""));
         } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
         }
      }
      return cached;
   }

   public static class ConfigUserCredentails {
      private final String userName;
      private final String password;

      public ConfigUserCredentails(String userName, String password) {
         this.userName = userName;
         this.password = password;
      }

      public String getUserName() {
         return userName;
      }

      public String getPassword() {
         return password;
      }
   }
}
