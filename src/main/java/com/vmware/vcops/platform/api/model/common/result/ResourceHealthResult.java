/*
 * Holds health values by resource internal id in the inherited entries map; getHealths returns
 * that map live.
 */
package com.vmware.vcops.platform.api.model.common.result;

import java.util.Map;

/**
 * The current health of resources, by internal id.
 */
public class ResourceHealthResult extends KeyedResult<Integer, Double> {

    private static final long serialVersionUID = -4151326650891377210L;

    public Map<Integer, Double> getHealths() {
        return entries;
    }

    public void setResourceHelths(Map<Integer, Double> resourceHealths) {
        // Clearing first makes the new map replace the old contents rather than add to them.
        entries.clear();
        entries.putAll(resourceHealths);
    }
}
