/*
 * Wraps a DataForwarder built from the analytics configuration and prepares metric batches before
 * they are sent. For metrics, string values are first replaced by integer ids, then the metric
 * keys are registered, and only then is the batch forwarded. Property changes skip this
 * preparation and go straight out under fixed reserved collector and air ids.
 */
package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.platform.common.DataForwarder;
import com.vmware.vcops.platform.common.IRawDataForwarder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsDataForwarder {

   /**
    * These reserved values are the only ones collectorId and airId ever hold, since this class
    * never reassigns those fields.
    */
   private static final int RESERVED_COLLECTOR_ID = 0;
   private static final int RESERVED_AIR_ID = -1;

   private DataForwarder dataForwarder;
   private Integer collectorId = RESERVED_COLLECTOR_ID;
   private Integer airId = RESERVED_AIR_ID;

   public AnalyticsDataForwarder(IRawDataForwarder rawDataForwarder) {

      // AnalyticsMain.analytics must already be set up before this constructor runs. With
      // assertions disabled, a null configuration shows up as a NullPointerException on the next
      // line.
      AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();

      assert (analyticsConfiguration != null);

      int regionPutMaxTries = analyticsConfiguration.getRegionPutMaxTries();
      int regionPutRetryDelay = analyticsConfiguration.getRegionPutRetryDelay();
      // Hard-coded, unlike the other forwarder settings, which come from the configuration.
      int dataForwarderSleepInterval = 5000;

      dataForwarder = new DataForwarder(rawDataForwarder, regionPutMaxTries, regionPutRetryDelay, analyticsConfiguration.getMinNumberOfForwardData(), analyticsConfiguration.getMaxNumberOfForwardData(), analyticsConfiguration.getMaxBuffSizeOfForwardData(), dataForwarderSleepInterval);
   }

   public void forwardPropertyData(Integer resourceId, boolean storeOnly, PropertyChanges propertyChanges) {
      dataForwarder.forwardData(resourceId, airId, null, collectorId, null, null, storeOnly, propertyChanges);
   }

   public void forwardData(Integer resourceId, List<MetricData> idMetrics) {
      // Runs first so the forwarded metrics already carry integer values in place of strings.
      processMetricDataStringValues(idMetrics);
      createMetricKeyIds(idMetrics);
      dataForwarder.forwardData(new ForwardData(resourceId, idMetrics));
   }

   private void createMetricKeyIds(List<MetricData> idMetrics) {

      // Null or empty input makes no registration call at all.
      if (idMetrics == null || idMetrics.isEmpty())
         return;

      Set<MetricKey> metricKeys = new HashSet<MetricKey>(idMetrics.size());

      for (MetricData idMetric : idMetrics) {
         metricKeys.add(idMetric.getMetricKey());
      }

      // The return value is ignored; the call is made only for registering the keys.
      AnalyticsEngine.getOrCreateAttributeKeyIds(metricKeys);
   }

   /**
    * Replace string value with a corresponding value of type Int.
    * 
    * @param idMetrics
    */
   private void processMetricDataStringValues(List<MetricData> idMetrics) {
      if (idMetrics != null) {

         // Collecting into a set asks for each distinct string once in a single batched lookup.
         // For example, values "up", "down", "up" lead to one lookup of {"up", "down"}.
         Set<String> strings = new HashSet<String>();
         Iterator<MetricData> it;
         Map<String, Integer> integersForStrings;

         for (it = idMetrics.iterator(); it.hasNext();) {
            MetricData md = it.next();
            if (md.getStringValue() != null) {
               strings.add(md.getStringValue());
            }
         }

         integersForStrings = AnalyticsEngine.getIntegersForStrings(strings);

         for (it = idMetrics.iterator(); it.hasNext();) {
            MetricData md = it.next();
            if (md.getStringValue() != null) {
               Integer value = integersForStrings.get(md.getStringValue());
               // Assumes the lookup maps every string collected above. If one is missing and
               // assertions are disabled, unboxing with intValue throws a NullPointerException.
               assert (value != null);
               md.setValue(value.intValue());
            }
         }
      }
   }
}
