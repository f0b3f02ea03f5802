package com.vmware.vcops.platform.api.model.profile;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A custom profile: a typical consumer of a resource kind, by the demand of each of its resource
 * containers, used to tell how many more such consumers fit. System profiles are computed from the
 * consumers' average and are always in force; the others are enabled by policy.
 */
public class CustomProfile implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;
    private final ResourceKindKey resourceKindKey;
    private final boolean systemProfile;
    private final boolean enableInBasePolicy;
    private List<ProfileMetricValueData> metricValues = new ArrayList<ProfileMetricValueData>();

    public CustomProfile(UUID id, String name, ResourceKindKey resourceKindKey, boolean systemProfile,
            boolean enableInBasePolicy) {
        this.id = id;
        this.name = name;
        this.resourceKindKey = resourceKindKey;
        this.systemProfile = systemProfile;
        this.enableInBasePolicy = enableInBasePolicy;
    }

    /** Profiles are kept under their id. */
    @Override
    public String getUniqueKey() {
        return id.toString();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The kind the profile is for, or null for a profile of all kinds. */
    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public boolean isSystemProfile() {
        return systemProfile;
    }

    public boolean isEnableInBasePolicy() {
        return enableInBasePolicy;
    }

    public void setMetricValues(List<ProfileMetricValueData> metricValues) {
        this.metricValues = metricValues;
    }
}
