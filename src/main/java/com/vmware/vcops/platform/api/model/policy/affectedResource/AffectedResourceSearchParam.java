package com.vmware.vcops.platform.api.model.policy.affectedResource;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;

/** What the resources a policy applies to are filtered by; null filters nothing. */
public class AffectedResourceSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<ResourceKindKey> resourceKindKeys;
    private String searchKey;

    public Set<ResourceKindKey> getResourceKindKeys() {
        return resourceKindKeys;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
