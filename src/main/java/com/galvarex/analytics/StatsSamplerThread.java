/*
 * Samples the running JVM on a background thread and keeps two bounded in-memory histories:
 * process snapshots of CPU load, heap, thread counts and class counts, and per-thread snapshots of
 * name, id and state. Each pass reads the sampling interval and the history size from the
 * analytics configuration again, so changes apply on the next pass. The queues are concurrent, so
 * the get methods can walk them while the sampler adds and drops entries. Callers read either the
 * whole history or only samples taken at or after a given time in milliseconds.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.util.BaseThread;
import com.vmware.vcops.platform.api.model.common.info.LDUMonitoringInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUThreadInfo;
import com.vmware.vcops.platform.api.model.common.info.MonitoringInfo;
import com.vmware.vcops.platform.api.model.common.info.ThreadInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class StatsSamplerThread extends BaseThread
{
   private static final Logger logger = Logger.getLogger(StatsSamplerThread.class.getName());

   /**
    * Oldest first; the sampler drops from the head and appends at the tail.
    */
   private Queue<MonitoringInfo> monitoringStatistics;
   private Queue<ThreadInfo> threadStatistics;

   public StatsSamplerThread()
   {
      super("StatsSamplerThread");

      this.monitoringStatistics = new ConcurrentLinkedQueue<MonitoringInfo>();
      this.threadStatistics = new ConcurrentLinkedQueue<ThreadInfo>();
   }

   public void run()
   {
      // Each pass waits the configured interval first, and the loop ends once waitForStopEvent
      // reports a stop.
      while (!waitForStopEvent(AnalyticsMain.analytics.getAnalyticsConfiguration().getStatsSamplerInterval()))
      {
         collectMonitoringStatistics();
         collectThreadStatistics();
      }
   }

   private void collectMonitoringStatistics()
   {
      try
      {
         OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
         // getProcessCpuLoad gives a fraction of 0.0 to 1.0, scaled here to a percentage, for
         // example 0.25 becomes 25.0. The cast needs the com.sun.management bean; a
         // ClassCastException is caught below and that sample is skipped.
         double cpuLoad = ((com.sun.management.OperatingSystemMXBean)osBean).getProcessCpuLoad() * 100.0;
         MonitoringInfo.CPUInfo cpuInfo = new MonitoringInfo.CPUInfo(cpuLoad);

         MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
         MemoryUsage heap = memBean.getHeapMemoryUsage();
         // Committed heap comes before used heap in this constructor.
         MonitoringInfo.MemoryInfo memoryInfo = new MonitoringInfo.MemoryInfo(heap.getCommitted(), heap.getUsed());

         ThreadMXBean tdBean = ManagementFactory.getThreadMXBean();
         MonitoringInfo.ThreadCountInfo threadCountInfo = new MonitoringInfo.ThreadCountInfo(tdBean.getTotalStartedThreadCount(),
               tdBean.getThreadCount(), tdBean.getPeakThreadCount(), tdBean.getDaemonThreadCount());

         ClassLoadingMXBean cBean = ManagementFactory.getClassLoadingMXBean();
         MonitoringInfo.ClassInfo classInfo = new MonitoringInfo.ClassInfo(cBean.getLoadedClassCount(), cBean.getUnloadedClassCount());

         MonitoringInfo monitoringInfo = new MonitoringInfo(System.currentTimeMillis(), cpuInfo, memoryInfo, threadCountInfo, classInfo);

         // Once the queue holds the configured number of samples or more, the oldest are dropped
         // before the new one is added.
         while (monitoringStatistics.size() >= AnalyticsMain.analytics.getAnalyticsConfiguration().getStatsSamplerSize())
            monitoringStatistics.remove();

         // With a history size of 60 and 60 samples queued, one was dropped above and this add
         // brings it back to 60; lowering the size drops several at once.
         monitoringStatistics.add(monitoringInfo);
      }
      catch(Exception e)
      {
         // Catching here keeps one failed sample from ending the sampling loop.
         logger.error("Can not collect monitoring statistics: " + e.getMessage(), e);
      }
   }

   private void collectThreadStatistics()
   {
      try
      {
         ThreadInfo info = new ThreadInfo(System.currentTimeMillis());

         ThreadMXBean tdBean = ManagementFactory.getThreadMXBean();
         long[] allThreadIds = tdBean.getAllThreadIds();
         // A depth of 0 asks for no stack frames, only name, id and state; threads that ended
         // after getAllThreadIds come back as null and are skipped.
         java.lang.management.ThreadInfo[] infos = tdBean.getThreadInfo(allThreadIds, 0);
         for (java.lang.management.ThreadInfo i : infos)
            if (i != null)
               info.addThreadData(new ThreadInfo.ThreadData(i.getThreadName(), i.getThreadId(), i.getThreadState()));

         // Bounded by the same configured size as the process history.
         while (threadStatistics.size() >= AnalyticsMain.analytics.getAnalyticsConfiguration().getStatsSamplerSize())
            threadStatistics.remove();

         threadStatistics.add(info);
      }
      catch(Exception e)
      {
         logger.error("Can not collect thread statistics: " + e.getMessage(), e);
      }
   }

   public LDUMonitoringInfo.MonitoringInfoList getMonitoringStatistics(long time)
   {
      // A time of -1 hands over the whole queue; any other value keeps only samples whose time is
      // at or after it, so 1000 keeps samples stamped 1000 and later.
      if (time == -1)
         return new LDUMonitoringInfo.MonitoringInfoList(PlatformEnvironment.getAnalyticsResourceName(), PlatformEnvironment.getProcessInstanceId(), monitoringStatistics);
      else
      {
         LDUMonitoringInfo.MonitoringInfoList infoList = new LDUMonitoringInfo.MonitoringInfoList(PlatformEnvironment.getAnalyticsResourceName(), PlatformEnvironment.getProcessInstanceId());
         for (MonitoringInfo info : monitoringStatistics)
            if (info.time >= time)
               infoList.addMonitoringInfo(info);
         return infoList;
      }
   }

   public LDUThreadInfo.ThreadInfoList getThreadStatistics(long time)
   {
      // Named by the analytics instance only, unlike the process history, which also carries the
      // process instance id.
      if (time == -1)
         return new LDUThreadInfo.ThreadInfoList(PlatformEnvironment.getAnalyticsInstanceName(), threadStatistics);
      else
      {
         LDUThreadInfo.ThreadInfoList infoList = new LDUThreadInfo.ThreadInfoList(PlatformEnvironment.getAnalyticsInstanceName());
         for (ThreadInfo info : threadStatistics)
            if (info.time >= time)
               infoList.addThreadInfo(info);
         return infoList;
      }
   }

}
