package com.vmware.vcops.platform.common.policy;

import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.UUID;

/**
 * The attributes of a resource kind as a policy's attribute package marks them monitored, filled in
 * once the attribute package is known.
 */
public class PolicyAttributePackageInfo implements Serializable {

    private static final long serialVersionUID = -3079541562004473185L;

    public final UUID policyId;
    public final ResourceKindKey resourceKindKey;
    public ResourceKindAttrInfos.ResourceKindAttrInfo rkAttributeInfo;

    public PolicyAttributePackageInfo(UUID policyId, ResourceKindKey resourceKindKey) {
        this.policyId = policyId;
        this.resourceKindKey = resourceKindKey;
    }
}
