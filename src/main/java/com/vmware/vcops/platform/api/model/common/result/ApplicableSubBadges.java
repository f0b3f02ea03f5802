package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The sub-badges that apply: to one resource kind, per resource kind, or per resource kind and
 * resource by the resource's policy. A call fills the one form it answers.
 */
public class ApplicableSubBadges extends PlatformResult {

    private static final long serialVersionUID = -7418006523197720435L;

    public final Set<Badge> applicableSubBadges = new HashSet<Badge>();

    public final Map<ResourceKindKey, Set<Badge>> applicableSubBadgesMap = new HashMap<ResourceKindKey, Set<Badge>>();

    public final Map<ResourceKindKey, Map<UUID, Set<Badge>>> applicableSubBadgesMapBasedOnPolicy = new HashMap<ResourceKindKey, Map<UUID, Set<Badge>>>();

    public ApplicableSubBadges(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ApplicableSubBadges(PlatformTracer tracer) {
        super(tracer);
    }
}
