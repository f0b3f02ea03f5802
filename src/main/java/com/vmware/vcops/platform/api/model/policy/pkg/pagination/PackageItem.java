package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;

/**
 * One row of a paged policy package listing: a package entry of one resource kind, with the
 * localized names to show, and whether a change to it is not yet committed.
 */
public class PackageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    private final Serializable key;
    private final ObjectState state;
    private final ResourceKindKey resourceKindKey;
    private final String localizedAdapterKind;
    private final String localizedResourceKind;
    private boolean uncommittedChange;

    public PackageItem(LDUID lduId, Serializable key, ObjectState state, ResourceKindKey resourceKindKey,
            String localizedAdapterKind, String localizedResourceKind) {
        this.lduId = lduId;
        this.key = key;
        this.state = state;
        this.resourceKindKey = resourceKindKey;
        this.localizedAdapterKind = localizedAdapterKind;
        this.localizedResourceKind = localizedResourceKind;
    }

    public Serializable getKey() {
        return key;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public String getLocalizedAdapterKind() {
        return localizedAdapterKind;
    }

    public String getLocalizedResourceKind() {
        return localizedResourceKind;
    }

    public void setUncommittedChange(boolean uncommittedChange) {
        this.uncommittedChange = uncommittedChange;
    }

    /** Items are the same when they stand for the same entry of the same resource kind. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PackageItem other = (PackageItem) obj;
        return key.equals(other.key) && resourceKindKey.equals(other.resourceKindKey);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + resourceKindKey.hashCode();
    }
}
