/*
 * Builds one metrics sample that describes the running FSDB node. collectValues creates a
 * SliceMetricData under the FSDB resource name and adds node id and host address identifiers. It
 * then adds the storage queue size, the state code and the stored resource and metric counts, all
 * read from FsdbMain.fsdb. Last come timing and element counts for the storage thread pool, taken
 * from StorageWorkItem's statistics. FsdbMain.fsdb must be non-null before collectValues runs,
 * because every getter here dereferences it.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.statistics.StatisticCalculation;
import com.vmware.vcops.fsdb.datareceiver.StorageWorkItem;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.statistics.fsdb.FsdbAccessorStatistics;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbState;

import java.net.InetAddress;

/**
 * Statistics related to FSDB
 * 
 */
public class FsdbStatistics
{
    /**
     * Collect FSDB statistics.
     * 
     * @return
     */
    public SliceMetricData collectValues()
    {
        String fsdbResourceName = PlatformEnvironment.getFsdbResourceName();
        SliceMetricData sliceMetricData = new SliceMetricData(fsdbResourceName, "vC-Ops-Fsdb",
                                                              "vCenter Operations Adapter");

        InetAddress ipAddress = CommonUtils.getIpAddress();
        // Besides the resource name given to the constructor, the resource key gets two
        // identifiers: the process instance id and the host address text of the address
        // CommonUtils returns.
        sliceMetricData.getResourceKey().addIdentifier(new ResourceIdentifierConfig("NODEID", PlatformEnvironment
                .getProcessInstanceId(), true));
        sliceMetricData.getResourceKey().addIdentifier(new ResourceIdentifierConfig("NODEHOST", ipAddress
                .getHostAddress(), false));

        sliceMetricData.add(new MetricKey("StoragePoolElementsCount"), getStoragePoolElementCount());
        sliceMetricData.add(new MetricKey("FsdbState"), getFsdbState());

        // The accessor statistics are fetched once, and both stored counts are read from that same
        // object.
        FsdbAccessorStatistics fsdbAccessorStatistics = FsdbMain.fsdb.getFsdbAccessorStatistics(true);
        sliceMetricData.add(new MetricKey("StoredResourcesCount"), fsdbAccessorStatistics.getNumberOfStoredResources());
        sliceMetricData.add(new MetricKey("StoredMetricsCount"), fsdbAccessorStatistics.getNumberOfStoredMetrics());

        // Thread pool metrics are appended last, under keys nested below StorageThreadPool.
        addStorageTPMetrics(sliceMetricData);
        return sliceMetricData;
    }

    /**
     * Adds the storage thread pool metrics.
     * 
     * @param sliceMetricData
     */
    private void addStorageTPMetrics(SliceMetricData sliceMetricData)
    {
        // Every value added below is read from this one StatisticInfo instance.
        StatisticCalculation.StatisticInfo fsdbStatisticInfo = StorageWorkItem.getStatisticInfo();
        int updateCount = fsdbStatisticInfo.getUpdateCount();
        sliceMetricData.add(new MetricKey("StorageThreadPool").add("StoreOperationsCount"), updateCount);

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("Duration").add("TotalDuration"),
                            fsdbStatisticInfo.getTotalDuration());
        // The average stays 0 when no store operation was counted, which avoids dividing by zero;
        // e.g. a total duration of 900 over 3 updates gives 300, and 0 updates gives 0.
        double avgDuration = 0;
        if (updateCount != 0)
        {
            avgDuration = fsdbStatisticInfo.getTotalDuration() / updateCount;
        }
        sliceMetricData.add(new MetricKey("StorageThreadPool").add("Duration").add("AvgDuration"), avgDuration);

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("Duration").add("MinDuration"),
                            fsdbStatisticInfo.getMinDuration());

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("Duration").add("MaxDuration"),
                            fsdbStatisticInfo.getMaxDuration());

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("SavedMetricsCount").add("TotalCount"),
                            fsdbStatisticInfo.getTotalProcessesElements());

        // Uses the same zero guard as the duration average; e.g. 1200 processed elements over 4
        // updates reports 300.
        double avgCount = 0;
        if (updateCount != 0)
        {
            avgCount = fsdbStatisticInfo.getTotalProcessesElements() / updateCount;
        }
        sliceMetricData.add(new MetricKey("StorageThreadPool").add("SavedMetricsCount").add("AvgCount"), avgCount);

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("SavedMetricsCount").add("MinCount"),
                            fsdbStatisticInfo.getMinProcessedElements());

        sliceMetricData.add(new MetricKey("StorageThreadPool").add("SavedMetricsCount").add("MaxCount"),
                            fsdbStatisticInfo.getMaxProcessedElements());
    }

    /**
     * Queries FSDB for it's current state.
     * 
     * @return
     */
    private double getFsdbState()
    {
        // The numeric type code of the state enum is returned, widened to double for the metric
        // value.
        FsdbState fsdbState = FsdbMain.fsdb.getFsdbState();
        FsdbState.State state = fsdbState.getState();
        int value = state.getType();
        return value;
    }

    /**
     * Gets the current pool element count
     * 
     * @return
     */
    private int getStoragePoolElementCount()
    {
        // The metric is the current queue size of the FSDB storage thread pool.
        return FsdbMain.fsdb.getStorageThreadPool().getQueueSize();
    }

}
