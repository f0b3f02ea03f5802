package com.vmware.vcops.platform.gemfire;

import org.apache.geode.cache.client.ClientCacheFactory;

/**
 * A Geode ClientCacheFactory that uses SSL, as the members do, when the cluster key store that
 * the process names exists (see {@link SecureCacheFactory}).
 */
public class SecureClientCacheFactory extends ClientCacheFactory {

   public SecureClientCacheFactory() {
      if (SecureCacheFactory.isClusterSslConfigured()) {
         set("cluster-ssl-enabled", "true");
         set("cluster-ssl-require-authentication", "true");
      }
   }
}
