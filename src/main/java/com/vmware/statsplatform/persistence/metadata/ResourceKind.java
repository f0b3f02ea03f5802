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
        List<String> systemAttributes = new ArrayList<String>();
        for (CommonConstants.SystemAttributeEnum attribute : CommonConstants.SystemAttributeEnum.values()) {
            systemAttributes.add(attribute.getKey());
        }
        List<String> badgeMetrics = new ArrayList<String>();
        for (VMConstants.BadgeMetricEnum badge : VMConstants.BadgeMetricEnum.values()) {
            badgeMetrics.add(badge.name);
        }
        addComputedGroup(groups, SYSTEM_ATTRIBUTES_GROUP_KEY, systemAttributes);
        addComputedGroup(groups, GeneratedMetricConstants.BADGE_GROUP_KEY, badgeMetrics);
        return groups;
    }

    private static void addComputedGroup(List<ResourceKindAttrGroup> groups, String key, List<String> attributeKeys) {
        for (ResourceKindAttrGroup group : groups) {
            if (group.getKey().equalsIgnoreCase(key)) {
                return;
            }
        }
        List<ResourceKindAttribute> attributes = new ArrayList<ResourceKindAttribute>();
        for (String attributeKey : attributeKeys) {
            attributes.add(new ResourceKindAttribute(attributeKey, CommonConstants.DataType.DOUBLE, RollUpType.AVG, false, false));
        }
        groups.add(new ResourceKindAttrGroup(key, attributes, new ArrayList<ResourceKindAttrGroup>()));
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
