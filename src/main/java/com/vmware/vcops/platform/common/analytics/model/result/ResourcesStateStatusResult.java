/*
 * Collects the resources that pass state filters as three optional parts: a status map, power
 * states by UUID and a set of badge-matching UUIDs. Each member builds one with the parts it
 * computed. Merge folds another member's result in part by part and creates a part here the first
 * time only the other side has it. The fields are not final because merge may replace a null part.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.ResourceStatusMap;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resources that pass state filters: their statuses, their power states and the UUIDs of
 * those whose badges match; each part is null when its filter was not given. Merging joins the
 * parts of another member.
 */
public class ResourcesStateStatusResult extends PlatformResult {

    private static final long serialVersionUID = -2770381690262517314L;

    private ResourceStatusMap resourceStatusMap;
    private Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates;
    private Set<UUID> badgeResourceUuids;

    public ResourcesStateStatusResult(ResourceStatusMap resourceStatusMap, Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates,
            Set<UUID> badgeResourceUuids, PlatformTracer tracer) {
        super(tracer);
        this.resourceStatusMap = resourceStatusMap;
        this.resourcePowerStates = resourcePowerStates;
        this.badgeResourceUuids = badgeResourceUuids;
    }

    public ResourcesStateStatusResult(String errorMessage, PlatformTracer tracer) {
        // A failed result leaves all three parts null, so merging it adds nothing beyond the base
        // merge.
        super(errorMessage, tracer);
    }

    public ResourceStatusMap getResourceStatusMap() {
        return resourceStatusMap;
    }

    public Map<UUID, PlatformConstants.PowerStateEnum> getResourcePowerStates() {
        return resourcePowerStates;
    }

    public Set<UUID> getBadgeResourceUuids() {
        return badgeResourceUuids;
    }

    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // Results of other types, and a merge with itself, get only the base merge.
        if (!(other instanceof ResourcesStateStatusResult) || other == this) {
            return;
        }
        ResourcesStateStatusResult o = (ResourcesStateStatusResult) other;
        if (o.resourceStatusMap != null) {
            // A part that is null here but set on the other side starts empty and then takes the
            // other's entries. A part null on both sides stays null, so callers can still tell a
            // filter that was not given from an empty match.
            if (resourceStatusMap == null) {
                resourceStatusMap = new ResourceStatusMap();
            }
            resourceStatusMap.putAll(o.resourceStatusMap);
        }
        if (o.resourcePowerStates != null) {
            if (resourcePowerStates == null) {
                resourcePowerStates = new HashMap<UUID, PlatformConstants.PowerStateEnum>();
            }
            // For a UUID on both sides, the other's power state replaces the one here.
            resourcePowerStates.putAll(o.resourcePowerStates);
        }
        if (o.badgeResourceUuids != null) {
            if (badgeResourceUuids == null) {
                badgeResourceUuids = new HashSet<UUID>();
            }
            // The UUID set becomes a union, so a UUID reported by several members appears once.
            badgeResourceUuids.addAll(o.badgeResourceUuids);
        }
    }
}
