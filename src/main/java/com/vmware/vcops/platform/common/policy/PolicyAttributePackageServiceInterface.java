package com.vmware.vcops.platform.common.policy;

import java.util.Collection;
import java.util.UUID;

/**
 * Gives the attribute and super metric packages of policies, and the effective policy of
 * resources, to the analytics code.
 */
public interface PolicyAttributePackageServiceInterface {

    void initialize();

    UUID getDefaultPolicyId();

    boolean isValidPolicyId(UUID policyId);

    PolicyAttributePackage getResourceAttributePackage(UUID resourceId);

    PolicyAttributePackage getPolicyAttributePackage(PolicyResourceKindKey policyResKndKey);

    Collection<PolicyAttributePackageInfo> getAttributePackagesInfo(Collection<PolicyResourceKindKey> policyKeys);

    PolicySuperMetricPackage getResourceSuperMetricPackage(UUID resourceId);

    PolicySuperMetricPackage getPolicySuperMetricPackage(UUID policyId);

    UUID getResourcePolicyId(UUID resourceId);

    ResourcePolicyMap getResourcesPolicyIds(Collection<UUID> resourceIds);

    Collection<UUID> getAllPolicyIds();
}
