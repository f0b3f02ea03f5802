/*
 * Collects property values in a two-level map from resource id to property key to value. Both add
 * methods wrap the value in a PropertyValue and pass it to put, which creates the inner map for a
 * resource on first use.
 */
package com.galvarex.alive.common.dataobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * Property values by resource id and property key. A value is either numeric or a string.
 */
public class ResourcePropertyValue implements Serializable {

    private static final long serialVersionUID = 8097327265722208331L;

    /** a property value at a time: value for a numeric property, stringValue for a string one */
    public static class PropertyValue implements Serializable {
        private static final long serialVersionUID = -3124811567760843175L;
        public final long timestamp;
        public final Double value;
        public final String stringValue;

        /**
         * The add methods pass null for the field of the other kind.
         */
        public PropertyValue(long timestamp, Double value, String stringValue) {
            this.timestamp = timestamp;
            this.value = value;
            this.stringValue = stringValue;
        }

        public Double getValue() {
            return value;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    private final Map<Integer, Map<MetricKey, PropertyValue>> propertyValues = new HashMap<Integer, Map<MetricKey, PropertyValue>>();

    /**
     * A null value is stored as given, which leaves both value fields null.
     */
    public void addPropertyValue(Integer resourceId, MetricKey metricKey, long timestamp, Double value) {
        put(resourceId, metricKey, new PropertyValue(timestamp, value, null));
    }

    public void addPropertyValue(Integer resourceId, MetricKey metricKey, long timestamp, String value) {
        put(resourceId, metricKey, new PropertyValue(timestamp, null, value));
    }

    private void put(Integer resourceId, MetricKey metricKey, PropertyValue value) {
        Map<MetricKey, PropertyValue> values = propertyValues.get(resourceId);
        if (values == null) {
            values = new HashMap<MetricKey, PropertyValue>();
            propertyValues.put(resourceId, values);
        }
        // Replaces any earlier entry for the key, so the last call wins even when its timestamp is
        // older.
        values.put(metricKey, value);
    }

    /**
     * Returns the live map, not a copy, so changes through it change this object.
     */
    public Map<Integer, Map<MetricKey, PropertyValue>> getPropertyValues() {
        return propertyValues;
    }

    /**
     * True only before the first add, since put never removes an entry or an inner map.
     */
    public boolean isEmpty() {
        return propertyValues.isEmpty();
    }
}
