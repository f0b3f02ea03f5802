/*
 * Maps resource UUIDs to power states, with a null state when it is unknown. merge joins the maps
 * of several results before the base merge runs. The error constructor leaves the map null, and it
 * stays null until a merge brings in data.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.PlatformConstants;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The power state of resources, by resource UUID (null when unknown). The map given is kept, so
 * entries the retriever puts in it later belong to the result.
 */
public class ResourcePowerStateResult extends PlatformResult {

    private static final long serialVersionUID = 5570149823076142731L;

    /**
     * Holds the map passed to the constructor itself, not a copy.
     */
    private Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates;

    public ResourcePowerStateResult(Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates, PlatformTracer tracer) {
        super(tracer);
        // The tracer is passed to the base class, while the map stays with this class.
        this.resourcePowerStates = resourcePowerStates;
    }

    public ResourcePowerStateResult(PlatformError error, PlatformTracer tracer) {
        super(error, tracer);
    }

    public Map<UUID, PlatformConstants.PowerStateEnum> getResourcePowerStates() {
        return resourcePowerStates;
    }

    @Override
    public void merge(PlatformResult other) {
        // A null map in the other result is skipped, yet the base merge below still runs.
        if (other instanceof ResourcePowerStateResult && ((ResourcePowerStateResult) other).resourcePowerStates != null) {
            if (resourcePowerStates == null) {
                resourcePowerStates = new HashMap<UUID, PlatformConstants.PowerStateEnum>();
            }
            // For a UUID present in both results the other's state wins, including a null state
            // for an unknown resource.
            resourcePowerStates.putAll(((ResourcePowerStateResult) other).resourcePowerStates);
        }
        super.merge(other);
    }
}
