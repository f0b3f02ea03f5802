package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/**
 * An attribute: a metric key without its instance names, shared by all instances of the metric
 * (for example "cpu|usage" for "cpu:0|usage" and "cpu:1|usage").
 */
public class AttributeKey implements Serializable, Comparable<AttributeKey> {
   private static final long serialVersionUID = 1L;

   private final String attribute;

   public AttributeKey(MetricKey metricKey) {
      this.attribute = metricKey.getAttribute();
   }

   /**
    * The attribute of a metric key written as text, instances allowed.
    */
   public static AttributeKey parseAttributeKey(String key) {
      return new AttributeKey(MetricKey.parseMetricKey(key));
   }

   public String getAttribute() {
      return attribute;
   }

   @Override
   public boolean equals(Object obj) {
      return obj == this || (obj instanceof AttributeKey && attribute.equals(((AttributeKey) obj).attribute));
   }

   @Override
   public int hashCode() {
      return attribute.hashCode();
   }

   @Override
   public int compareTo(AttributeKey other) {
      return attribute.compareTo(other.attribute);
   }

   @Override
   public String toString() {
      return attribute;
   }
}
