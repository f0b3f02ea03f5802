package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vcops.platform.api.PlatformResult;

/**
 * Property history of a resource: for each property key, the periods during which it had each of
 * its values, oldest first.
 */
public class HisPropertiesResult extends PlatformResult {

    private static final long serialVersionUID = -3312940860315225019L;

    /** A value of a property and the time it held: from start up to end (0 while it holds). */
    public static class PropertyPeriod implements Serializable {

        private static final long serialVersionUID = 8713307405624213345L;

        private final String value;
        private final boolean numeric;
        private final long startTime;
        private long endTime;

        public PropertyPeriod(String value, boolean numeric, long startTime) {
            this.value = value;
            this.numeric = numeric;
            this.startTime = startTime;
        }

        public String getValue() {
            return value;
        }

        public boolean isNumeric() {
            return numeric;
        }

        public long getEndTime() {
            return endTime;
        }

        void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        boolean overlaps(long from, long to) {
            return startTime <= to && (endTime == 0 || endTime >= from);
        }
    }

    private final HashMap<String, List<PropertyPeriod>> properties = new HashMap<String, List<PropertyPeriod>>();

    public Map<String, List<PropertyPeriod>> getProperties() {
        return properties;
    }

    void add(String key, PropertyPeriod period) {
        List<PropertyPeriod> periods = properties.get(key);
        if (periods == null) {
            periods = new ArrayList<PropertyPeriod>();
            properties.put(key, periods);
        }
        periods.add(period);
    }
}
