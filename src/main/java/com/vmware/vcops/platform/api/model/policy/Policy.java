package com.vmware.vcops.platform.api.model.policy;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A policy as kept in global persistence (namespace "Policy", key "Policy.&lt;id&gt;"): its identity,
 * place in the policy tree, priority among the policies assigned to the same groups, and its
 * elements per resource kind.
 */
public class Policy implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String UNIQUE_KEY_PREFIX = "Policy.";

    private UUID id;
    private String name;
    private UUID parentPolicyId;
    private long priority;
    private long version;
    private boolean basePolicy;
    private boolean defaultPolicy;
    private Set<UUID> groupIds = new HashSet<UUID>();
    private Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings =
            new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>();

    public Policy(String name) {
        this.name = name;
    }

    /**
     * Copies the identity and the flags of the other policy; the settings map is shared until the
     * caller sets its own.
     */
    public Policy(Policy other) {
        this.id = other.id;
        this.name = other.name;
        this.parentPolicyId = other.parentPolicyId;
        this.priority = other.priority;
        this.version = other.version;
        this.basePolicy = other.basePolicy;
        this.defaultPolicy = other.defaultPolicy;
        this.groupIds = new HashSet<UUID>(other.groupIds);
        this.settings = other.settings;
    }

    /** The key under which the policy with this id is stored in global persistence. */
    public static String constructUniqueKey(UUID policyId) {
        return UNIQUE_KEY_PREFIX + policyId;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(id);
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getParentPolicyId() {
        return parentPolicyId;
    }

    public void setParentPolicyId(UUID parentPolicyId) {
        this.parentPolicyId = parentPolicyId;
    }

    public long getPriority() {
        return priority;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isBasePolicy() {
        return basePolicy;
    }

    public void setBasePolicy(boolean basePolicy) {
        this.basePolicy = basePolicy;
    }

    public boolean isDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(boolean defaultPolicy) {
        this.defaultPolicy = defaultPolicy;
    }

    /** A policy assigned to groups is in effect on their members. */
    public boolean isEffectivePolicy() {
        return !groupIds.isEmpty();
    }

    public Set<UUID> getGroupIds() {
        return groupIds;
    }

    public Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> getSettings() {
        return settings;
    }

    public void setSettings(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "Policy[id=" + id + ", name=" + name + ", parent=" + parentPolicyId + ", version=" + version + "]";
    }
}
