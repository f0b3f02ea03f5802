package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The badge state of metric values of resources: resource UUID to (value to state). Built empty
 * from an empty list, as for a request without values.
 */
public class BadgeStateResult extends PlatformResult {

    private static final long serialVersionUID = -7034418231097440717L;

    private final Map<UUID, Map<Double, BadgeState>> resourceBadgeStates;

    public BadgeStateResult(Map<UUID, Map<Double, BadgeState>> resourceBadgeStates) {
        this.resourceBadgeStates = resourceBadgeStates;
    }

    public BadgeStateResult(List<BadgeState> badgeStates, PlatformTracer tracer) {
        super(tracer);
        this.resourceBadgeStates = new HashMap<UUID, Map<Double, BadgeState>>();
    }

    public Map<UUID, Map<Double, BadgeState>> getResourceBadgeStates() {
        return resourceBadgeStates;
    }
}
