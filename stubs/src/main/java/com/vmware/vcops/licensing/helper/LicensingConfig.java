/*
 * STAND-IN for the licensing settings of the licence store, which can't be had here. The check
 * schedule comes from the system properties licensing.check.start (an hour of the day, or below 0
 * minutes from now; 30 minutes from now unless set) and licensing.check.period (minutes; a day
 * unless set).
 */
package com.vmware.vcops.licensing.helper;

public final class LicensingConfig {

    private LicensingConfig() {
    }

    public static int getLicensingCheckStartTime() {
        return Integer.getInteger("licensing.check.start", -30);
    }

    public static int getLicensingCheckPeriod() {
        return Integer.getInteger("licensing.check.period", 24 * 60);
    }
}
