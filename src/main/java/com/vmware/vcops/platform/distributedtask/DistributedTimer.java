package com.vmware.vcops.platform.distributedtask;

import org.apache.log4j.Logger;

/**
 * A distributed task that runs {@link #doRun()} after a delay and then periodically, on one member
 * of the group, until the task is stopped or moved.
 */
public abstract class DistributedTimer extends DistributedTask {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(DistributedTimer.class);

   private final long delay;
   private final long period;

   protected DistributedTimer(String name, long delay, long period) {
      super(name);
      this.delay = delay;
      this.period = period;
   }

   protected abstract void doRun();

   @Override
   protected void run() {
      if (waitForAnyEvent(delay) != -1) {
         return;
      }
      do {
         try {
            doRun();
         } catch (RuntimeException e) {
            // a failed run does not end the timer
            logger.error("Timer " + getName() + " failed: " + e.getMessage(), e);
         }
      } while (waitForAnyEvent(period) == -1);
   }
}
