package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;

/**
 * What a paged package listing is filtered by; a null set or key filters nothing. The search key
 * is matched against lowercased text, so it is given in lower case.
 */
public class PackageSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<ResourceKindKey> resourceKindKeys;
    private Set<ObjectState> states;
    private String searchKey;

    public Set<ResourceKindKey> getResourceKindKeys() {
        return resourceKindKeys;
    }

    public Set<ObjectState> getStates() {
        return states;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
