package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A badge value (health, workload ...) per resource UUID.
 */
public class HealthResult extends PlatformResult {

    private static final long serialVersionUID = -1287830416055218847L;

    private final Map<UUID, Double> healths = new HashMap<UUID, Double>();

    public HealthResult() {
    }

    public HealthResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addHealth(UUID resourceUuid, Double health) {
        healths.put(resourceUuid, health);
    }

    public Map<UUID, Double> getHealths() {
        return healths;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof HealthResult) {
            healths.putAll(((HealthResult) other).healths);
        }
        super.merge(other);
    }
}
