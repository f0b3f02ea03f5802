/*
 * Typed getters over the global settings: each looks its key up in the GLOBAL_SETTINGS namespace
 * through getValue and parses the string as an int, long or boolean. getValue fetches the
 * persistence bean anew on each call. It falls back to the enum's default when the key is unset or
 * the lookup throws.
 */
package com.vmware.vcops.platform.api.globalsettings;

import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsConstants.GlobalSettingConfig;

import org.apache.log4j.Logger;

/**
 * Reads the global settings from the global persistence on every call, so a change made by the
 * administrator applies at once. A setting that is not stored, or can't be read, has its default.
 */
public final class GlobalSettingsHelper {

    private static final Logger logger = Logger.getLogger(GlobalSettingsHelper.class);

    private GlobalSettingsHelper() {
    }

    public static int getAlertRetentionDays() {
        // A stored value that is not an integer makes parseInt throw NumberFormatException to the
        // caller; only failures to read fall back to the default.
        return Integer.parseInt(getValue(GlobalSettingConfig.ALERT_RETENTION_DAYS));
    }

    public static int getTimeSeriesDataRetentionMonths() {
        return Integer.parseInt(getValue(GlobalSettingConfig.TIME_SERIES_DATA_RETENTION_MONTHS));
    }

    public static int getRollupTimeSeriesDataRetentionMonths() {
        return Integer.parseInt(getValue(GlobalSettingConfig.ROLLUP_TIME_SERIES_DATA_RETENTION_MONTHS));
    }

    public static long getDTCalculationTimeInMinutes() {
        // Parsed as a long; with the default "90" this returns 90.
        return Long.parseLong(getValue(GlobalSettingConfig.DYNAMIC_THRESHOLDING_UPDATE_TIME_IN_MINUTES));
    }

    public static boolean isDtEnabled() {
        // Boolean.parseBoolean does not throw: any value other than "true" (ignoring case), such
        // as "yes", reads as false.
        return Boolean.parseBoolean(getValue(GlobalSettingConfig.DYNAMIC_THRESHOLDING_ENABLED));
    }

    public static boolean isCiqEnabled() {
        return Boolean.parseBoolean(getValue(GlobalSettingConfig.CIQ_ENABLED));
    }

    private static String getValue(GlobalSettingConfig setting) {
        try {
            IGlobalPersistence persistence = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            // The key is the enum constant's name, for example "ALERT_RETENTION_DAYS".
            Object value = persistence.get(GlobalSettingsConstants.GLOBAL_SETTINGS_NAMESPACE, setting.toString());
            if (value != null) {
                // String.valueOf also covers values stored as non-strings, such as an Integer; the
                // trim lets a value stored as " 30 " parse as 30.
                return String.valueOf(value).trim();
            }
        } catch (Exception e) {
            // Logged as a warning with only the exception message, then the default below is
            // returned.
            logger.warn("Failed to read global setting " + setting + ", using its default: " + e.getMessage());
        }
        return setting.getDefaultValue();
    }
}
