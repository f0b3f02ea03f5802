/*
 * Collects the resource kinds a search found, each a key paired with its kind type, into one list
 * that callers fill with addResourceKind and read through getElements, getCount or iteration.
 * merge appends the other result's kinds after this result's own. Duplicates are kept, and the
 * order follows the order in which results are merged.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The resource kinds that a search found.
 */
public class ResourceKinds extends PlatformResult implements Iterable<ResourceKinds.ResourceKind> {

    private static final long serialVersionUID = 1078630927471893006L;

    /**
     * Final and created empty, so it is never null, even for a result built with an error message.
     */
    private final List<ResourceKind> elements = new ArrayList<ResourceKind>();

    public ResourceKinds() {
    }

    public ResourceKinds(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void addResourceKind(ResourceKind resourceKind) {
        elements.add(resourceKind);
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this result.
     */
    public List<ResourceKind> getElements() {
        return elements;
    }

    public int getCount() {
        return elements.size();
    }

    @Override
    public Iterator<ResourceKind> iterator() {
        return elements.iterator();
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceKinds) {
            // Adds the other result's kinds at the end without checking for duplicates, so a kind
            // found by two merged results appears twice.
            elements.addAll(((ResourceKinds) other).elements);
        }
        // Runs for every argument type, so the base merge still happens when other is not a
        // ResourceKinds.
        super.merge(other);
    }

    public static class ResourceKind implements Serializable {

        private static final long serialVersionUID = -6006618330244063283L;

        public final ResourceKindKey key;

        public final CommonConstants.ResourceKindType type;

        public ResourceKind(ResourceKindKey key, CommonConstants.ResourceKindType type) {
            this.key = key;
            this.type = type;
        }
    }
}
