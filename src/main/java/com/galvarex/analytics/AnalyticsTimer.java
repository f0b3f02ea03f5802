package com.galvarex.analytics;

/**
 * Returns the current time to be used by the entire Analytics VM. During normal
 * operation, the actual system time is returned. The time can be set
 * using the <code>setCurrentTimeInMillis</code> method, with the value
 * <code>0</code> resetting it to the actual system time.
 */
public class AnalyticsTimer {

    private static long currentTime = 0;

    public static long getCurrentTimeInMillis() {
        // 0 is the marker for system time, so the clock cannot be pinned at exactly epoch zero.
        if(currentTime == 0) {
            return System.currentTimeMillis();
        }
        return currentTime;
    }

    /**
     * Sets the current time for the Analytics VM to be the passed in value.
     * 
     * @param currentTime the time in milliseconds, or 0 to use the system time
     */
    public static void setCurrentTimeInMillis(long currentTime) {
        AnalyticsTimer.currentTime = currentTime;
    }
}
