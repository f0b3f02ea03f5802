package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

/**
 * The properties of resources (name to value), by resource UUID.
 */
public class ResourcePropertiesResult extends KeyedResult<UUID, Map<String, String>> {

    private static final long serialVersionUID = 2618880215403398402L;

    public ResourcePropertiesResult() {
    }

    public ResourcePropertiesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addResourceProperties(UUID resourceUuid, Map<String, String> properties) {
        entries.put(resourceUuid, properties);
    }

    /**
     * Null when the resource has no properties here.
     */
    public Map<String, String> getResourceProperties(UUID resourceUuid) {
        return entries.get(resourceUuid);
    }
}
