package com.vmware.statsplatform.persistence.metadata;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.GeneratedMetricConstants;
import com.vmware.vcops.platform.common.RollUpType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A resource kind an adapter kind describes: its attributes, computed metrics, capacity model and
 * power state. Every kind also has the attributes that the node computes for each resource: the System Attributes
 * and the badge metrics.
 */
public class ResourceKind implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The group of the System Attributes, as the readers of a kind's attribute package prefix them. */
    private static final String SYSTEM_ATTRIBUTES_GROUP_KEY = "System Attributes";

    /** The computed groups, the same for every kind, made once. */
    private static final ResourceKindAttrGroup SYSTEM_ATTRIBUTES_GROUP;
    private static final ResourceKindAttrGroup BADGE_GROUP;

    static {
        List<String> systemAttributes = new ArrayList<String>();
        for (CommonConstants.SystemAttributeEnum attribute : CommonConstants.SystemAttributeEnum.values()) {
            systemAttributes.add(attribute.getKey());
        }
        List<String> badgeMetrics = new ArrayList<String>();
        for (VMConstants.BadgeMetricEnum badge : VMConstants.BadgeMetricEnum.values()) {
            badgeMetrics.add(badge.name);
        }
        SYSTEM_ATTRIBUTES_GROUP = computedGroup(SYSTEM_ATTRIBUTES_GROUP_KEY, systemAttributes);
        BADGE_GROUP = computedGroup(GeneratedMetricConstants.BADGE_GROUP_KEY, badgeMetrics);
    }

    private final String key;
    private final int nameKey;
    private final List<ResourceKindAttribute> resourceAttributes;
    private final List<ResourceKindAttrGroup> resourceGroups;
    private final Map<String, String> computedMetrics;
    private final String capacityModel;
    private final PowerState powerState;

    public ResourceKind(String key, int nameKey, List<ResourceKindAttribute> resourceAttributes,
            List<ResourceKindAttrGroup> resourceGroups, Map<String, String> computedMetrics, String capacityModel,
            PowerState powerState) {
        this.key = key;
        this.nameKey = nameKey;
        this.resourceAttributes = resourceAttributes;
        this.resourceGroups = resourceGroups;
        this.computedMetrics = computedMetrics;
        this.capacityModel = capacityModel;
        this.powerState = powerState;
    }

    public String getKey() {
        return key;
    }

    public int getNameKey() {
        return nameKey;
    }

    public List<ResourceKindAttribute> getResourceAttributes() {
        return resourceAttributes;
    }

    /** The described groups, then each computed group that the describe does not have. */
    public List<ResourceKindAttrGroup> getResourceGroups() {
        List<ResourceKindAttrGroup> groups = resourceGroups == null ? new ArrayList<ResourceKindAttrGroup>()
                : new ArrayList<ResourceKindAttrGroup>(resourceGroups);
        addComputedGroup(groups, SYSTEM_ATTRIBUTES_GROUP);
        addComputedGroup(groups, BADGE_GROUP);
        return groups;
    }

    private static void addComputedGroup(List<ResourceKindAttrGroup> groups, ResourceKindAttrGroup computed) {
        for (ResourceKindAttrGroup group : groups) {
            if (group.getKey().equalsIgnoreCase(computed.getKey())) {
                return;
            }
        }
        groups.add(computed);
    }

    private static ResourceKindAttrGroup computedGroup(String key, List<String> attributeKeys) {
        List<ResourceKindAttribute> attributes = new ArrayList<ResourceKindAttribute>();
        for (String attributeKey : attributeKeys) {
            attributes.add(new ResourceKindAttribute(attributeKey, CommonConstants.DataType.DOUBLE, RollUpType.AVG, false, false));
        }
        return new ResourceKindAttrGroup(key, attributes, new ArrayList<ResourceKindAttrGroup>());
    }

    /** The computed metrics: metric key text to expression. */
    public Map<String, String> getComputedMetrics() {
        return computedMetrics;
    }

    public String getCapacityModel() {
        return capacityModel;
    }

    public PowerState getPowerState() {
        return powerState;
    }
}
