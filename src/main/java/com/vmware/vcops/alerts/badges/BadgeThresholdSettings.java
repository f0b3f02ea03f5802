package com.vmware.vcops.alerts.badges;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The warning, immediate and critical thresholds of each badge, as a policy sets them, and the
 * state that a badge value is in under them.
 */
public class BadgeThresholdSettings implements Serializable {

    private static final long serialVersionUID = 6012743322786214958L;

    /** The badges whose best value is 0: the higher the value, the worse the state. */
    public static final Set<Badge> ZERO_IS_BETTER = Collections.unmodifiableSet(EnumSet.of(Badge.RISK, Badge.WORKLOAD,
            Badge.ANOMALY, Badge.FAULT, Badge.STRESS, Badge.WASTE));

    /** The state of a badge, from no data through normal to critical. */
    public enum BadgeState {
        UNKNOWN("Unknown"),
        NORMAL("Normal"),
        WARNING("Warning"),
        IMMEDIATE("Immediate"),
        CRITICAL("Critical");

        private final String name;

        BadgeState(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The score that stands for this state in the badge's range 0..100: 0 is best for the
         * ZERO_IS_BETTER badges, 100 for the others; CRITICAL lies at the other end.
         */
        public Double getScore(Badge badge) {
            double badness = (ordinal() - NORMAL.ordinal()) * 100.0 / (CRITICAL.ordinal() - NORMAL.ordinal());
            return ZERO_IS_BETTER.contains(badge) ? badness : 100.0 - badness;
        }
    }

    /** The three thresholds of one badge; a disabled one is not checked. */
    public static class Values implements Serializable {

        private static final long serialVersionUID = -2301876110538296514L;

        private final int valueForWarning;
        private final boolean disabledValueForWarning;
        private final int valueForImmediate;
        private final boolean disabledValueForImmediate;
        private final int valueForCritical;
        private final boolean disabledValueForCritical;

        Values(int valueForWarning, boolean disabledValueForWarning, int valueForImmediate,
                boolean disabledValueForImmediate, int valueForCritical, boolean disabledValueForCritical) {
            this.valueForWarning = valueForWarning;
            this.disabledValueForWarning = disabledValueForWarning;
            this.valueForImmediate = valueForImmediate;
            this.disabledValueForImmediate = disabledValueForImmediate;
            this.valueForCritical = valueForCritical;
            this.disabledValueForCritical = disabledValueForCritical;
        }

        public int getValueForWarning() {
            return valueForWarning;
        }

        public boolean isDisabledValueForWarning() {
            return disabledValueForWarning;
        }

        public int getValueForImmediate() {
            return valueForImmediate;
        }

        public boolean isDisabledValueForImmediate() {
            return disabledValueForImmediate;
        }

        public int getValueForCritical() {
            return valueForCritical;
        }

        public boolean isDisabledValueForCritical() {
            return disabledValueForCritical;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Values)) {
                return false;
            }
            Values other = (Values) obj;
            return valueForWarning == other.valueForWarning && disabledValueForWarning == other.disabledValueForWarning
                    && valueForImmediate == other.valueForImmediate && disabledValueForImmediate == other.disabledValueForImmediate
                    && valueForCritical == other.valueForCritical && disabledValueForCritical == other.disabledValueForCritical;
        }

        @Override
        public int hashCode() {
            return Objects.hash(valueForWarning, disabledValueForWarning, valueForImmediate, disabledValueForImmediate,
                    valueForCritical, disabledValueForCritical);
        }
    }

    private final Map<Badge, Values> badgeValues = new EnumMap<Badge, Values>(Badge.class);

    public Values getValuesOfBadge(Badge badge) {
        return badgeValues.get(badge);
    }

    /**
     * Sets the thresholds of a badge. The enabled ones must grow in the order warning, immediate,
     * critical for a ZERO_IS_BETTER badge and shrink in that order for the others.
     *
     * @throws IllegalArgumentException when they don't
     */
    public void setValuesOfBadge(Badge badge, int valueForWarning, boolean disabledValueForWarning, int valueForImmediate,
            boolean disabledValueForImmediate, int valueForCritical, boolean disabledValueForCritical) {
        int sign = ZERO_IS_BETTER.contains(badge) ? 1 : -1;
        Integer previous = null;
        int[] values = {valueForWarning, valueForImmediate, valueForCritical};
        boolean[] disabled = {disabledValueForWarning, disabledValueForImmediate, disabledValueForCritical};
        for (int i = 0; i < values.length; i++) {
            if (disabled[i]) {
                continue;
            }
            if (previous != null && sign * (values[i] - previous) < 0) {
                throw new IllegalArgumentException("Badge thresholds of " + badge.getName() + " are out of order: warning "
                        + valueForWarning + ", immediate " + valueForImmediate + ", critical " + valueForCritical);
            }
            previous = values[i];
        }
        badgeValues.put(badge, new Values(valueForWarning, disabledValueForWarning, valueForImmediate,
                disabledValueForImmediate, valueForCritical, disabledValueForCritical));
    }

    /**
     * The state of a badge value: the worst enabled level that the value reaches (at or above the
     * threshold for a ZERO_IS_BETTER badge, at or below it for the others), else NORMAL; null when
     * the badge has no thresholds.
     */
    public BadgeState getBadgeState(Badge badge, double value) {
        Values v = badgeValues.get(badge);
        if (v == null) {
            return null;
        }
        int sign = ZERO_IS_BETTER.contains(badge) ? 1 : -1;
        if (!v.disabledValueForCritical && sign * (value - v.valueForCritical) >= 0) {
            return BadgeState.CRITICAL;
        }
        if (!v.disabledValueForImmediate && sign * (value - v.valueForImmediate) >= 0) {
            return BadgeState.IMMEDIATE;
        }
        if (!v.disabledValueForWarning && sign * (value - v.valueForWarning) >= 0) {
            return BadgeState.WARNING;
        }
        return BadgeState.NORMAL;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BadgeThresholdSettings && badgeValues.equals(((BadgeThresholdSettings) obj).badgeValues);
    }

    @Override
    public int hashCode() {
        return badgeValues.hashCode();
    }
}
