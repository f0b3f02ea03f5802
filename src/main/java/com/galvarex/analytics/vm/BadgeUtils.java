/*
 * Reads the workload badge thresholds from a settings object and returns the first enabled level,
 * checking warning, then immediate, then critical.
 */
package com.galvarex.analytics.vm;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;

import org.apache.log4j.Logger;

public class BadgeUtils {

	private  static final Logger logger = Logger.getLogger(BadgeUtils.class);
		
	/**
	 * Returns null when the settings or workload values are missing, and Double.MAX_VALUE when all
	 * three levels are disabled; for example, warning disabled and immediate set to 80 gives 80.0.
	 */
	public static Double getNonGreenWorkloadThreshold(BadgeThresholdSettings badgeThresholdSettings) {
		if (badgeThresholdSettings == null) {
			return null;
		}
				
		BadgeThresholdSettings.Values workloadBadgeThresholds = badgeThresholdSettings.getValuesOfBadge(Badge.WORKLOAD);
		if (workloadBadgeThresholds == null) {
			return null;
		}
		
		if (!workloadBadgeThresholds.isDisabledValueForWarning()) {
			return (double)workloadBadgeThresholds.getValueForWarning();
		}
			
		if (!workloadBadgeThresholds.isDisabledValueForImmediate()) {
			return (double)workloadBadgeThresholds.getValueForImmediate();
		}
		
		if (!workloadBadgeThresholds.isDisabledValueForCritical()) {
			return (double)workloadBadgeThresholds.getValueForCritical();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("All thresholds are disabled for workload badge. Returning MAX_VALUE for non-green threshold");
		}
		
		return Double.MAX_VALUE;
	}
}
