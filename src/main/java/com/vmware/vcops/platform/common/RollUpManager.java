/*
 * Groups a sample series into consecutive calendar intervals of the roll-up's unit, from start up
 * to end, and reduces each interval's samples to one value with combine; calendarField turns the
 * unit into the Calendar field that steps the intervals. Both helpers throw
 * IllegalArgumentException for a type or unit they do not handle, NONE included. The scan over the
 * parallel timestamp and value arrays only moves forward, so timestamps must be ascending.
 */
package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.model.common.RollUpInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Rolls samples up in memory: one value per interval of the roll-up's time unit, combined as its
 * roll-up type says, stamped with the start of the interval.
 */
public class RollUpManager {

   private RollUpManager() {
   }

   /**
    * Rolls up the samples between start and end (both inclusive; start on an interval edge).
    * With maxSamples above 0 only the newest maxSamples values are kept.
    */
   public static DataPointList doRollupInMemory(DataPointList dpList, RollUpInfo rollupInfo, Calendar start, Calendar end,
         int maxSamples) {
      long[] timestamps = dpList.getTimeStamps();
      double[] values = dpList.getValues();
      int field = calendarField(rollupInfo.timeInterval.unit);
      List<Long> rolledTimes = new ArrayList<Long>();
      List<Double> rolledValues = new ArrayList<Double>();

      Calendar bucket = (Calendar) start.clone();
      int i = 0;
      // Samples before start belong to no interval and are passed over once here.
      while (i < timestamps.length && timestamps[i] < bucket.getTimeInMillis()) {
         i++;
      }
      // Stops at the first interval beginning after end or when samples run out. Example, hourly,
      // start 10:00, end 12:30, samples 09:50, 10:10, 10:40, 11:05, 12:40: 09:50 is skipped, 10:00
      // gets 10:10 and 10:40, 11:00 gets 11:05, and 12:00 closes at 12:30 plus 1 ms, so 12:40 is
      // left out.
      while (bucket.getTimeInMillis() <= end.getTimeInMillis() && i < timestamps.length) {
         long bucketStart = bucket.getTimeInMillis();
         bucket.add(field, 1);
         // The extra millisecond keeps a sample stamped exactly at end inside the last interval.
         long bucketEnd = Math.min(bucket.getTimeInMillis(), end.getTimeInMillis() + 1);
         int first = i;
         while (i < timestamps.length && timestamps[i] < bucketEnd) {
            i++;
         }
         // Intervals without samples add no point, so the output can have gaps and combine never
         // gets an empty range.
         if (i > first) {
            rolledTimes.add(bucketStart);
            rolledValues.add(combine(rollupInfo.rollupType, values, first, i));
         }
      }
      // Example: five points with maxSamples 3 give from = 2, keeping the newest three.
      if (maxSamples > 0 && rolledTimes.size() > maxSamples) {
         int from = rolledTimes.size() - maxSamples;
         rolledTimes = rolledTimes.subList(from, rolledTimes.size());
         rolledValues = rolledValues.subList(from, rolledValues.size());
      }
      return new DataPointList(rolledTimes, rolledValues);
   }

   private static double combine(RollUpType type, double[] values, int from, int to) {
      double result;
      switch (type) {
      case SUM:
      case AVG:
         result = 0;
         for (int i = from; i < to; i++) {
            result += values[i];
         }
         // AVG divides the sum by the sample count, which is at least 1 here.
         return type == RollUpType.SUM ? result : result / (to - from);
      case MIN:
         result = values[from];
         for (int i = from + 1; i < to; i++) {
            result = Math.min(result, values[i]);
         }
         return result;
      case MAX:
         result = values[from];
         for (int i = from + 1; i < to; i++) {
            result = Math.max(result, values[i]);
         }
         return result;
      case COUNT:
         return to - from;
      case LATEST:
         return values[to - 1];
      default:
         throw new IllegalArgumentException("Not a roll-up: " + type);
      }
   }

   private static int calendarField(RollUpInfo.TimeInterval.Unit unit) {
      switch (unit) {
      case MINUTES:
         return Calendar.MINUTE;
      case HOURS:
         return Calendar.HOUR_OF_DAY;
      case DAYS:
         return Calendar.DAY_OF_MONTH;
      case WEEKS:
         return Calendar.WEEK_OF_YEAR;
      case MONTHS:
         return Calendar.MONTH;
      case YEARS:
         return Calendar.YEAR;
      default:
         throw new IllegalArgumentException("Not a roll-up unit: " + unit);
      }
   }
}
