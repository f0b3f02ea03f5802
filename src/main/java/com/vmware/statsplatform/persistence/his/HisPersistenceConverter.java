package com.vmware.statsplatform.persistence.his;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;

/**
 * Turns the current property values that the historical inventory gives into resource properties.
 */
public final class HisPersistenceConverter {

    private HisPersistenceConverter() {
    }

    /** The properties of the resource in the answer; null when the answer has none for it. */
    public static Collection<ResourceProperty> getForIdAndConvert(Integer resourceId, Map<Integer, HisPropertiesResult> byId) {
        HisPropertiesResult result = byId == null ? null : byId.get(resourceId);
        return result == null ? null : convert(result);
    }

    public static Map<UUID, Collection<ResourceProperty>> convert(Map<UUID, HisPropertiesResult> byUuid) {
        Map<UUID, Collection<ResourceProperty>> converted = new HashMap<UUID, Collection<ResourceProperty>>();
        for (Map.Entry<UUID, HisPropertiesResult> entry : byUuid.entrySet()) {
            converted.put(entry.getKey(), convert(entry.getValue()));
        }
        return converted;
    }

    /** Each property with the value of its latest period. */
    private static Collection<ResourceProperty> convert(HisPropertiesResult result) {
        List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
        for (Map.Entry<String, List<HisPropertiesResult.PropertyPeriod>> entry : result.getProperties().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            HisPropertiesResult.PropertyPeriod latest = entry.getValue().get(entry.getValue().size() - 1);
            properties.add(new ResourceProperty(entry.getKey(),
                    latest.isNumeric() ? ResourcePropertyType.NUMBER : ResourcePropertyType.STRING, latest.getValue()));
        }
        return properties;
    }
}
