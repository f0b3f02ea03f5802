/*
 * Gathers resource ids into a set, so an id reported by several members, or several times, appears
 * once after merge.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashSet;
import java.util.Set;

/**
 * The internal ids of the resources that have data in FSDB.
 */
public class AvailableResources extends PlatformResult {

    private static final long serialVersionUID = -2241675905838021734L;

    private final Set<Integer> resources = new HashSet<Integer>();

    public AvailableResources() {
    }

    public AvailableResources(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Set<Integer> getResources() {
        return resources;
    }

    public void setResources(int[] resourceIds) {
        // Replaces the current ids rather than extending them. Repeated ids in the array collapse,
        // so {4, 4, 7} leaves {4, 7}.
        resources.clear();
        for (int resourceId : resourceIds) {
            resources.add(resourceId);
        }
    }

    @Override
    public void merge(PlatformResult other) {
        // Takes the union of both id sets. Results of any other type reach only the base merge.
        if (other instanceof AvailableResources) {
            resources.addAll(((AvailableResources) other).resources);
        }
        super.merge(other);
    }
}
