/*
 * Collects the keys of generated metrics into three enums behind one interface, so callers can
 * handle badge, capacity and summary metrics alike. GeneratedAttributeType maps each group to its
 * members in declaration order. Whether the capacity view lists a metric depends only on its
 * group: badge metrics answer false, capacity and summary metrics true.
 */
package com.galvarex.alive.common.util;

/**
 * Keys of the metrics that the node generates for resources: badge metrics under the badge group,
 * capacity metrics under a resource container's key, and capacity summaries. Each carries the id
 * of its localized name.
 */
public final class GeneratedMetricConstants {

    /**
     * Holds only constants and nested types, so it is never instantiated.
     */
    private GeneratedMetricConstants() {
    }

    public static final String BADGE_GROUP_KEY = "badge";

    /**
     * A generated metric: its key, the id of its localized name and whether the capacity view
     * lists it.
     */
    public interface GeneratedAttributeEnumInterface {
        String getKey();

        Integer getNameId();

        /**
         * Each enum here returns one constant for all its members, so the answer follows from the
         * group alone.
         */
        boolean includeInCapacityView();
    }

    /**
     * The alert counts by severity; each key is the lower-case form of its constant's name.
     */
    public enum BadgeAttributeEnum implements GeneratedAttributeEnumInterface {
        ALERT_COUNT_CRITICAL("alert_count_critical", 101),
        ALERT_COUNT_IMMEDIATE("alert_count_immediate", 102),
        ALERT_COUNT_WARNING("alert_count_warning", 103),
        ALERT_COUNT_INFO("alert_count_info", 104);

        private final String key;
        private final Integer nameId;

        /**
         * The id is taken as an int and boxed into the Integer field, so getNameId never returns
         * null for these members.
         */
        BadgeAttributeEnum(String key, int nameId) {
            this.key = key;
            this.nameId = nameId;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getNameId() {
            return nameId;
        }

        @Override
        public boolean includeInCapacityView() {
            // Alert counts are never listed in the capacity view.
            return false;
        }
    }

    /**
     * Unlike badge metrics, these are listed in the capacity view.
     */
    public enum CapacityMetricAttributeEnum implements GeneratedAttributeEnumInterface {
        COMPUTED_DEMAND_KEY("computed_demand", 201),
        ACTUAL_CAPACITY("actual_capacity", 202),
        OBJECT_DEMAND_WITH_RECO("object_demand_with_reco", 203),
        REASON_FOR_WASTE("reason_for_waste", 204);

        private final String key;
        private final Integer nameId;

        CapacityMetricAttributeEnum(String key, int nameId) {
            this.key = key;
            this.nameId = nameId;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getNameId() {
            return nameId;
        }

        @Override
        public boolean includeInCapacityView() {
            return true;
        }
    }

    /**
     * A single member, the waste flag of a resource summary.
     */
    public enum SummaryAttributeEnum implements GeneratedAttributeEnumInterface {
        IS_WASTE("is_waste", 301);

        private final String key;
        private final Integer nameId;

        SummaryAttributeEnum(String key, int nameId) {
            this.key = key;
            this.nameId = nameId;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getNameId() {
            return nameId;
        }

        @Override
        public boolean includeInCapacityView() {
            return true;
        }
    }

    /**
     * The groups of generated metrics.
     */
    public enum GeneratedAttributeType {
        /**
         * The arrays are taken once, when this enum is initialised; values() hands each constant
         * its own array, not shared with other callers of values().
         */
        BADGE(BadgeAttributeEnum.values()),
        CAPACITY(CapacityMetricAttributeEnum.values()),
        SUMMARY(SummaryAttributeEnum.values());

        private final GeneratedAttributeEnumInterface[] attrs;

        GeneratedAttributeType(GeneratedAttributeEnumInterface[] attrs) {
            this.attrs = attrs;
        }

        /**
         * Returns a copy so that a caller who changes the array cannot change the group for
         * everyone else; each call allocates a new array, e.g. CAPACITY.getAttrs() gives four
         * entries, COMPUTED_DEMAND_KEY first.
         */
        public GeneratedAttributeEnumInterface[] getAttrs() {
            return attrs.clone();
        }
    }
}
