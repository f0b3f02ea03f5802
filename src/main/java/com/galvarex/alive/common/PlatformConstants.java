package com.galvarex.alive.common;

import java.io.File;
import java.util.UUID;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;

/**
 * Constants of the platform: FSDB data types, power states, group population metrics, cache load
 * actions, super metric keys and the log directory.
 */
public class PlatformConstants {

    /** the log directory of the node: $ALIVE_BASE/user/log */
    public static final String USER_LOG_DIR = aliveBasePrefix() + "user" + File.separator + "log";

    /** in minutes, for resources that report none */
    public static final int SYSTEM_ATTRIBUTES_DEFAULT_MONITORING_INTERVAL = 5;

    /** the bits of an FSDB metric id that tell its data type; the rest is resource id and attribute id */
    public static final long FSDB_DATA_TYPE_BITMASK = 3L << 61;

    /** metric names of the population metrics that a group publishes per badge */
    public static final String GROUP_POPULATION_AVG_METRIC = "population_avg";
    public static final String TOTAL_COUNT_POPULATION_METRIC = "total_count";

    private static final String SUPER_METRIC_GROUP = "Super Metric";
    private static final String SUPER_METRIC_PREFIX = "sm_";

    private static String aliveBasePrefix() {
        String base = System.getProperty("ALIVE_BASE", System.getenv("ALIVE_BASE"));
        return base != null ? base + File.separator : "";
    }

    /** whether the adapter kind is one of the node's own adapters */
    public static boolean isInternalResource(String adapterKind) {
        return "vCenter Operations Adapter".equalsIgnoreCase(adapterKind) || "Container".equalsIgnoreCase(adapterKind);
    }

    /** the key of a super metric: "Super Metric|sm_" and its id */
    public static MetricKey superMetricKeyByUuid(UUID superMetricId) {
        return new MetricKey(SUPER_METRIC_GROUP, SUPER_METRIC_PREFIX + superMetricId);
    }

    /** whether the key is the key of a super metric */
    public static boolean isSuperMetricUuid(MetricKey metricKey) {
        return metricKey != null && metricKey.getNodes().size() == 2
                && SUPER_METRIC_GROUP.equals(metricKey.getNodes().get(0).name)
                && metricKey.getNodes().get(1).name.startsWith(SUPER_METRIC_PREFIX);
    }

    /** the kinds of data that FSDB keeps under a metric id, told apart by the type bits */
    public enum FSDBDataType {
        REGULAR_DATA(0L),
        ABNORMALITY_DEGREE_DATA(1L << 61),
        DT_HISTORY_DATA(2L << 61);

        public final long mask;

        FSDBDataType(long mask) {
            this.mask = mask;
        }

        public boolean isSameType(long metricId) {
            return (metricId & FSDB_DATA_TYPE_BITMASK) == mask;
        }
    }

    public enum PowerStateEnum {
        ON, OFF, STANDBY, SUSPENDED, UNKNOWN
    }

    /** how a resource cache is to be loaded: when it is not loaded yet, or again in any case */
    public enum ResourceCacheAction {
        LOAD, FORCE_LOAD
    }

    public enum ConjuctiveOperator {
        AND, OR
    }

    /** the badges whose states a group counts over its members */
    public enum PopulationEntry {
        HEALTH(VMConstants.BadgeMetricEnum.HEALTH),
        RISK(VMConstants.BadgeMetricEnum.RISK),
        EFFICIENCY(VMConstants.BadgeMetricEnum.EFFICIENCY);

        public final VMConstants.BadgeMetricEnum badgeMetric;
        /** the key of the population average of the badge */
        public final MetricKey metricKey;

        PopulationEntry(VMConstants.BadgeMetricEnum badgeMetric) {
            this.badgeMetric = badgeMetric;
            this.metricKey = new MetricKey(badgeMetric.name, GROUP_POPULATION_AVG_METRIC);
        }
    }
}
