/*
 * Prints to stdout what a Geode server holds about one or more resources across six persistence
 * regions. It can be driven either by the JCommander fields through run or by main with
 * commons-cli options. Both paths turn UUID strings into UUID objects and call doDumpResources.
 * doDumpResources connects, creates proxy regions into static fields, maps UUIDs to integer ids
 * and calls printOneResource for each id, which reads those static regions. The client cache is
 * closed in a finally block once all ids are printed.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ResourceShardState;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientRegionFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;

@Parameters(commandDescription = "Gets the resource cache from the persistence resource cache region")
public class QueryPersistenceResourceCache {
   /**
    * Assigned in doDumpResources and read by printOneResource, so they hold valid regions only
    * while a dump is running.
    */
   private static Region<Integer, CachedResourceData> resourceIdRegion = null;   
   private static Region<ResourceKey, Integer> resourceKeyToIntIdRegion = null;
   private static Region<UUID, Integer> uuidRegion = null;
   private static Region<Integer, List<ResourceShardState>> resourceShardMap = null;      
   /**
    * Holds, for each resource, the array of metric ids it carries; printOneResource resolves these
    * through metricKeyRegion.
    */
   private static Region<Integer, int[]> resourceMetricsRegion = null;
   private static Region<Integer, MetricKey> metricKeyRegion = null; 
   @Parameter(names = "--ip", description = "cloud vm ip", required = true)
   private String ipAddress;

   /**
    * run treats this list and resourceUUIDList as absent when null or empty, and needs at least
    * one of them present.
    */
   @Parameter(names = "--resourceId", description = "integer resource id(s). You need to specify either the resource id or uuid option ", variableArity = true)
   private List<Integer> resourceIdList;

   @Parameter(names = "--resourceUUID", description = "resource uuid", variableArity = true)
   private List<String> resourceUUIDList;
   
   public String getName() {
      return "QueryPersistenceResourceCache";
   }

   /**
    * Prints the resource entry, then cross-checks it by looking up its ResourceKey and UUID in the
    * reverse regions, so the int ids printed there can be compared with intId. It then lists shard
    * states and sorted metric names.
    */
   private static void printOneResource(Integer intId) {
      System.out.println("in region:" + "INTID_TO_RESOURCE_REGION");
      
      CachedResourceData data = (CachedResourceData) resourceIdRegion.get(intId);
      if(data == null) {
         System.out.println("cannot find resource:" + intId + " in " + "INTID_TO_RESOURCE_REGION");
      } else {
         System.out.println(data.toString());
      }
      
      // The reverse lookups need the entry's key and UUID, but the shard and metric lookups below
      // use intId and run even when the entry is missing.
      if (data != null) {
         ResourceKey key = data.getResourceKey();
         Integer internalId = resourceKeyToIntIdRegion.get(key);
         System.out.println("in region:" + "RESOURCEKEY_TO_INTID_REGION");
         if (internalId != null) {
            System.out.println("int id:" + internalId);
         } else {
            System.out.println("cannot find entry for resource key:" + key);
         }
         
         UUID uuid = data.getUuid();
         internalId = uuidRegion.get(uuid);
         System.out.println("in region:" + "UUID_TO_INTID_REGION");
         if (internalId != null) {
            System.out.println("int id:" + internalId);
         } else {
            System.out.println("cannot find entry for UUID:" + uuid);
         }
      }
      
      List<ResourceShardState> shardingInfo = resourceShardMap.get(intId);
      if(shardingInfo == null) {
         System.out.println("cannot find entry for resource id:" + intId + " in region " + "RESOURCE_TO_SHARD_REGION");
      } else {
         for(ResourceShardState oneState : shardingInfo) {
            System.out.println("\n ResourceShardState:" + oneState);
         }
      }
      
      // A missing metrics array ends the method here, after the shard section has already been
      // printed.
      int[] metrics = resourceMetricsRegion.get(intId);
      if (metrics == null) {
         System.out.println("cannot find entry for resource id:" + intId + " in region " + "INTID_TO_METRICS_REGION");
         return;
      }
      System.out.println("total metrics count:" + metrics.length);
      
      // The TreeSet prints the metric strings in sorted order and prints identical toString values
      // only once.
      TreeSet<String> metricKeys = new TreeSet<>();
      for(int oneMetric : metrics) {
         MetricKey oneMetricKey = metricKeyRegion.get(oneMetric);
         // Ids missing from METRIC_ID_MAP are reported as they are found, so these messages come
         // before the sorted list.
         if (oneMetricKey == null) {
            System.out.println("cannot find entry for metric id:" + oneMetric + " in region " + "METRIC_ID_MAP");
            continue;
         }
         metricKeys.add(oneMetricKey.toString());
      }
      for(String oneMetricString : metricKeys) {
         System.out.println(oneMetricString);
      }
   }
   
   /**
    * Owns the client cache for one dump: regions are created before any lookup, and the finally
    * block closes the cache after the last resource or on any failure after connecting.
    */
   private static void doDumpResources(String ipAddress,
      List<Integer> resourceIdList, List<UUID> resourceUUIDList) {
      ClientCache cache = CacheClientTool.connectAsClient(ipAddress);
      try {
      ClientRegionFactory<Integer, CachedResourceData> regionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<ResourceKey, Integer> resourceKeyRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<UUID, Integer> uuidRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<Integer, List<ResourceShardState>> shardRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<Integer, int[]> resourceMetricRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<Integer, MetricKey> metricKeyRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      resourceIdRegion = regionFactory.create("INTID_TO_RESOURCE_REGION");
      resourceKeyToIntIdRegion = resourceKeyRegionFactory.create("RESOURCEKEY_TO_INTID_REGION");
      uuidRegion = uuidRegionFactory.create("UUID_TO_INTID_REGION");
      resourceShardMap = shardRegionFactory.create("RESOURCE_TO_SHARD_REGION");
      resourceMetricsRegion = resourceMetricRegionFactory.create("INTID_TO_METRICS_REGION");
      metricKeyRegion =  metricKeyRegionFactory.create("METRIC_ID_MAP");
      
      Integer intId = null;
      // UUIDs are resolved and printed before the integer ids; a UUID with no mapping is reported
      // and skipped.
      if(resourceUUIDList != null && !resourceUUIDList.isEmpty()) {
         for(UUID uuid : resourceUUIDList) {
            intId = uuidRegion.get(uuid);
            if(intId == null) {
               System.out.println(" cannot find integer id for uuid:" + uuid.toString() + " in region " + "UUID_TO_INTID_REGION");
               continue;
            }
            printOneResource(intId);
         }
      }
      if(resourceIdList != null && !resourceIdList.isEmpty()) {
         for(Integer id : resourceIdList) {
            printOneResource(id);
         }
      }
      } finally {
      // The cache is closed after every requested resource has been printed, or when a failure occurs.
      cache.close();
      }
   }
   
   public void run() {
      // Both null and empty lists count as absent, so nothing connects unless at least one id or
      // UUID was given.
      if((resourceIdList == null || resourceIdList.isEmpty()) &&
         (resourceUUIDList == null || resourceUUIDList.isEmpty())) {
         System.out.println("Specify either the id or uuid of the resource to query");
         return;
      }

      List<UUID> uuidList = new ArrayList<>();
      if (resourceUUIDList != null && !resourceUUIDList.isEmpty()) {
         for (String oneId : resourceUUIDList) {
            // A malformed UUID is reported on stderr and dropped while the rest are kept; if every
            // UUID is dropped and no ids were given, doDumpResources still connects but prints no
            // resources.
            try {
               UUID id = UUID.fromString(oneId);
               uuidList.add(id);
            } catch (RuntimeException ex) {
               System.err.println("id:" + oneId + " is not legit uuid.");
            }
         }
      }

      doDumpResources(ipAddress, resourceIdList, uuidList);
   }
   
   /**
    * Standalone entry point using commons-cli single-dash options -ip, -help, -resourceId and
    * -resourceUUID; the last two accept several values each.
    */
   public static void main(String[] args) throws Exception {
      Options options = new Options();
      
      // OptionBuilder keeps its settings in static state that create consumes and resets, so each
      // group of calls must finish with create before the next option is built.
      OptionBuilder.withArgName("ip");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription(" cloud vm ip");
      Option ip = OptionBuilder.create("ip");
      options.addOption(ip);
      
      Option help = new Option("help", "print this message");
      options.addOption(help);
      
      OptionBuilder.withArgName("resourceId");
      OptionBuilder.hasArgs();
      OptionBuilder.withDescription(" integer resource id");
      Option resourceId = OptionBuilder.create("resourceId");
      options.addOption(resourceId);
      
      OptionBuilder.withArgName("resourceUUID");
      OptionBuilder.hasArgs();
      OptionBuilder.withDescription(" resource uuid");
      Option resourceUUID = OptionBuilder.create("resourceUUID");
      options.addOption(resourceUUID);
      
      CommandLineParser parser = new GnuParser();
      CommandLine line = null;
      try {
         line = parser.parse(options, args);
      } catch (ParseException ex) {
         System.err.println("Unexpected exception:" + ex.getMessage());
         // Exiting here means line is never null in the code below.
         System.exit(-1);
      }
      
      // The usage text uses the first command-line argument as the program name.
      if (line.hasOption("help")) {
         HelpFormatter formatter = new HelpFormatter();
         // automatically generate the help statement
         formatter.printHelp(args[0], options);
         System.exit(0);
      }
      
      // No check is made here that -ip was supplied; the value, possibly null, goes straight to
      // doDumpResources.
      String ipAddress = line.getOptionValue("ip");
      List<Integer> resourceIds = null;
      List<UUID> resourceUUIDs = null;
      
      // With neither id option, main returns without connecting.
      if (line.hasOption("resourceId") || line.hasOption("resourceUUID")) {
         String[] vals = line.getOptionValues("resourceId");
         if (vals != null) {
            resourceIds = new ArrayList<>(vals.length);
            for (String val : vals) {
               // A non-numeric id throws NumberFormatException out of main; a malformed UUID below
               // likewise throws instead of being skipped as run does.
               resourceIds.add(Integer.parseInt(val));
            }
         }
         
         vals = line.getOptionValues("resourceUUID");
         if (vals != null) {
            resourceUUIDs = new ArrayList<>(vals.length);
            for (String val : vals) {
               resourceUUIDs.add(UUID.fromString(val));
            }
         }

         doDumpResources(ipAddress, resourceIds, resourceUUIDs);
      }
   }
}
