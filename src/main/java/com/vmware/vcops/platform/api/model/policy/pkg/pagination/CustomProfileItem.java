/*
 * Holds one custom profile row of a paged package listing. PackageItem keeps the shared row data,
 * with the string id as the row's key, and this class adds only the profile name.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

/** A custom profile of the custom profile package. */
public class CustomProfileItem extends PackageItem {

    private static final long serialVersionUID = 1L;

    private final String name;

    public CustomProfileItem(LDUID lduId, String id, ObjectState state, ResourceKindKey resourceKindKey,
            String localizedAdapterKind, String localizedResourceKind, String name) {
        // Equality and hashing come from PackageItem's key and resource kind, so two rows with the
        // same id and kind are equal even when their names differ.
        super(lduId, id, state, resourceKindKey, localizedAdapterKind, localizedResourceKind);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
