/*
 * Pairs a resource kind with a badge, so the pair can be used as a value key in sets and maps.
 */
package com.vmware.vcops.platform.api.model.policy;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;

/** A badge of one resource kind. */
public class ResourceKindBadge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ResourceKindKey resourceKindKey;
    private final Badge badge;

    public ResourceKindBadge(ResourceKindKey resourceKindKey, Badge badge) {
        this.resourceKindKey = resourceKindKey;
        this.badge = badge;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public Badge getBadge() {
        return badge;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceKindBadge)) {
            return false;
        }
        ResourceKindBadge other = (ResourceKindBadge) obj;
        // The kind keys are compared with equals, while the badges are compared by reference.
        return resourceKindKey.equals(other.resourceKindKey) && badge == other.badge;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null here and in equals, or a NullPointerException is thrown.
        return 31 * resourceKindKey.hashCode() + badge.hashCode();
    }

    @Override
    public String toString() {
        // Renders as the kind key and the badge joined by a colon.
        return resourceKindKey + ":" + badge;
    }
}
