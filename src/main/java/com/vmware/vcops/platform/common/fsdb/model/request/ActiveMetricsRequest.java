/*
 * Holds an immutable-reference request for the active metrics of a set of resources, with a flag
 * for whether last data points come too.
 */
package com.vmware.vcops.platform.common.fsdb.model.request;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks FSDB for the active metrics of resources, with their last data points if asked.
 */
public class ActiveMetricsRequest implements Serializable {

    private static final long serialVersionUID = 2255016788233101944L;

    private final Set<Integer> resourceIds;
    private final boolean retrieveLastDataPoints;

    public ActiveMetricsRequest(Set<Integer> resourceIds, boolean retrieveLastDataPoints) {
        // Copies the ids into a new HashSet, so later changes to the caller's set do not reach the
        // request. A null set throws NullPointerException.
        this.resourceIds = new HashSet<Integer>(resourceIds);
        this.retrieveLastDataPoints = retrieveLastDataPoints;
    }

    public Set<Integer> getResourceIds() {
        // Returns the internal set itself, which callers can modify.
        return resourceIds;
    }

    public boolean isRetrieveLastDataPoints() {
        return retrieveLastDataPoints;
    }
}
