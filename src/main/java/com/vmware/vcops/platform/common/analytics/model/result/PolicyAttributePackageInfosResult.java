/*
 * Carries the attribute package infos of policies back from a call, as a list copied from the
 * given collection.
 */
package com.vmware.vcops.platform.common.analytics.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The monitored attributes that attribute packages of policies give resource kinds.
 */
public class PolicyAttributePackageInfosResult extends PlatformResult {

    private static final long serialVersionUID = 8902716485342011764L;

    private final List<PolicyAttributePackageInfo> attributePackagesInfos = new ArrayList<PolicyAttributePackageInfo>();

    public PolicyAttributePackageInfosResult(Collection<PolicyAttributePackageInfo> attributePackagesInfos) {
        // Entries are copied in the collection's iteration order, so later changes to the caller's
        // collection are not seen. A null collection throws NullPointerException.
        this.attributePackagesInfos.addAll(attributePackagesInfos);
    }

    public PolicyAttributePackageInfosResult(String errorMessage, PlatformTracer tracer) {
        // On failure the list stays empty, never null.
        super(errorMessage, tracer);
    }

    public List<PolicyAttributePackageInfo> getAttributePackagesInfos() {
        return attributePackagesInfos;
    }
}
