/*
 * Serializable request pairing a resource UUID with a direction, PARENTS or CHILDREN, that says
 * which related resources to fetch.
 */
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.UUID;

/**
 * Asks analytics for the parents or the children of a resource.
 */
public class RelationshipFromAnalyticsParam implements Serializable {

    private static final long serialVersionUID = -2913772608534108806L;

    /**
     * PARENTS asks for the resources above the given one, CHILDREN for those below it.
     */
    public enum RelationshipType {
        PARENTS, CHILDREN
    }

    public final UUID parentUUID;

    public final RelationshipType relationship;

    public RelationshipFromAnalyticsParam(UUID parentUUID, RelationshipType relationship) {
        this.parentUUID = parentUUID;
        this.relationship = relationship;
    }
}
