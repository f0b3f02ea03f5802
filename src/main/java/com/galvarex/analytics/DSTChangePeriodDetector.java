/*
 * Finds daylight saving transitions in the default time zone and reports, for a timestamp within
 * two weeks after one, how far the zone offset moved. The static initializer scans once at class
 * load, and getDSTOffset looks timestamps up in the resulting list, caching its answer for five
 * minutes.
 */
package com.galvarex.analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DSTChangePeriodDetector {
    private static final long aMinute = 1000 * 60;
    private static final long anHour = 60 * aMinute;
    private static final long twoWeeks = 1000L * 3600L * 24L * 14L;

    /**
     * A two-week window starting at a transition; compare returns -1 before it, 1 after it and 0
     * inside it, with both ends included.
     */
    private static class DSTTimePeriod {
        private long starttime;
        private long endtime;
        private int offsetAdjustment = 0;

        private int compare(long timestamp) {
            if (timestamp < starttime)
                return -1;
            if (timestamp > endtime)
                return 1;
            return 0;
        }
    }

    private static final List<DSTTimePeriod> dstOffsets = new ArrayList<DSTTimePeriod>();

    private static boolean isHistoricMode()
    {
        if ((AnalyticsMain.analytics != null) && (AnalyticsMain.analytics.getAnalyticsConfiguration() != null))
        {
            if (AnalyticsMain.analytics.getAnalyticsConfiguration().isHistoricViewModeEnabled())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Steps minute by minute from 1 January of this year, or of 2008 in historic mode, to 1
     * December two years ahead, so transitions are found to the minute and added in time order.
     * The adjustment is the offset two weeks earlier minus the current one, in milliseconds: a
     * move from UTC+1 to UTC+2 gives -3,600,000.
     */
    private static void populateDSTOffsets() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.set(year + 2, Calendar.DECEMBER, 1, 0, 0, 0);
        long end = calendar.getTimeInMillis();

        // In historic mode, do these calculations from 2008.
        if (isHistoricMode())
        {
            year = 2008;
        }
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        long start = calendar.getTimeInMillis();

        boolean oldDST = calendar.getTimeZone().inDaylightTime(new Date(start));
        for (long timestamp = start; timestamp < end; timestamp += aMinute) {
            boolean currentDST = calendar.getTimeZone().inDaylightTime(
                    new Date(timestamp));
            if (currentDST != oldDST) {
                long currentOffset = calendar.getTimeZone().getOffset(timestamp);
                long oldOffset = calendar.getTimeZone().getOffset(
                        timestamp - twoWeeks);

                DSTTimePeriod offset = new DSTTimePeriod();
                offset.offsetAdjustment = (int) (oldOffset - currentOffset);
                offset.starttime = timestamp;
                offset.endtime = timestamp + twoWeeks;
                dstOffsets.add(offset);
                oldDST = currentDST;
            }

        }
    }

    static {
        populateDSTOffsets();
    }

    /**
     * Static state shared by all getDSTOffset calls.
     */
    private static long lastchecktime = 0;
    private static int lastoffset = 0;

    public static int getDSTOffset(long timestamp) {
        // A new lookup runs only when the timestamp is more than five minutes past the last check;
        // any other timestamp, including an earlier one, gets the cached value. Since the list is
        // in time order, the scan stops at the first window that starts after the timestamp and
        // falls back to 0.
        if (lastchecktime + (5 * aMinute) < timestamp) {
            lastchecktime = timestamp;
            for (DSTTimePeriod offset : dstOffsets) {
                int val = offset.compare(timestamp);
                if (val == 0) {
                    lastoffset = offset.offsetAdjustment;
                    return lastoffset;
                }
                if (val < 0)
                    break;
            }
            lastoffset = 0;
        }
        return lastoffset;
    }

}
