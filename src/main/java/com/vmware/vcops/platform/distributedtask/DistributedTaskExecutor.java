package com.vmware.vcops.platform.distributedtask;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.SyncEvent;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.geode.distributed.DistributedLockService;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * Runs the {@link DistributedTask}s of a Geode group, each on one member at a time. The tasks and
 * their states are kept in a replicated region of the group ("ANALYTICS_GROUP" keeps them in
 * ANALYTICS_DISTRIBUTED_TASK_REGION); a Geode distributed lock named after the task decides which
 * member runs it, and is held for the whole run. A member that leaves the system loses its locks,
 * so the executor of another member takes its tasks over.
 */
public class DistributedTaskExecutor {
   private static final Logger logger = Logger.getLogger(DistributedTaskExecutor.class);

   // how often the pending and orphaned tasks of the group are looked for
   private static final long MONITOR_PERIOD_MILLIS = 5000L;
   private static final long WAIT_POLL_MILLIS = 500L;
   // how long signalStopAndWait lets the tasks end before it interrupts them
   private static final long STOP_TIMEOUT_MILLIS = 60000L;

   private final String group;
   private final PlatformEventSender platformEventSender;
   private final String executorName;
   private final Region<String, DistributedTask> region;
   private final DistributedLockService lockService;
   private final SyncEvent stopEvent = new SyncEvent(true);
   // tasks run (or being started) by this member
   private final Map<String, DistributedTask> localTasks = new ConcurrentHashMap<String, DistributedTask>();
   private final ExecutorService workers;
   private final Monitor monitor;
   private volatile boolean started = false;

   public DistributedTaskExecutor(String group, PlatformEventSender platformEventSender) {
      this.group = group;
      this.monitor = new Monitor();
      this.platformEventSender = platformEventSender;
      Cache cache = CacheFactory.getAnyInstance();
      DistributedSystem ds = cache.getDistributedSystem();
      String memberName = ds.getDistributedMember().getName();
      this.executorName = memberName != null && !memberName.isEmpty() ? memberName : ds.getDistributedMember().getId();
      String regionName = (group.endsWith("_GROUP") ? group.substring(0, group.length() - 6) : group)
            + "_DISTRIBUTED_TASK_REGION";
      synchronized (DistributedTaskExecutor.class) {
         Region<String, DistributedTask> existing = cache.getRegion(regionName);
         region = existing != null ? existing
               : cache.<String, DistributedTask> createRegionFactory(RegionShortcut.REPLICATE).create(regionName);
         DistributedLockService service = DistributedLockService.getServiceNamed(regionName);
         lockService = service != null ? service : DistributedLockService.create(regionName, ds);
      }
      region.getAttributesMutator().addCacheListener(new CacheListenerAdapter<String, DistributedTask>() {
         @Override
         public void afterCreate(EntryEvent<String, DistributedTask> event) {
            monitor.wakeUp();
         }

         @Override
         public void afterUpdate(EntryEvent<String, DistributedTask> event) {
            monitor.wakeUp();
         }
      });
      workers = Executors.newCachedThreadPool(new ThreadFactory() {
         public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DistributedTask-" + DistributedTaskExecutor.this.group);
            t.setDaemon(true);
            return t;
         }
      });
   }

   /**
    * Starts running the tasks of the group; tasks submitted before wait for this.
    */
   public synchronized void start() {
      if (!started) {
         started = true;
         monitor.start();
         logger.info("Distributed task executor " + executorName + " of " + group + " started");
      }
   }

   /**
    * Submits the task to the group. A finished or failed task of that name is replaced.
    *
    * @throws AlreadyRunningException when a task of that name is pending or running
    */
   public void execute(DistributedTask task) throws DistributedTaskException {
      String name = task.getName();
      String submitLock = "submit:" + name;
      if (!lockService.lock(submitLock, -1, -1)) {
         throw new DistributedTaskException("Cannot lock the submission of " + name);
      }
      try {
         if (isTaskBeingProcessed(name)) {
            throw new AlreadyRunningException("Distributed task " + name + " is already running");
         }
         task.setState(new DistributedTaskState());
         task.getState().submitted();
         region.put(name, task);
      } catch (AlreadyRunningException e) {
         throw e;
      } catch (RuntimeException e) {
         throw new DistributedTaskException("Failed to submit " + name + ": " + e.getMessage(), e);
      } finally {
         lockService.unlock(submitLock);
      }
      logger.info("Distributed task " + name + " submitted to " + group);
      monitor.wakeUp();
   }

   /**
    * The task: the instance this member runs, else the copy of the group's region; null when
    * unknown.
    */
   public DistributedTask getTask(String name) {
      DistributedTask task = localTasks.get(name);
      return task != null ? task : region.get(name);
   }

   /** Whether a task of that name is pending, running or moving to another member. */
   public boolean isTaskBeingProcessed(String name) {
      DistributedTask task = region.get(name);
      if (task == null) {
         return false;
      }
      Status status = task.getState().getStatus();
      return status == Status.PENDING || status == Status.RUNNING || status == Status.STOPPED;
   }

   /**
    * Blocks until the task has finished. A task that another group of this member runs (the
    * controller's describe task) is waited for in that group's task region.
    *
    * @throws DistributedTaskException when it failed, is unknown, or the executor stops
    */
   @SuppressWarnings("unchecked")
   public void waitUntilTaskFinishes(String name) throws DistributedTaskException {
      Region<String, DistributedTask> tasks = region;
      for (Region<?, ?> other : region.getRegionService().rootRegions()) {
         if (!tasks.containsKey(name) && other.getName().endsWith("_DISTRIBUTED_TASK_REGION") && other.containsKey(name)) {
            tasks = (Region<String, DistributedTask>) other;
         }
      }
      while (true) {
         DistributedTask task = tasks.get(name);
         if (task == null) {
            throw new DistributedTaskException("Unknown distributed task " + name);
         }
         Status status = task.getState().getStatus();
         if (status == Status.FINISHED) {
            return;
         }
         if (status == Status.FAILED) {
            throw new DistributedTaskException("Distributed task " + name + " failed");
         }
         if (stopEvent.waitForEvent(WAIT_POLL_MILLIS)) {
            throw new DistributedTaskException("Executor stopped while waiting for " + name);
         }
      }
   }

   /** All tasks of the group, listed per executor. */
   public DistributedTasksResult getRunningDistributedTasks() {
      DistributedTasksResult result = new DistributedTasksResult();
      for (String name : new ArrayList<String>(region.keySet())) {
         DistributedTask task = getTask(name);
         if (task != null) {
            result.addTask(task.getDistributedTaskInfo());
         }
      }
      return result;
   }

   /**
    * Makes the named tasks that run here give way (their rebalance event, and an interrupt for a
    * task that sleeps) and waits until they have, up to STOP_TIMEOUT_MILLIS; they then wait,
    * STOPPED, for {@link #executeTasksForRebalance(Collection)} on their new member.
    */
   public void stopTasksForRebalance(Collection<String> names) {
      for (String name : names) {
         DistributedTask task = localTasks.get(name);
         if (task != null && task.rebalanceEvent != null) {
            logger.info("Stopping " + name + " for rebalance");
            task.rebalanceEvent.setEvent();
            task.interruptRun();
         }
      }
      long until = System.currentTimeMillis() + STOP_TIMEOUT_MILLIS;
      for (String name : names) {
         while (localTasks.containsKey(name) && System.currentTimeMillis() < until && !stopEvent.waitForEvent(WAIT_POLL_MILLIS)) {
            // waits for the task to give way
         }
         if (localTasks.containsKey(name)) {
            logger.warn("Distributed task " + name + " did not give way for rebalance in time");
         }
      }
   }

   /** Runs the named tasks, stopped for a rebalance, on this member. */
   public void executeTasksForRebalance(Collection<String> names) {
      for (String name : names) {
         logger.info("Taking over " + name + " for rebalance");
         submitRun(name, true);
      }
   }

   public String getExecutorName() {
      return executorName;
   }

   public SyncEvent getStopEvent() {
      return stopEvent;
   }

   public PlatformEventSender getPlatformEventSender() {
      return platformEventSender;
   }

   /**
    * Stops the executor: the tasks running here end and are left pending for the other members.
    */
   public void signalStopAndWait() {
      stopEvent.setEvent();
      monitor.signalStopAndWait();
      workers.shutdown();
      try {
         if (!workers.awaitTermination(STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            logger.warn("Distributed tasks " + localTasks.keySet() + " did not stop in time, interrupting them");
            workers.shutdownNow();
            workers.awaitTermination(STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      logger.info("Distributed task executor " + executorName + " of " + group + " stopped");
   }

   void update(DistributedTask task) {
      region.put(task.getName(), task);
   }

   private void submitRun(final String name, final boolean rebalanceTarget) {
      if (stopEvent.checkEvent() || localTasks.containsKey(name)) {
         return;
      }
      workers.execute(new Runnable() {
         public void run() {
            runTask(name, rebalanceTarget);
         }
      });
   }

   /**
    * Runs the task when this member gets its lock and it is still to be run.
    */
   private void runTask(String name, boolean rebalanceTarget) {
      // a rebalance target waits for the member that gives the task up to release it
      if (!lockService.lock(name, rebalanceTarget ? STOP_TIMEOUT_MILLIS : 0, -1)) {
         return; // another member runs it
      }
      DistributedTask task = null;
      try {
         task = region.get(name);
         if (task == null || localTasks.containsKey(name)) {
            return;
         }
         Status status = task.getState().getStatus();
         boolean takeOver = status == Status.RUNNING; // its member has left
         if (!(status == Status.PENDING || takeOver || (rebalanceTarget && status == Status.STOPPED))
               || !task.isSliceReadyForThisTask()) {
            return;
         }
         task.attach(this);
         task.getState().started(executorName, takeOver || task.getState().isReinitialized());
         localTasks.put(name, task);
         region.put(name, task);
         logger.info("Running distributed task " + name + (task.getState().isReinitialized() ? " (taken over)" : ""));
         Status end;
         try {
            task.run();
            end = Status.FINISHED;
         } catch (Throwable t) {
            logger.error("Distributed task " + name + " failed: " + t.getMessage(), t);
            end = Status.FAILED;
         }
         task.detach();
         if (end == Status.FINISHED && stopEvent.checkEvent()) {
            task.getState().released(Status.PENDING);
         } else if (end == Status.FINISHED && task.rebalanceEvent.checkEvent()) {
            task.getState().released(Status.STOPPED);
         } else {
            task.getState().ended(end);
         }
         logger.info("Distributed task " + name + " ended: " + task.getState());
         region.put(name, task);
      } catch (RuntimeException e) {
         logger.error("Distributed task " + name + " could not be run or recorded: " + e.getMessage(), e);
      } finally {
         localTasks.remove(name);
         lockService.unlock(name);
      }
   }

   /**
    * Looks for the tasks of the group that wait for a member: pending ones, and running ones
    * whose member has left.
    */
   private class Monitor extends BaseThread {
      private final SyncEvent wakeUpEvent = new SyncEvent(false);

      Monitor() {
         super("DistributedTaskMonitor-" + group);
         setDaemon(true);
      }

      void wakeUp() {
         wakeUpEvent.setEvent();
      }

      @Override
      public void run() {
         while (!checkStopEvent()) {
            try {
               for (Map.Entry<String, DistributedTask> entry : region.entrySet()) {
                  Status status = entry.getValue().getState().getStatus();
                  if (status == Status.PENDING || status == Status.RUNNING) {
                     submitRun(entry.getKey(), false);
                  }
               }
            } catch (RuntimeException e) {
               logger.error("Distributed task monitor of " + group + " failed: " + e.getMessage(), e);
            }
            wakeUpEvent.waitForEvent(MONITOR_PERIOD_MILLIS);
         }
      }

      @Override
      public void signalStopAndWait() {
         wakeUp();
         super.signalStopAndWait();
      }
   }
}
