package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The properties of resources (name to value), by resource UUID.
 */
public class ResourcePropertiesResult extends PlatformResult {

    private static final long serialVersionUID = 2618880215403398402L;

    private final Map<UUID, Map<String, String>> resourceProperties = new HashMap<UUID, Map<String, String>>();

    public ResourcePropertiesResult() {
    }

    public ResourcePropertiesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addResourceProperties(UUID resourceUuid, Map<String, String> properties) {
        resourceProperties.put(resourceUuid, properties);
    }

    /**
     * Null when the resource has no properties here.
     */
    public Map<String, String> getResourceProperties(UUID resourceUuid) {
        return resourceProperties.get(resourceUuid);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourcePropertiesResult) {
            resourceProperties.putAll(((ResourcePropertiesResult) other).resourceProperties);
        }
        super.merge(other);
    }
}
