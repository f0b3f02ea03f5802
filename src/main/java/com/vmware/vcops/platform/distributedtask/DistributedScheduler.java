package com.vmware.vcops.platform.distributedtask;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A distributed task that runs {@link #doRun()} at an execution time and then every period, on
 * one member of the group. The next execution time travels with the task, so a member that takes
 * the task over keeps the schedule.
 */
public abstract class DistributedScheduler extends DistributedTask {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(DistributedScheduler.class);

   private long executionTime;
   private long period;

   protected DistributedScheduler(String name) {
      super(name);
   }

   protected abstract void doRun();

   protected long getCurrentTimeMillis() {
      return System.currentTimeMillis();
   }

   protected void setExecutionTime(Date time) {
      executionTime = time.getTime();
   }

   /**
    * The next time of day hour:minute:second, today or else tomorrow.
    */
   protected void setExecutionTime(int hour, int minute, int second) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(getCurrentTimeMillis());
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, minute);
      cal.set(Calendar.SECOND, second);
      cal.set(Calendar.MILLISECOND, 0);
      if (cal.getTimeInMillis() <= getCurrentTimeMillis()) {
         cal.add(Calendar.DAY_OF_MONTH, 1);
      }
      executionTime = cal.getTimeInMillis();
   }

   /** The period in milliseconds; with none (0 or less) the task runs once. */
   protected void setPeriod(long period) {
      this.period = period;
   }

   @Override
   protected void run() {
      while (true) {
         long wait = executionTime - getCurrentTimeMillis();
         if (waitForAnyEvent(Math.max(wait, 0L)) != -1) {
            return;
         }
         try {
            doRun();
         } catch (RuntimeException e) {
            // a failed run does not end the schedule
            logger.error("Scheduled task " + getName() + " failed: " + e.getMessage(), e);
         }
         if (period <= 0) {
            return;
         }
         long now = getCurrentTimeMillis();
         while (executionTime <= now) {
            executionTime += period;
         }
         update();
      }
   }
}
