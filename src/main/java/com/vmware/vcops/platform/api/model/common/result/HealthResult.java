/*
 * Holds one badge value per resource UUID in KeyedResult's entries; filled through addHealth, and
 * merged member results join into one map, where a UUID held by both keeps the later value.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

/**
 * A badge value (health, workload ...) per resource UUID.
 */
public class HealthResult extends KeyedResult<UUID, Double> {

    private static final long serialVersionUID = -1287830416055218847L;

    public HealthResult() {
    }

    public HealthResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Overwrites any earlier value for the UUID; a null value is stored as is.
     */
    public void addHealth(UUID resourceUuid, Double health) {
        entries.put(resourceUuid, health);
    }

    public Map<UUID, Double> getHealths() {
        return entries;
    }
}
