package com.vmware.vcops.platform.common.policy;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The attributes a policy enables for one resource kind, each with whether it is a KPI. Packages
 * with the same policy, kind and attributes are equal.
 */
public class PolicyAttributePackage implements Serializable {

    private static final long serialVersionUID = 7163958840270945412L;

    private final UUID policyId;
    private final ResourceKindKey resourceKindKey;
    /** attribute key -> KPI flag */
    private final Map<String, Boolean> attributes;

    public PolicyAttributePackage(UUID policyId, ResourceKindKey resourceKindKey, Map<String, Boolean> attributes) {
        this.policyId = policyId;
        this.resourceKindKey = resourceKindKey;
        this.attributes = new HashMap<String, Boolean>(attributes);
    }

    public UUID getPolicyId() {
        return policyId;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public Set<String> getAttributeKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    /** Keys are held lowercased, as the policy package writes its metric paths. */
    public boolean contains(String attributeKey) {
        return attributes.containsKey(attributeKey.toLowerCase());
    }

    /**
     * Whether the attribute of the key, whatever its instances, is enabled.
     */
    public boolean contains(MetricKey metricKey) {
        return contains(metricKey.getAttribute());
    }

    public boolean isKpi(String attributeKey) {
        return Boolean.TRUE.equals(attributes.get(attributeKey.toLowerCase()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PolicyAttributePackage)) {
            return false;
        }
        PolicyAttributePackage other = (PolicyAttributePackage) obj;
        return new PolicyResourceKindKey(policyId, resourceKindKey).equals(new PolicyResourceKindKey(other.policyId, other.resourceKindKey))
                && attributes.equals(other.attributes);
    }

    @Override
    public int hashCode() {
        return 31 * new PolicyResourceKindKey(policyId, resourceKindKey).hashCode() + attributes.hashCode();
    }

    @Override
    public String toString() {
        return "PolicyAttributePackage[" + policyId + ", " + resourceKindKey + ", " + attributes + "]";
    }
}
