package com.vmware.vcops.platform.distributedtask;

import com.galvarex.alive.common.util.SyncEvent;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult.DistributedTaskInfo;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A task that runs on one member of a group at a time, through the {@link DistributedTaskExecutor}
 * of that group. The task travels with its state through the executor's Geode region: when its
 * member stops or is asked to give it up for a rebalance, another member takes it over and runs
 * it again, with {@link DistributedTaskState#isReinitialized()} set.
 * <p>
 * {@link #run()} should wait through {@link #waitForAnyEvent(long)} and return when one of its
 * events (the executor's stop event, the task's rebalance event) is set.
 */
public abstract class DistributedTask implements Serializable {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(DistributedTask.class);

   // how often waitForAnyEvent looks at the events
   private static final long EVENT_POLL_MILLIS = 100L;

   private final String name;
   private DistributedTaskState state = new DistributedTaskState();

   // set by the executor that runs the task
   private transient DistributedTaskExecutor executor;
   protected transient SyncEvent rebalanceEvent;
   // the thread that runs the task, while it runs
   private transient Thread runner;

   protected DistributedTask(String name) {
      this.name = name;
   }

   /**
    * The work of the task, run by the executor on one member.
    */
   protected abstract void run();

   public String getName() {
      return name;
   }

   public DistributedTaskState getState() {
      return state;
   }

   void setState(DistributedTaskState state) {
      this.state = state;
   }

   public DistributedTaskExecutor getExecutor() {
      return executor;
   }

   void attach(DistributedTaskExecutor executor) {
      this.executor = executor;
      this.rebalanceEvent = new SyncEvent(true);
      this.runner = Thread.currentThread();
   }

   /** Interrupts the task's wait (a task that sleeps ends it only on an interrupt). */
   synchronized void interruptRun() {
      if (runner != null) {
         runner.interrupt();
      }
   }

   /** After the run: no later interrupt reaches the thread, and one that came is cleared. */
   synchronized void detach() {
      runner = null;
      Thread.interrupted();
   }

   /**
    * Publishes the task, with its progress, to the other members.
    */
   protected void update() {
      if (executor != null) {
         executor.update(this);
      } else {
         logger.warn("Task " + name + " is not run by an executor, update ignored");
      }
   }

   /**
    * The events that end the waits of the task: the executor's stop event and the task's
    * rebalance event, in this order.
    */
   protected SyncEvent[] getEvents() {
      return new SyncEvent[] {executor.getStopEvent(), rebalanceEvent};
   }

   /**
    * Waits up to timeoutMillis for one of {@link #getEvents()}; returns its index, or -1 when
    * none was set in time. The events are not reset.
    */
   protected int waitForAnyEvent(long timeoutMillis) {
      SyncEvent[] events = getEvents();
      long end = System.currentTimeMillis() + timeoutMillis;
      while (true) {
         for (int i = 0; i < events.length; i++) {
            if (events[i] != null && events[i].checkEvent()) {
               return i;
            }
         }
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            return -1;
         }
         try {
            Thread.sleep(Math.min(left, EVENT_POLL_MILLIS));
         } catch (InterruptedException e) {
            // an interrupt comes from the executor stopping
            Thread.currentThread().interrupt();
            return 0;
         }
      }
   }

   /**
    * True when one of the task's events is set now; does not wait.
    */
   protected boolean checkForAnyEvent() {
      return waitForAnyEvent(0) != -1;
   }

   /**
    * True when one of the task's events was set within timeoutMillis.
    */
   protected boolean waitForStopEvent(long timeoutMillis) {
      return waitForAnyEvent(timeoutMillis) != -1;
   }

   /**
    * Whether this member can run the task now; when it can't, the task stays pending.
    */
   public boolean isSliceReadyForThisTask() {
      return true;
   }

   public DistributedTaskInfo getDistributedTaskInfo() {
      return new DistributedTaskInfo(name, state);
   }

   @Override
   public String toString() {
      return name + " " + state;
   }

   /**
    * Where a task is: its status, the executor (member) that runs or ran it, when that run started
    * and whether it is a run taken over from another member.
    */
   public static class DistributedTaskState implements Serializable {
      private static final long serialVersionUID = 1L;

      public enum Status {
         NEW, PENDING, RUNNING, STOPPED, FINISHED, FAILED
      }

      private Status status = Status.NEW;
      private String executorName;
      private long startTime;
      private boolean reinitialized;

      public Status getStatus() {
         return status;
      }

      public String getExecutorName() {
         return executorName;
      }

      public long getStartTime() {
         return startTime;
      }

      public boolean isReinitialized() {
         return reinitialized;
      }

      void submitted() {
         status = Status.PENDING;
         reinitialized = false;
      }

      void started(String executorName, boolean reinitialized) {
         this.status = Status.RUNNING;
         this.executorName = executorName;
         this.startTime = System.currentTimeMillis();
         this.reinitialized = reinitialized;
      }

      /** Given up unfinished: PENDING for any member, STOPPED for a rebalance target. */
      void released(Status status) {
         this.status = status;
         this.reinitialized = true;
      }

      void ended(Status status) {
         this.status = status;
      }

      @Override
      public String toString() {
         return status + (executorName != null ? " on " + executorName : "");
      }
   }
}
