package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;
import java.util.UUID;

/**
 * A policy element with the policy it is defined in (null for a change not yet committed).
 */
public class PolicyElementDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PolicyElementBase policyElement;
    private final UUID sourcePolicyId;
    private final String sourcePolicyName;

    public PolicyElementDetail(PolicyElementBase policyElement, UUID sourcePolicyId, String sourcePolicyName) {
        this.policyElement = policyElement;
        this.sourcePolicyId = sourcePolicyId;
        this.sourcePolicyName = sourcePolicyName;
    }
}
