package com.galvarex.alive.common.adapter3.events;

/**
 * Levels of alert and symptom criticality and the states of an alert.
 */
public class EventConstants {

    /** criticality levels, lowest first; a level is its ordinal. AUTO takes the level of the event. */
    public enum AlertCriticalityEnum {
        ALERT_CRITICALITY_LEVEL_NONE,
        ALERT_CRITICALITY_LEVEL_INFO,
        ALERT_CRITICALITY_LEVEL_WARNING,
        ALERT_CRITICALITY_LEVEL_IMMEDIATE,
        ALERT_CRITICALITY_LEVEL_CRITICAL,
        ALERT_CRITICALITY_LEVEL_AUTO;

        public int getLevel() {
            return ordinal();
        }

        /** the criticality of the level, or null for an unknown level */
        public static AlertCriticalityEnum getAlertCriticalityByLevel(int level) {
            AlertCriticalityEnum[] values = values();
            return level >= 0 && level < values.length ? values[level] : null;
        }
    }

    /** states of an alert by their stored value */
    public enum AlertStatusEnum {
        ALERT_STATUS_ACTIVE(0),
        ALERT_STATUS_CANCELED(2);

        private final int status;

        AlertStatusEnum(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /** the state stored as the value, or null for an unknown value */
        public static AlertStatusEnum getAlertStatusByValue(int status) {
            for (AlertStatusEnum value : values()) {
                if (value.status == status) {
                    return value;
                }
            }
            return null;
        }
    }
}
