package com.galvarex.alive.common.dataobject.property;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration properties of a node, per component (entity) and per instance name of that component.
 */
public class LduProperties implements Serializable {

    private static final long serialVersionUID = -3049146290016652219L;

    public enum Entity {
        ANALYTICS, FSDB, ROLLUP
    }

    private final Map<Entity, Map<String, Properties>> properties = new EnumMap<Entity, Map<String, Properties>>(Entity.class);

    /** the properties of the instance of the component, or null when there are none */
    public Properties getProperties(Entity entity, String instanceName) {
        Map<String, Properties> byInstance = properties.get(entity);
        return byInstance == null ? null : byInstance.get(instanceName);
    }

    /** sets the properties of the component, by instance name */
    public void setProperties(Entity entity, Map<String, Properties> byInstance) {
        properties.put(entity, byInstance);
    }
}
