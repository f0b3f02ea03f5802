/*
 * Carries either an attribute package or a super metric package of a policy back from a call. Each
 * constructor sets at most one of the two fields, and a failed result sets neither. A caller
 * therefore reads the getter for the kind it asked for and must handle null.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage;

/**
 * An attribute package or a super metric package of a policy; null when the policy has none.
 */
public class PolicyAttributePackageResult extends PlatformResult {

    private static final long serialVersionUID = -4021838710945563370L;

    private final PolicyAttributePackage attributePackage;
    private final PolicySuperMetricPackage superMetricPackage;

    public PolicyAttributePackageResult(PolicyAttributePackage attributePackage) {
        // The other kind stays null, so one result never holds both packages.
        this.attributePackage = attributePackage;
        this.superMetricPackage = null;
    }

    public PolicyAttributePackageResult(PolicySuperMetricPackage superMetricPackage) {
        this.attributePackage = null;
        this.superMetricPackage = superMetricPackage;
    }

    public PolicyAttributePackageResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        // From the getters, a failure looks the same as a missing package; only the base error
        // state tells them apart.
        this.attributePackage = null;
        this.superMetricPackage = null;
    }

    public PolicyAttributePackage getAttributePackage() {
        return attributePackage;
    }

    public PolicySuperMetricPackage getSuperMetricPackage() {
        return superMetricPackage;
    }
}
