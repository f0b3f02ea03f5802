package com.galvarex.alive.common.util;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Constants and enumerations shared by the node's components.
 */
public final class CommonConstants {

    private CommonConstants() {
    }

    /** prefix of the member names of the platform's processes, followed by a space and the component */
    public static final String VCOPS = "Platform";

    public static final String ALIVE_ADAPTER_CLUSTER_RESOURCE_NAME = "Cluster";

    /** attribute key id of a check that has no attribute, such as a property check */
    public static final Integer invalidAttrKeyId = Integer.valueOf(-1);

    /** minutes between two collections of a resource when its adapter gives none */
    public static final Integer DEFAULT_MONITORING_INTERVAL = Integer.valueOf(5);

    public enum AlertStateEnum {
        ALERT_STATE_OPEN, ALERT_STATE_ASSIGNED, ALERT_STATE_SUSPENDED, ALERT_STATE_SUPPRESSED
    }

    /**
     * Alert types as alert definitions and stored alerts number them.
     */
    public enum AlertTypeEnum {
        ALERT_TYPE_PROBLEM(1),
        ALERT_TYPE_APPLICATION_PROBLEM(15),
        ALERT_TYPE_VIRTUALIZATION_PROBLEM(16),
        ALERT_TYPE_HARDWARE_PROBLEM(17),
        ALERT_TYPE_STORAGE_PROBLEM(18),
        ALERT_TYPE_NETWORK_PROBLEM(19);

        private final int type;

        AlertTypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * The enum of a type number, or null for a number that names none.
         */
        public static AlertTypeEnum getAlertTypeEnumByType(Integer type) {
            if (type != null) {
                for (AlertTypeEnum value : values()) {
                    if (value.type == type) {
                        return value;
                    }
                }
            }
            return null;
        }
    }

    public enum AlertSubtypeEnum {
        ALERT_SUBTYPE_COMPLIANCE_PROBLEM(21);

        private final int subtype;

        AlertSubtypeEnum(int subtype) {
            this.subtype = subtype;
        }

        public int getSubtype() {
            return subtype;
        }
    }

    public enum EventTypes {
        VALUE, PROPERTYVALUE, COMPOSITEVALUE, POPULATIONVALUE, COMPARISONVALUE, MESSAGE, FAULT, LICENSE
    }

    /**
     * Health bands of a 0..100 health score; a negative score is unknown.
     */
    public enum HealthState {
        UNKNOWN, CRITICAL, IMMEDIATE, WARNING, GOOD;

        public static HealthState fromHealth(int health) {
            if (health < 0) {
                return UNKNOWN;
            } else if (health < 25) {
                return CRITICAL;
            } else if (health < 50) {
                return IMMEDIATE;
            } else if (health < 75) {
                return WARNING;
            }
            return GOOD;
        }
    }

    public enum ResourceStateEnum {
        RESOURCE_STATE_NOTEXISTING, RESOURCE_STATE_STARTING, RESOURCE_STATE_STARTED, RESOURCE_STATE_FAILED;

        /**
         * True for a state in which the resource is collected.
         */
        public static boolean isActiveState(ResourceStateEnum state) {
            return state == RESOURCE_STATE_STARTING || state == RESOURCE_STATE_STARTED;
        }

        /**
         * The states of resources that are started again when the node starts.
         */
        public static Set<ResourceStateEnum> getAutoStartableStates() {
            return EnumSet.of(RESOURCE_STATE_STARTING, RESOURCE_STATE_STARTED, RESOURCE_STATE_FAILED);
        }
    }

    public enum ResourceStatusEnum {
        RESOURCE_STATUS_UNKNOWN, RESOURCE_STATUS_DATA_RECEIVING, RESOURCE_STATUS_OLD_DATA_RECEIVING,
        RESOURCE_STATUS_NO_DATA_RECEIVING, RESOURCE_STATUS_NO_PARENT_MONITORING, RESOURCE_STATUS_COLLECTOR_DOWN,
        RESOURCE_STATUS_DOWN, RESOURCE_STATUS_ERROR
    }

    public enum ResourceFlagEnum {
        RESOURCE_STATE_ACTIVE, RESOURCE_STATE_DELETE
    }

    /**
     * Kind of a resource; type is the code that alerts and stored resources carry.
     */
    public enum ResourceKindType {
        GENERAL(1), GROUP(2), ADAPTER_INSTANCE(7);

        public final int type;

        ResourceKindType(int type) {
            this.type = type;
        }
    }

    public enum ResourceKindSubtype {
        GROUP_WORLD
    }

    public enum StatusActionTypeEnum {
        // an added adapter instance has no status yet; the others change the statuses that
        // availability is computed from
        ADD(false), REMOVE(true), COLLECTOR_DOWN_UPDATE(true), COLLECTOR_RESOURCE_DOWN_UPDATE(true);

        private final boolean recalculationRequired;

        StatusActionTypeEnum(boolean recalculationRequired) {
            this.recalculationRequired = recalculationRequired;
        }

        public boolean isRecalculationRequired() {
            return recalculationRequired;
        }
    }

    public enum DataType {
        DOUBLE, STRING
    }

    public enum DTCalculationControlReturnState {
        READY_FOR_NEW_DT_CALCULATION, STARTING, SUCCESSFULLY_STARTED, ALREADY_CALCULATING, STOPPED, ERROR
    }

    /**
     * System attributes that the node computes for every resource; the key is the metric name
     * under the "System Attributes" group.
     */
    public enum SystemAttributeEnum {
        HEALTH, AVAILABILITY, CHANGE_INDEX, ALL_METRICS, KI_METRICS, TOTAL_ALARMS, NEW_ALARMS, ACTIVE_ALARMS,
        NEW_KI_ALARMS, ACTIVE_KI_ALARMS, CHILD_ALL_METRICS, CHILD_KI_METRICS, CHILD_NEW_ALARMS, CHILD_ACTIVE_ALARMS,
        CHILD_NEW_KI_ALARMS, CHILD_ACTIVE_KI_ALARMS, TOTAL_ALERT_COUNT, SELF_ALERT_COUNT, ALERT_COUNT_CRITICAL,
        ALERT_COUNT_IMMEDIATE, ALERT_COUNT_WARNING, ALERT_COUNT_INFO;

        public String getKey() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Attributes that an adapter instance reports about its last collection.
     */
    public enum AdapterAttributeEnum {
        ELAPSED_COLLECT_TIME, COLLECTED_RESOURCES, COLLECTED_METRICS;

        public String getKey() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Groups of the metrics that the node generates for a resource.
     */
    public enum GenericObjectDefinitionEnum {
        BADGE, WORKLOAD, ANOMALY, HEALTH;

        public String getKey() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }
}
