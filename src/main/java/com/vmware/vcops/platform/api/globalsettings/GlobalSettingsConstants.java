package com.vmware.vcops.platform.api.globalsettings;

/**
 * Keys of the global settings, kept in the GLOBAL_SETTINGS namespace of the global persistence,
 * with the value that applies while a key is not set.
 */
public final class GlobalSettingsConstants {

    public static final String GLOBAL_SETTINGS_NAMESPACE = "GLOBAL_SETTINGS";

    public enum GlobalSettingConfig {
        /** Days canceled alerts and alarms are kept. */
        ALERT_RETENTION_DAYS("30"),
        /** Months regular time series data is kept. */
        TIME_SERIES_DATA_RETENTION_MONTHS("6"),
        /** Months rollup time series data is kept after the regular period. */
        ROLLUP_TIME_SERIES_DATA_RETENTION_MONTHS("12"),
        /** Time of day in minutes at which dynamic thresholds are calculated; a negative value is an interval. */
        DYNAMIC_THRESHOLDING_UPDATE_TIME_IN_MINUTES("90"),
        DYNAMIC_THRESHOLDING_ENABLED("true"),
        CIQ_ENABLED("true");

        private final String defaultValue;

        GlobalSettingConfig(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    private GlobalSettingsConstants() {
    }
}
