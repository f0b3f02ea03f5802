package com.vmware.vcops.platform.gemfire;

import java.io.File;

import org.apache.geode.cache.CacheFactory;
import org.apache.log4j.Logger;

/**
 * A Geode CacheFactory that turns on SSL between the members when the cluster key store that
 * the process names (system property gemfire.cluster-ssl-keystore, with its trust store and
 * passwords, which Geode reads itself) exists.
 */
public class SecureCacheFactory extends CacheFactory {
   private static final Logger logger = Logger.getLogger(SecureCacheFactory.class);

   public SecureCacheFactory() {
      if (isClusterSslConfigured()) {
         set("cluster-ssl-enabled", "true");
         set("cluster-ssl-require-authentication", "true");
      }
   }

   static boolean isClusterSslConfigured() {
      String keyStore = System.getProperty("gemfire.cluster-ssl-keystore");
      boolean configured = keyStore != null && new File(keyStore).isFile();
      if (!configured) {
         logger.info("No cluster key store found, Geode runs without SSL");
      }
      return configured;
   }
}
