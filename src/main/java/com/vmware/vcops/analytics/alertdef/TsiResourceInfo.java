/*
 * Pairs one TSI identifier with a set of resource IDs, both required non-null; the set is stored
 * as passed, not copied, so the caller and this object share it.
 */
package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

// wrapper for resourceIds and TSI of a resource.
public class TsiResourceInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    private Set<Integer> resourceIds;
    private TSIIdentifier tsiIdentifier;

    public TsiResourceInfo(Set<Integer> resourceIds, TSIIdentifier tsiIdentifier) {
        if (resourceIds == null || tsiIdentifier == null) {
            // Reports only the set's size, not its members, and guards the size call because
            // resourceIds may be the null that raised the error.
            throw new IllegalArgumentException("resourceIds or tsiIdentifier can't be null in TsiResourceInfo. tsiIdentifier: "
                    + tsiIdentifier + " resourceIds: " + (resourceIds == null ? "null" : resourceIds.size()));
        }
        this.resourceIds = resourceIds;
        this.tsiIdentifier = tsiIdentifier;
    }

    public Set<Integer> getResourceIds() {
        return resourceIds;
    }

    public TSIIdentifier getTsiIdentifier() {
        return tsiIdentifier;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashcodeUtils = new HashCodeBuilder(57, 97);
        // The hash follows the shared set's current contents, so altering that set after this
        // object is placed in a hashed collection makes it unfindable there.
        hashcodeUtils.append(resourceIds);
        hashcodeUtils.append(tsiIdentifier);
        return hashcodeUtils.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TsiResourceInfo))
            return false;

        TsiResourceInfo rhs = (TsiResourceInfo)obj;

        return tsiIdentifier.equals(rhs.tsiIdentifier) && resourceIds.equals(rhs.resourceIds);
    }

    @Override
    public String toString() {
        return "TsiResourceInfo [resourceIds=" + resourceIds + ", tsiIdentifier=" + tsiIdentifier + "]";
    }
}
