/*
 * Serializable search criteria built up by adding adapter kinds and resource kinds to two sets,
 * which start empty when the object is created.
 */
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Criteria of a resource kind search; empty sets do not filter.
 */
public class ResourceKindSearchParam implements Serializable {

    private static final long serialVersionUID = -1016305794372108855L;

    public final Set<String> adapterKinds = new HashSet<String>();

    public final Set<String> resourceKinds = new HashSet<String>();

    /**
     * Set semantics make adding the same kind twice a no-op.
     */
    public void addAdapterKind(String adapterKind) {
        adapterKinds.add(adapterKind);
    }

    public void addResourceKind(String resourceKind) {
        resourceKinds.add(resourceKind);
    }
}
