package com.galvarex.alive.common.dataobject.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.GeneratedMetricConstants;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * Resource kinds and badge metrics of the virtual infrastructure model.
 */
public class VMConstants {

    /** the kind that policy settings of all resource kinds are kept under */
    public static final ResourceKindKey ALL_RESOURCE_KIND_KEY = new ResourceKindKey("ALL", "All");
    /** the kind that policy package settings are kept under */
    public static final ResourceKindKey PACKAGE_RESOURCE_KIND_KEY = new ResourceKindKey("PACKAGE", "Package");
    public static final ResourceKindKey CUSTOM_DATACENTER_RESOURCE_KIND_KEY = new ResourceKindKey("VMWARE", "CustomDatacenter");
    public static final ResourceKindKey VM_RESOURCE_KIND_KEY = new ResourceKindKey("VMWARE", "VirtualMachine");
    /** name keys, among the localized names of the node's own adapter, of the "ALL" adapter kind and the "All" resource kind */
    public static final Integer ALL_ADAPTER_KIND_NAME_KEY = 1;
    public static final Integer ALL_RESOURCE_KIND_NAME_KEY = 2;

    /**
     * Whether the metric is left out of dynamic threshold analysis: the badge metrics that the capacity
     * engine sends, which come about once a day.
     */
    public static boolean isExcludeMetric(String attributeKey) {
        BadgeMetricEnum badgeMetric = BadgeMetricEnum.fromMetricKey(MetricKey.parseMetricKey(attributeKey));
        return badgeMetric != null && badgeMetric.isCiqMetric;
    }

    /** the badge metrics; id indexes per-badge arrays, isCiqMetric marks those that the capacity engine sends */
    public enum BadgeMetricEnum {
        HEALTH("health", false),
        RISK("risk", false),
        EFFICIENCY("efficiency", false),
        HEALTH_CLASSIC("health_classic", false),
        RISK_CLASSIC("risk_classic", false),
        EFFICIENCY_CLASSIC("efficiency_classic", false),
        HEALTH_STATE("health_state", false),
        RISK_STATE("risk_state", false),
        EFFICIENCY_STATE("efficiency_state", false),
        WORKLOAD("workload", true),
        ANOMALY("anomaly", false),
        FAULT("fault", false),
        TIME_REMAINING_CAPIQ("time_remaining", true),
        CAPACITY_REMAINING("capacity_remaining", true),
        STRESS("stress", true),
        WASTE("waste", true),
        DENSITY("density", true),
        COMPLIANCE("compliance", false);

        public final int id;
        public final String name;
        public final boolean isCiqMetric;
        private final MetricKey metricKey;

        BadgeMetricEnum(String name, boolean isCiqMetric) {
            this.id = ordinal();
            this.name = name;
            this.isCiqMetric = isCiqMetric;
            this.metricKey = new MetricKey(GeneratedMetricConstants.BADGE_GROUP_KEY, name);
        }

        /** "badge|" and the name */
        public MetricKey getMetricKey() {
            return metricKey;
        }

        /** the badge metric of the key, or null when the key is none */
        public static BadgeMetricEnum fromMetricKey(MetricKey metricKey) {
            for (BadgeMetricEnum value : values()) {
                if (value.metricKey.equals(metricKey)) {
                    return value;
                }
            }
            return null;
        }
    }

    /** the resource kinds that the model treats specially */
    public enum ResourceKindEnum {
        VM("VirtualMachine"),
        ESX("HostSystem"),
        CLUSTER("ClusterComputeResource"),
        DATA_CENTER("Datacenter");

        private final String resourceKind;

        ResourceKindEnum(String resourceKind) {
            this.resourceKind = resourceKind;
        }

        /** the kind of the resource kind name, or null for any other kind */
        public static ResourceKindEnum fromResourceKind(String resourceKind) {
            for (ResourceKindEnum value : values()) {
                if (value.resourceKind.equals(resourceKind)) {
                    return value;
                }
            }
            return null;
        }
    }
}
