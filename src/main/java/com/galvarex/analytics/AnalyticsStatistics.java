/*
 * Builds one SliceMetricData snapshot describing the health and workload of this analytics node,
 * keyed by a resource that carries the node id and host address. collectValues adds JVM heap,
 * thread and CPU figures first, then lets the activity and metric-key services append their own
 * data when they implement the statistics-collector interface. It then calls one helper per metric
 * group: resource caches, threshold checking, data receiving, forward data, DT calculation and
 * object-cache counters. Most helpers reach shared runtime objects through the static
 * AnalyticsMain.analytics. The static cpuMeasurment and progressAchieved fields carry state from
 * one collection to the next. Operating-system memory and CPU values are read by reflection, so a
 * method the platform bean lacks is logged and yields null.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.dt.DTCalcInfo;
import com.galvarex.alive.common.util.CPUMeasurment;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.PropertyCacheMap;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.galvarex.analytics.statistics.StatisticCalculation;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.analytics.distributedtask.ProcessParentResourcesTimer;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Carries no instance fields, so every instance shares the same static measurement and progress
 * state.
 */
public class AnalyticsStatistics {
    private static final Logger logger = Logger.getLogger(AnalyticsStatistics.class.getName());

    /**
     * Static, so a single measurement object serves all instances and all calls; collectValues
     * hands it the cumulative process CPU time and the processor count on each collection.
     */
    private static CPUMeasurment cpuMeasurment = new CPUMeasurment();
    /**
     * -1 marks that no DT progress has been recorded yet; getCalculationPercentage reads and
     * rewrites this value on every call, and it persists between collections.
     */
    private static double progressAchieved = -1;

    /**
     * Each call builds a fresh slice, so nothing added here carries over to the next collection
     * except what the static fields and the sources themselves keep.
     */
    public SliceMetricData collectValues() {
        // The resource name comes from the platform environment, while the two kind strings are
        // fixed, so every node is reported under the same kinds and differs only by name and
        // identifiers.
        final ResourceKey rk = new ResourceKey(PlatformEnvironment.getAnalyticsResourceName(), "vC-Ops-Analytics", "vCenter Operations Adapter");
        // Of the two identifiers, only NODEID is passed true as its third argument; NODEHOST is
        // passed false.
        rk.addIdentifier(new ResourceIdentifierConfig("NODEID", PlatformEnvironment.getProcessInstanceId(), true));
        rk.addIdentifier(new ResourceIdentifierConfig("NODEHOST", CommonUtils.getIpAddress().getHostAddress(), false));
        SliceMetricData sliceMetricData = new SliceMetricData(rk);

        sliceMetricData.add(new MetricKey("CurrentHeapSize"), getCurrentHeapSize());
        sliceMetricData.add(new MetricKey("MaxHeapSize"), getMaxHeapSize());
        sliceMetricData.add(new MetricKey("CommittedMemory"), getCommittedMemory());
        sliceMetricData.add(new MetricKey("Threads"), getThreads());
        // When the process CPU time cannot be read, getProcessCpuTime supplies -1 here instead of
        // a real time.
        sliceMetricData.add(new MetricKey("CPUUsage"), cpuMeasurment.getCpuUsage(getProcessCpuTime(), getAvailableProcessors()));

        ActivityService activityService = AnalyticsMain.analytics.getDataServiceContainer().getActivityService();
        // Services that do not implement the collector interface are skipped without notice, so
        // their statistics simply do not appear in the slice.
        if (activityService instanceof IPersistenceStatisticsCollector) {
            ((IPersistenceStatisticsCollector) activityService).addMetricData(sliceMetricData);
        }
        IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
        if (metricKeyDataService instanceof IPersistenceStatisticsCollector) {
            ((IPersistenceStatisticsCollector) metricKeyDataService).addMetricData(sliceMetricData);
        }

        SliceMetricData.MetricPoints proccessTimerMetrics = getProccessTimerMetrics();
        // The timer metric is added only on the node that is currently executing the
        // parent-resources task; every other node gets null and omits this key.
        if (proccessTimerMetrics != null) {
            sliceMetricData.add(new MetricKey("ParentResourcesTimer"), proccessTimerMetrics);
        }

        addResourceCacheMetrics(sliceMetricData);
        addThresholdMetrics(sliceMetricData);
        addDataRecieverMetrics(sliceMetricData);
        addForwardDataMetrics(sliceMetricData);
        addDtMetrics(sliceMetricData);
        addAnalyticsObjectCacheStatistics(sliceMetricData);
        return sliceMetricData;
    }

    /**
     * Adds nine object-cache counters, loaded, reloaded and removed for each of resource,
     * attribute and property caches, all under the ObjectCache prefix. The counters come from a
     * single getAndReset call made once per collection.
     */
    private void addAnalyticsObjectCacheStatistics(SliceMetricData sliceMetricData) {
        AnalyticsFastLoaderCache.Statistics analyticsFLCStatistics = AnalyticsFastLoaderCache.Statistics.getAndReset();

        MetricKey numberOfLoadedResourceCachesMK = new MetricKey("ObjectCache", "numberOfLoadedResourceCaches");
        MetricKey numberOfReloadedResourceCachesMK = new MetricKey("ObjectCache", "numberOfReloadedResourceCaches");
        MetricKey numberOfRemovedResourceCachesMK = new MetricKey("ObjectCache", "numberOfRemovedResourceCaches");
        MetricKey numberOfLoadedAttributeCachesMK = new MetricKey("ObjectCache", "numberOfLoadedAttributeCaches");
        MetricKey numberOfReloadedAttributeCachesMK = new MetricKey("ObjectCache", "numberOfReloadedAttributeCaches");
        MetricKey numberOfRemovedAttributeCachesMK = new MetricKey("ObjectCache", "numberOfRemovedAttributeCaches");
        MetricKey numberOfLoadedPropertyCachesMK = new MetricKey("ObjectCache", "numberOfLoadedPropertyCaches");
        MetricKey numberOfReloadedPropertyCachesMK = new MetricKey("ObjectCache", "numberOfReloadedPropertyCaches");
        MetricKey numberOfRemovedPropertyCachesMK = new MetricKey("ObjectCache", "numberOfRemovedPropertyCaches");

        sliceMetricData.add(numberOfLoadedResourceCachesMK, analyticsFLCStatistics.numberOfLoadedResourceCaches);
        sliceMetricData.add(numberOfReloadedResourceCachesMK, analyticsFLCStatistics.numberOfReloadedResourceCaches);
        sliceMetricData.add(numberOfRemovedResourceCachesMK, analyticsFLCStatistics.numberOfRemovedResourceCaches);
        sliceMetricData.add(numberOfLoadedAttributeCachesMK, analyticsFLCStatistics.numberOfLoadedAttributeCaches);
        sliceMetricData.add(numberOfReloadedAttributeCachesMK, analyticsFLCStatistics.numberOfReloadedAttributeCaches);
        sliceMetricData.add(numberOfRemovedAttributeCachesMK, analyticsFLCStatistics.numberOfRemovedAttributeCaches);
        sliceMetricData.add(numberOfLoadedPropertyCachesMK, analyticsFLCStatistics.numberOfLoadedPropertyCaches);
        sliceMetricData.add(numberOfReloadedPropertyCachesMK, analyticsFLCStatistics.numberOfReloadedPropertyCaches);
        sliceMetricData.add(numberOfRemovedPropertyCachesMK, analyticsFLCStatistics.numberOfRemovedPropertyCaches);
    }

    /**
     * Reports the entry counts of the four local forward-data collections held by the Gemfire
     * communicator. Each size is read by a separate call.
     */
    private void addForwardDataMetrics(SliceMetricData sliceMetricData) {
        GemfireCommunicator gemComm = AnalyticsMain.analytics.getGemfireCommunicator();
        int localFDSize = gemComm.getLocalForwardData().size();
        int localPrimaryFDSize = gemComm.getLocalPrimaryForwardData().size();
        int localFDAltSize = gemComm.getLocalForwardDataAlt().size();
        int localPrimaryFDAltSize = gemComm.getLocalPrimaryForwardDataAlt().size();
        sliceMetricData.add(new MetricKey("LocalFDSize"), localFDSize);
        sliceMetricData.add(new MetricKey("LocalPrimaryFDSize"), localPrimaryFDSize);
        sliceMetricData.add(new MetricKey("LocalFDAltSize"), localFDAltSize);
        sliceMetricData.add(new MetricKey("LocalPrimaryFDAltSize"), localPrimaryFDAltSize);
    }

    /**
     * When no receiver is available, the whole group is skipped, so none of these three keys
     * appear in that slice.
     */
    private void addDataRecieverMetrics(SliceMetricData sliceMetricData) {
        MetricDataReceiver metricDataReceiver = AnalyticsMain.analytics.getMetricDataReceiver();
        if (metricDataReceiver != null) {
            MetricDataReceiver.StatisticInfo statisticInfo = metricDataReceiver.getStatisticInfo(true);
            // The child resource and observation counts are published under the names
            // ReceivedResourceCount and ReceivedMetricCount.
            int processedChildResourceCount = statisticInfo.receivedChildResourceCount;
            sliceMetricData.add(new MetricKey("ReceivedResourceCount"), processedChildResourceCount);
            int processedChildObservationCount = statisticInfo.receivedChildObservationCount;
            sliceMetricData.add(new MetricKey("ReceivedMetricCount"), processedChildObservationCount);
            // This count is placed under the OverallThresholdChecking prefix even though it is
            // read from the receiver.
            sliceMetricData.add(new MetricKey("OverallThresholdChecking",
                    "NumberOfThresholdCheckerItems"), statisticInfo.numberOfThresholdCheckerWorkItems);
        }
    }

    /**
     * Adds three timing groups under the DtCalculation prefix (data read, analyse, data write),
     * then the progress and object totals from the no-argument overload.
     */
    private void addDtMetrics(SliceMetricData sliceMetricData) {
        addStatisticsInfo(sliceMetricData, DTWrapper.getDataReadStatisticInfo(),
                "ReadDataPointsCount", "DtCalculation", "DtDataRead");
        addStatisticsInfo(sliceMetricData, DTWrapper.getDtAnalyseStatisticInfo(),
                "AnalyzedMetricsCount", "DtCalculation", "DtAnalyze");
        addStatisticsInfo(sliceMetricData, DTWrapper.getWriteDataStatisticInfo(),
                "SavedDtObjectCount", "DtCalculation", "DtDataWrite");
        addStatisticsInfo(sliceMetricData);
    }

    /**
     * The first group sits directly under OverallThresholdChecking, and the others nest one level
     * deeper. The last two pass null as the processed-elements name, so only their count and
     * duration metrics are added.
     */
    private void addThresholdMetrics(SliceMetricData sliceMetricData) {
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getThresholdCheckingStatisticInfo(),
                "IncomingObservationsSize", "OverallThresholdChecking");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getCheckThresholdAndHealthStatisticInfo(),
                "OutcomeObservationsSize", "OverallThresholdChecking", "CheckThresholdAndHealth");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getComputedMetricsStatisticInfo(),
                "SuperMetricsCount", "OverallThresholdChecking", "SuperMetricComputation");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getDataPersistStatisticInfo(),
                "StoredObservationsSize", "OverallThresholdChecking", "StoreObservationToFSDB");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getUpdateResourceCacheStatisticInfo(),
                "ModificationEstimateCount", "OverallThresholdChecking", "UpdateResourceCache");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getManagerAlertsStatisticInfo(),
                null, "OverallThresholdChecking", "ManageAlerts");
        addStatisticsInfo(sliceMetricData, ThresholdCheckerWorkItem.getUpdateSymptomsStatisticInfo(),
                null, "OverallThresholdChecking", "UpdateSymptoms");
    }

    /**
     * Each key is built from the metricsName parts plus fixed suffixes. For example, the parts
     * OverallThresholdChecking and CheckThresholdAndHealth with the name OutcomeObservationsSize
     * yield keys ending in Count, Duration/TotalDuration, Duration/AvgDuration,
     * OutcomeObservationsSize/TotalCount and so on. A new MetricKey is built for every metric from
     * the same parts.
     */
    private void addStatisticsInfo(SliceMetricData sliceMetricData, StatisticCalculation.StatisticInfo statisticInfo,
                                   String processedElementsMetricName, String... metricsName) {
        assert sliceMetricData != null;
        // The update count is read once and reused for both averages, so both are divided by the
        // same value.
        int updateCount = statisticInfo.getUpdateCount();
        sliceMetricData.add(new MetricKey(metricsName).add("Count"),
                updateCount);
        sliceMetricData.add(new MetricKey(metricsName).add("Duration").add("TotalDuration"),
                statisticInfo.getTotalDuration());
        // A zero update count reports 0 instead of dividing. The cast keeps fractions, so a total
        // duration of 7 over 2 updates gives 3.5, not 3.
        double avgDuration = updateCount != 0 ?
                (double) statisticInfo.getTotalDuration() / updateCount : 0;
        sliceMetricData.add(new MetricKey(metricsName).add("Duration").add("AvgDuration"), avgDuration);
        sliceMetricData.add(new MetricKey(metricsName).add("Duration").add("MinDuration"),
                statisticInfo.getMinDuration());
        sliceMetricData.add(new MetricKey(metricsName).add("Duration").add("MaxDuration"),
                statisticInfo.getMaxDuration());

        // processed element metrics are only added when a metric name for them is given
        if (processedElementsMetricName != null) {
            sliceMetricData.add(new MetricKey(metricsName).add(processedElementsMetricName).add("TotalCount"),
                    statisticInfo.getTotalProcessesElements());
            // Guarded the same way. For example, 10 processed elements over 4 updates gives an
            // average of 2.5, and 0 updates gives 0.
            double avgProcessedMetricCount = updateCount != 0 ?
                    (double) statisticInfo.getTotalProcessesElements() / updateCount : 0;
            sliceMetricData.add(new MetricKey(metricsName).add(processedElementsMetricName).add("AvgCount"),
                    avgProcessedMetricCount);
            sliceMetricData.add(new MetricKey(metricsName).add(processedElementsMetricName).add("MinCount"),
                    statisticInfo.getMinProcessedElements());
            sliceMetricData.add(new MetricKey(metricsName).add(processedElementsMetricName).add("MaxCount"),
                    statisticInfo.getMaxProcessedElements());
        }

    }

    /**
     * Adds the DT progress percentage, the count of DT-enabled metrics and the total of DT
     * objects, all taken from one DTCalcInfo read.
     */
    private void addStatisticsInfo(SliceMetricData sliceMetricData) {
        DTCalcInfo dtCalcInfo = AnalyticsMain.analytics.getDTWrapper().getDTCalcInfo();
        sliceMetricData.add(new MetricKey("DtCalculation", "percentage"), getCalculationPercentage(dtCalcInfo));
        sliceMetricData.add(new MetricKey("DtCalculation", "processedMetricsCount"), dtCalcInfo.getDtEnabledMetricsCount());
        sliceMetricData.add(new MetricKey("DtCalculation", "totalObjects"), dtCalcInfo.getTotalDTObjects());
    }

    // Reports the DT calculation progress. While no calculation is running after one
    // has reached 100%, 0 is reported until the next calculation starts.
    private double getCalculationPercentage(DTCalcInfo dtCalcInfo) {
        // A running calculation always wins: its live percentage is stored and returned at once,
        // so a run at 40 reports 40.
        if (dtCalcInfo.isRunning()) {
            // Calculation is in progress.
            progressAchieved = dtCalcInfo.getDTProgress().getCalculationPercentage();
            return progressAchieved;
        } else if (progressAchieved == -1) {
            // No progress recorded yet, take the last known dt progress.
            progressAchieved = dtCalcInfo.getDTProgress().getCalculationPercentage();
        }
        // Example: a run ends at 100, so later idle calls return 0 and leave the stored 100
        // untouched until a new run starts. If the stored value is 60 instead, it is replaced by
        // dtCalcInfo's own percentage and returned. The comparison with 100 is exact on a double.
        if (progressAchieved == 100) {
            // We have finished a calculation and are waiting for the next one.
            return 0;
        }
        // Not running calculation, update local to match.
        progressAchieved = dtCalcInfo.getCalculationPercentage();
        // When the first idle call reads exactly 100 from the DT progress, it already returns 0
        // through the branch above.
        return progressAchieved;
    }

    /**
     * Sums alarms, alerts, attribute counts and property-cache statistics over the primary
     * resource caches, but only attribute counts over the local caches. For example, two primary
     * caches holding 3 and 5 attributes give a PrimaryMetricsCount of 8.
     */
    private void addResourceCacheMetrics(SliceMetricData sliceMetricData) {
        Region<Integer, ResourceCache> resourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();
        // A fresh Statistics object serves as the running total across all primary caches for this
        // one collection.
        PropertyCacheMap.Statistics propStats = new PropertyCacheMap.Statistics();
        // The primary resource count is the region size, taken before the loop rather than counted
        // inside it.
        int activeAlarms=0, activeAlerts=0, primaryMetricsCount=0, primaryResourceCount=resourceCaches.size();
        for(ResourceCache resourceCache : resourceCaches.values()) {
            activeAlarms+=resourceCache.getAllActiveAlarms(false).size();
            activeAlerts+=resourceCache.getAllActiveAlerts().size();
            primaryMetricsCount+=resourceCache.getAttributeCount();
            // Caches without a property map add nothing to the property totals, but their alarms,
            // alerts and attributes are still counted.
            if(resourceCache.getPropertyCacheMap() != null){
                PropertyCacheMap.Statistics st = resourceCache.getPropertyCacheMap().getStatistics();
                propStats.stringProperties     += st.stringProperties;
                propStats.numericProperties    += st.numericProperties;
                propStats.lruStringProperties  += st.lruStringProperties;
                propStats.lruNumericProperties += st.lruNumericProperties;
            }
        }

        // The local-cache region is read separately from the primary one, and only its size and
        // attribute counts are reported.
        Region<Integer, ResourceCache> localResourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalResourceCaches();
        int localResourceCount=localResourceCaches.size(), localMetricsCount=0;
        for(ResourceCache resourceCache : localResourceCaches.values()) {
            localMetricsCount+=resourceCache.getAttributeCount();
        }

        // The string-values cache size comes from a static on AnalyticsEngine, not from either
        // region.
        int stringMetricCacheSize=AnalyticsEngine.getStringValuesCacheSize();

        sliceMetricData.add(new MetricKey("ActiveAlarms"), activeAlarms);
        sliceMetricData.add(new MetricKey("ActiveAlerts"), activeAlerts);
        sliceMetricData.add(new MetricKey("PrimaryResourcesCount"), primaryResourceCount);
        sliceMetricData.add(new MetricKey("PrimaryMetricsCount"), primaryMetricsCount);
        sliceMetricData.add(new MetricKey("LocalResourcesCount"), localResourceCount);
        sliceMetricData.add(new MetricKey("LocalMetricsCount"), localMetricsCount);
        // The lru keys take the lru-prefixed fields, and the symptomBased keys take the plain
        // string and numeric fields.
        sliceMetricData.add(new MetricKey("primaryPropertyCacheMetrics", "lru", "stringCount"), propStats.lruStringProperties);
        sliceMetricData.add(new MetricKey("primaryPropertyCacheMetrics", "lru", "numericCount"), propStats.lruNumericProperties);
        sliceMetricData.add(new MetricKey("primaryPropertyCacheMetrics", "symptomBased", "stringCount"), propStats.stringProperties);
        sliceMetricData.add(new MetricKey("primaryPropertyCacheMetrics", "symptomBased", "numericCount"), propStats.numericProperties);
        sliceMetricData.add(new MetricKey("metricRegions", "StringValuesCacheSize"), stringMetricCacheSize);
    }

    /**
     * Returns used heap in bytes, unlike getCurrentHeapSize, which returns whole mebibytes.
     */
    public long getMemoryUsage(){
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /**
     * The live thread count at the moment of the call, widened to long.
     */
    public long getThreads(){
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    /**
     * Integer division truncates to whole mebibytes, so 1,610,612,736 bytes gives 1536 and
     * 1,048,575 bytes gives 0.
     */
    public long getCurrentHeapSize(){
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean() ;
        MemoryUsage heap =  memBean.getHeapMemoryUsage();
        return heap.getUsed() / 1024 / 1024;
    }

    /**
     * MemoryUsage reports -1 when no maximum is defined, and -1 / 1024 / 1024 truncates to 0 in
     * integer arithmetic.
     */
    public long getMaxHeapSize(){
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean() ;
        MemoryUsage heap =  memBean.getHeapMemoryUsage();
        return heap.getMax() / 1024 / 1024;
    }

    /**
     * The heap memory committed by the JVM, in whole mebibytes, truncated the same way.
     */
    public long getCommittedMemory(){
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean() ;
        MemoryUsage heap =  memBean.getHeapMemoryUsage();
        return heap.getCommitted() / 1024 / 1024;
    }

    /**
     * Returns free physical memory in whole mebibytes.
     */
    public  Long getFreePhysicalMemory(){
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        return getValue(operatingSystemMXBean, "getFreePhysicalMemorySize") / 1024 / 1024;
    }

    /**
     * Unlike the free-memory method, this returns bytes with no conversion.
     */
    public  Long getTotalPhysicalMemorySize(){
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        return getValue(operatingSystemMXBean, "getTotalPhysicalMemorySize");
    }

    /**
     * The subtraction is done in bytes before converting, so 16 GiB total and 4 GiB free give
     * 12288.
     */
    public  Long getUsedMemory(){
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        Long total = getValue(operatingSystemMXBean, "getTotalPhysicalMemorySize");
        Long free = getValue(operatingSystemMXBean, "getFreePhysicalMemorySize");

        return (total - free) / 1024 / 1024;
    }

    public long getProcessCpuTime() {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        // The method is looked up by reflection because the plain java.lang.management
        // OperatingSystemMXBean interface does not declare getProcessCpuTime; only its platform
        // implementations do.
        Long processCpuTime = getValue(operatingSystemMXBean, "getProcessCpuTime");
        // -1 follows the platform bean's convention for a CPU time that is not available.
        return processCpuTime != null ? processCpuTime : -1L;
    }


    /**
     * This processor count goes along with the CPU time, so the usage figure can take into account
     * how many processors the process may use.
     */
    public long getAvailableProcessors(){
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        return operatingSystemMXBean.getAvailableProcessors();
    }

    /**
     * Get stats for ProcessParentResourcesTimer
     */
    public SliceMetricData.MetricPoints getProccessTimerMetrics() {
        // The task executor is reached through the shared AnalyticsMain instance, as in the other
        // helpers.
        AnalyticsMain analytics = AnalyticsMain.analytics;
        DistributedTaskExecutor taskExecutor = analytics.getTaskExecutor();
        String taskName = ProcessParentResourcesTimer.class.getSimpleName();
        // The task is looked up by the timer class's simple name, and the cast expects whatever is
        // registered under that name to be this timer type.
        ProcessParentResourcesTimer processParentResourcesTimer = (ProcessParentResourcesTimer) taskExecutor.getTask(taskName);
        // Points are returned only when the task's recorded executor name equals this analytics
        // instance's name, so a task running elsewhere gives null.
        if (processParentResourcesTimer != null && processParentResourcesTimer.getState().getExecutorName().equals(PlatformEnvironment.getAnalyticsInstanceName())) {
            return processParentResourcesTimer.getTimerMetricPoints();
        }
        return null;
    }

    /**
     * Invokes the named no-argument method on the bean's runtime class. Any failure is logged with
     * the method name, and null is returned: a missing method, refused access, or a result that is
     * not a Long.
     */
    private Long getValue(OperatingSystemMXBean operatingSystemMXBean, String methodName) {
        try {
            Method method = operatingSystemMXBean.getClass().getMethod(methodName);
            // setAccessible is needed because the implementing class may not be public, and a
            // reflective call through a non-public class fails even when the method itself is
            // public.
            method.setAccessible(true);
            return (Long)method.invoke(operatingSystemMXBean);
        } catch (Exception e) {
            String errorMessage = "Unable to retrieve metric values: " + methodName;
            logger.error(errorMessage, e);
            return null;
        }
    }

}
