/*
 * Connects as a Geode client to the host given by --ip and appends a text report on one or more
 * resources' analytics cache entries to the output file. The options are JCommander-annotated
 * fields that run reads. run opens four proxy regions into static fields, maps each UUID to its
 * integer id, and passes every id to printOneResource. printOneResource writes summary fields, the
 * policy id, timestamps and counts, and hands off to the helpers that add metric, property and
 * alert details when their options are set. The print methods read the static regions, so they
 * work only after run has created them.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.NumericPropertyCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientRegionFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;

@Parameters(commandDescription = "Gets the resource cache from the analytics resource cache region")
public class QueryAnalyticsResourceCache {
   private static final String NAME = "QueryAnalyticsResourceCache";

   /**
    * Host handed to CacheClientTool.connectAsClient.
    */
   @Parameter(names = "--ip", description = "cloud vm ip", required = true)
   private String ipAddress;

   /**
    * Opened in append mode in run, so earlier contents are kept and each run adds to the end.
    */
   @Parameter(names = "--outputFile", description = "output file name", required = true)
   private File file;

   /**
    * run proceeds only if this list or resourceUUIDList is non-null, and the UUID list is handled
    * first.
    */
   @Parameter(names = "--resourceId", description = "integer resource id(s)", variableArity = true)
   private List<Integer> resourceIdList;

   /**
    * Each string goes through UUID.fromString; a malformed one throws, and run rethrows it as a
    * RuntimeException, so the ids after it are not printed.
    */
   @Parameter(names = "--resourceUUID", description = "resource uuid", variableArity = true)
   private List<String> resourceUUIDList;

   /**
    * Each name becomes a MetricKey through MetricKeyReferences, then an id through the metric key
    * data service bean, which selects the attribute cache to dump.
    */
   @Parameter(names = "--metricName", description = "string metricKey", variableArity = true)
   private List<String> metricNames;

   /**
    * Used directly as keys into the attribute cache map, with METRIC_ID_MAP supplying only the
    * printed metric name.
    */
   @Parameter(names = "--metricId", description = "integer metricId", variableArity = true)
   private List<Integer> metricIds;
   
   @Parameter(names = "--propertyName", description = "string property name", variableArity = true)
   private List<String> propertyNames;
   
   /**
    * With arity 0 the flag takes no value: its presence alone sets it to true.
    */
   @Parameter(names = "--dumpFullResCache", description = "dumps the entire resource cache for the id/uuid passed", arity=0)
   private boolean dumpFullResCache = false;
   
   @Parameter(names = "--activeAlerts", description = "get active alerts", arity=0)
   private boolean activeAlerts = false;
   
   public String getName() {
      return NAME;
   }

   /**
    * Shared by run and the print methods; each stays null until run creates it.
    */
   private static Region<Integer, ResourceCache> resourceCacheRegion = null;   
   private static Region<UUID, Integer> uuidRegion = null;
   private static Region<Integer, MetricKey> metricKeyRegion = null;
   private static Region<Integer, AlertSymptomAssignmentUtil.PolicyIdInfo> resPolicyIdRegion = null;
   
   public void run() {      
      // Only null is tested, so a list that is present but empty passes this check and its loop
      // below writes nothing.
      if(resourceUUIDList == null && resourceIdList == null) {
         System.out.println("Specify atleast one resource id or uuid using --resourceId or --resourceUUID");
         return;
      }

      ClientCache cache = CacheClientTool.connectAsClient(ipAddress);
      // The PROXY shortcut gives regions with no local storage, so every get below is a call to
      // the server.
      ClientRegionFactory<Integer, ResourceCache> regionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<UUID, Integer> uuidRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<Integer, MetricKey> metricKeyRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      ClientRegionFactory<Integer, AlertSymptomAssignmentUtil.PolicyIdInfo> resPolicyIdRegionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
      // These names must match the regions the server defines.
      resourceCacheRegion = regionFactory.create("ANALYTICS_RESOURCE_CACHE_REGION");
      uuidRegion = uuidRegionFactory.create("UUID_TO_INTID_REGION");
      metricKeyRegion =  metricKeyRegionFactory.create("METRIC_ID_MAP");
      resPolicyIdRegion = resPolicyIdRegionFactory.create("RC_RESOURCE_POLICY_ID_REGION");
      
      Integer intId = null;
      BufferedWriter bw = null;
      try {                            
         System.out.println("write analytics resource cache to file:" + file.getCanonicalPath());
         bw = new BufferedWriter(new FileWriter(file, true));

         // UUIDs are resolved before the integer ids, so a resource named both ways is printed
         // twice.
         if(resourceUUIDList != null && !resourceUUIDList.isEmpty()) {
            for(String uuidStr : resourceUUIDList) {
               UUID uuid = UUID.fromString(uuidStr);
               // A UUID with no mapping is reported on stdout, not in the file, and the loop moves
               // on to the next one.
               intId = (Integer)uuidRegion.get(uuid);
               if(intId == null) {
                  System.out.println(" cannot find integer id for uuid:" + uuid.toString() + " in region " + "UUID_TO_INTID_REGION");
                  continue;
               }
               printOneResource(bw, intId);
            }
         }         
         if(resourceIdList != null && !resourceIdList.isEmpty()) {
            for(Integer id : resourceIdList) {
               printOneResource(bw, id);
            }
         }
         // The cache is closed before the writer is flushed; the finally block checks isClosed so
         // it does not close it a second time.
         cache.close();
         
         bw.flush();
         bw.close();
         // Nulling the writer stops the finally block from flushing and closing it again after a
         // normal close.
         bw = null;         
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      } finally {
         // This runs after an exception as well; errors from flush or close are only printed, so
         // they do not replace the exception being rethrown.
         try {
            if (bw != null) {
               bw.flush();
               bw.close();
            }
         } catch (Exception ex) {
            System.err.println("error:" + ex.getMessage());
         }
         if (!cache.isClosed()) {
            cache.close();
         }
      }
   }

   /**
    * Writes one resource's section in a fixed order: header, summary, optional full dump, policy
    * id, timestamps, attribute details, property details, then alerts.
    */
   private void printOneResource(BufferedWriter bw, Integer intId) throws IOException {
      bw.write("in region:" + "ANALYTICS_RESOURCE_CACHE_REGION");
      bw.newLine();
      
      ResourceCache data = (ResourceCache)resourceCacheRegion.get(intId);
      // A missing entry leaves only the header and this message; the policy, timestamp and detail
      // sections are skipped for this id.
      if(data == null) {
         bw.write("cannot find resource:" + intId + " in " + "ANALYTICS_RESOURCE_CACHE_REGION");
         bw.newLine();
         return;
      }

      bw.write(data.toString());
      bw.newLine();

      if (dumpFullResCache) {
         bw.write("--- Printing the whole resource cache object ----");
         bw.newLine();

         // The Jettison driver makes XStream write JSON instead of XML.
         XStream xstream = new XStream(new JettisonMappedXmlDriver());
         bw.write(xstream.toXML(data));
         bw.newLine();
         bw.write("-----------------------------------------------");
         bw.newLine();
      }
      
      bw.write("--- Policy id :");
      // The policy id sits in a separate region under the same integer id and may be absent even
      // when the cache entry exists.
      AlertSymptomAssignmentUtil.PolicyIdInfo policyInfo = (AlertSymptomAssignmentUtil.PolicyIdInfo)resPolicyIdRegion.get(intId);
      if (policyInfo == null) {
         bw.write(" not set in cache yet");
      } else {
         bw.write(policyInfo.getPolicyId().toString());
      }
      
      bw.newLine();
      bw.write("--- lastEvaluationTimestamp : " + data.getLastEvaluationTimestamp());
      bw.newLine();
      
      bw.write("--- timestampForAlerts : " + data.getTimestampForAlerts());
      bw.newLine();

      bw.write("--- lastTimestamp : " + data.getLastTimestamp());
      bw.newLine();

      bw.write("--- lastDataTimestamp : " + data.getLastDataTimestamp());
      bw.newLine();

      bw.write("==== Attribute cache map details : ==== ");
      bw.newLine();
      bw.write("--- Number of attributes : " + data.getAttributeCount());
      bw.newLine();
      
      // Each helper returns at once when its option is absent, so only the sections that were
      // asked for appear.
      printMetricNameDetail(bw, data);
      bw.newLine();
      printMetricIdDetail(bw, data);
      
      bw.newLine();
      bw.write("===== Property cache map details : =====");
      bw.newLine();
      bw.write("--- Total Number of properties : " + data.getPropertiesCount());
      bw.newLine();
      
      Collection<PropertyCache> symProps = data.getSymptomBasedPropertyCaches();
      // A null collection counts as zero here and at the LRU count below.
      bw.write("--- Number of symptom based properties : " + (symProps != null ? symProps.size() : 0));
      bw.newLine();
      bw.write("--- symptom based properties :");
      bw.newLine();
      if (symProps != null) {
         for(PropertyCache prop: symProps) {
            bw.write(" - " + prop.getMetric());
            // Numeric properties report getLastValue; every other property cache reports
            // getLastStrValue.
            if(prop instanceof NumericPropertyCache) {
               bw.write(" is numeric property with value :" + prop.getLastValue() + ".");
            } else {
               bw.write(" is string property with value :" + prop.getLastStrValue() + ".");
            }
            bw.newLine();
         }
      }
      
      bw.newLine();
      // The LRU count is the total minus the symptom-based ones: with 10 properties and 3
      // symptom-based it prints 7.
      bw.write("--- Number of properties in LRU cache: " + (data.getPropertiesCount() - (symProps != null ? symProps.size() : 0)));
      bw.newLine();
      
      printPropertyNameDetail(bw, data);
      bw.newLine();
      
      printActiveAlerts(bw, data);
   }

   /**
    * Runs only with --activeAlerts; each alert goes on its own line as JSON, and no newline
    * follows the last one.
    */
   private void printActiveAlerts(BufferedWriter bw, ResourceCache data) throws IOException {
      if(!activeAlerts) { return; }
      
      ArrayList<AlertBase> alerts = data.getAllActiveAlerts();
      bw.write("--- Active alerts :");
      // With no alerts this writes None, and the loop below then has nothing to add.
      if(alerts.isEmpty()) {
         bw.write("None");
         bw.newLine();
      }
      
      XStream xstream = new XStream(new JettisonMappedXmlDriver());
      for(AlertBase alert : alerts) {
         bw.newLine();
         bw.write(" - " + xstream.toXML(alert));
      }
   }

   /**
    * Resolves each name in two steps, name to MetricKey through MetricKeyReferences and then key
    * to metric id through the IMetricKeyDataService bean, and serializes the attribute cache
    * stored under that id.
    */
   private void printMetricNameDetail(BufferedWriter bw, ResourceCache data) throws IOException {
      if (metricNames == null || metricNames.isEmpty()) { return; }
      
      bw.write("--- Printing details for metric names passed :");
      bw.newLine();
      for(String metric : metricNames) {
         bw.newLine();
         bw.write(" - Metric: " + metric);

         bw.newLine();
         MetricKey metricKey = MetricKeyReferences.getMetricKey(metric);
         AttributeCache attrCache = data.getAttributeCacheMap().get(SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class).getMetricIdByKey(metricKey));

         XStream xstream = new XStream(new JettisonMappedXmlDriver());
         // NO_REFERENCES makes XStream write a repeated object in full each time it appears,
         // instead of as a reference path to its first occurrence.
         xstream.setMode(XStream.NO_REFERENCES);
         bw.write(xstream.toXML(attrCache));
         bw.newLine();
      }
      return;
   }

   /**
    * Unlike printMetricNameDetail, each id is used directly as the attribute map key, and
    * METRIC_ID_MAP is read only to label the entry.
    */
   private void printMetricIdDetail(BufferedWriter bw, ResourceCache data) throws IOException {
      if (metricIds == null || metricIds.isEmpty()) { return; }
      
      bw.write("--- Printing details for metric Ids passed :" + metricIds);
      bw.newLine();
      for(int metricId : metricIds) {
         bw.newLine();
         MetricKey metricKey = metricKeyRegion.get(metricId);
         // An id missing from METRIC_ID_MAP still gets its attribute cache dumped, labelled as not
         // found.
         bw.write(" - Metric with id " + metricId + " - " + (metricKey != null ? metricKey.getMetric() : "not found in METRIC_ID_MAP"));

         bw.newLine();
         AttributeCache attrCache = data.getAttributeCacheMap().get(metricId);

         XStream xstream = new XStream(new JettisonMappedXmlDriver());
         xstream.setMode(XStream.NO_REFERENCES);
         bw.write(xstream.toXML(attrCache));
         bw.newLine();
      }
      return;
   }
   
   /**
    * Each name becomes a MetricKey through MetricKeyReferences, and ResourceCache.getPropertyCache
    * finds the cache by that key; the result is written as JSON.
    */
   private void printPropertyNameDetail(BufferedWriter bw, ResourceCache data) throws IOException {
      if (propertyNames == null || propertyNames.isEmpty()) { return; }
      
      bw.write("--- Printing details for property names passed :");
      bw.newLine();
      for(String property : propertyNames) {
         bw.newLine();
         bw.write(" - Property " + property);

         bw.newLine();
         MetricKey propKey = MetricKeyReferences.getMetricKey(property);
         PropertyCache propCache = data.getPropertyCache(propKey);

         XStream xstream = new XStream(new JettisonMappedXmlDriver());
         xstream.setMode(XStream.NO_REFERENCES);
         bw.write(xstream.toXML(propCache));
         bw.newLine();
      }
   }
}
