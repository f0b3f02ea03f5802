package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.util.CommonConstants;

import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The environment of this process: the instance names under which its components join the
 * Geode groups, and the resource names under which they report, all built from the instance id
 * given to {@link #initialize(String)}.
 */
public class PlatformEnvironment {
   private static final Logger logger = Logger.getLogger(PlatformEnvironment.class);

   public static final String ANALYTICS_PREFIX = "Analytics-";
   public static final String FSDB_PREFIX = "Fsdb-";
   public static final String SHARD_PREFIX = "Shard-";
   public static final String CONTROLLER_PREFIX = "Controller-";
   // AlertSymptomAssignmentPartitionedCache maps "<VCOPS> Persistence-n" to "<VCOPS> KVStore-n"
   public static final String PERSISTENCE_PREFIX = CommonConstants.VCOPS + " Persistence-";
   public static final String KVSTORE_PREFIX = CommonConstants.VCOPS + " KVStore-";
   public static final String CLUSTER_RESOURCE_NAME = "Cluster";

   private static volatile String processInstanceId;
   // the slice name in the resource names; the instance id until the slice is renamed
   private static volatile String sliceName;

   private PlatformEnvironment() {
   }

   public static synchronized void initialize(String instanceId) {
      if (instanceId == null || instanceId.trim().isEmpty()) {
         throw new IllegalArgumentException("Instance id is empty");
      }
      processInstanceId = instanceId.trim();
      sliceName = processInstanceId;
      logger.info("Platform environment initialized with instance id " + processInstanceId);
   }

   /**
    * Renames the slice: the resource names change, the instance names (Geode groups) stay.
    */
   public static synchronized void renameSlice(String sliceNewName) {
      if (sliceNewName == null || sliceNewName.trim().isEmpty()) {
         throw new IllegalArgumentException("Slice name is empty");
      }
      checkInitialized();
      logger.info("Renaming slice " + sliceName + " to " + sliceNewName);
      sliceName = sliceNewName.trim();
   }

   public static String getProcessInstanceId() {
      checkInitialized();
      return processInstanceId;
   }

   public static String getAnalyticsInstanceName() {
      return ANALYTICS_PREFIX + getProcessInstanceId();
   }

   public static String getFsdbInstanceName() {
      return constructFsdbInstanceName(getProcessInstanceId());
   }

   public static String constructFsdbInstanceName(String instanceId) {
      return FSDB_PREFIX + instanceId;
   }

   public static String getShardInstanceName() {
      return SHARD_PREFIX + getProcessInstanceId();
   }

   /**
    * The instance id of a shard instance name such as "Shard-2"; null for any other name.
    */
   public static String getShardInstanceId(String shardInstanceName) {
      if (shardInstanceName == null || !shardInstanceName.startsWith(SHARD_PREFIX)) {
         return null;
      }
      return shardInstanceName.substring(SHARD_PREFIX.length());
   }

   public static String getControllerInstanceName() {
      return CONTROLLER_PREFIX + getProcessInstanceId();
   }

   public static String getPersistenceInstanceName() {
      return PERSISTENCE_PREFIX + getProcessInstanceId();
   }

   public static String getKVStoreInstanceName() {
      return KVSTORE_PREFIX + getProcessInstanceId();
   }

   public static String getAnalyticsResourceName() {
      checkInitialized();
      return ANALYTICS_PREFIX + sliceName;
   }

   public static String getFsdbResourceName() {
      checkInitialized();
      return FSDB_PREFIX + sliceName;
   }

   public static String getClusterResourceName() {
      return CLUSTER_RESOURCE_NAME;
   }

   /**
    * True when the JVM runs with a debugger agent (jdwp).
    */
   public static boolean isDebugMode() {
      for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
         if (arg.contains("jdwp")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Ends the process: through the service wrapper when it controls this JVM, else directly.
    */
   public static void exitSystem(int exitCode) {
      logger.info("Exiting with code " + exitCode);
      if (WrapperManager.isControlledByNativeWrapper()) {
         WrapperManager.stop(exitCode);
      } else {
         System.exit(exitCode);
      }
   }

   private static void checkInitialized() {
      if (processInstanceId == null) {
         throw new IllegalStateException("PlatformEnvironment is not initialized");
      }
   }
}
