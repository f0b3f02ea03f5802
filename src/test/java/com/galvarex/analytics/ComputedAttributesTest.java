package com.galvarex.analytics;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.DataPointListResult;
import com.vmware.vcops.platform.api.model.common.result.HealthResult;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The attributes that the node computes for every resource kind, which no describe lists: a resource fed as a collector
 * feeds it gets its health and total alarms stored as history, which the node reads back from FSDB, and is counted as received
 * with the metrics it was sent with.
 */
class ComputedAttributesTest {

    @TempDir
    Path base;

    @Test
    void healthAndTotalAlarmsAreStored() throws Exception {
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"))) {
            GemfireCommunicator communicator = started.awaitCacheLoaded();
            MetricKey metricKey = new MetricKey("cpu", "usage");
            ResourceData host = AnalyticsTestNode.testHost(communicator);
            long now = System.currentTimeMillis() / 60000 * 60000;
            MetricDataReceiver receiver = AnalyticsMain.analytics.getMetricDataReceiver();
            UUID uuid = UUID.fromString(host.getId().getUUID());
            ResourceKeyUuid resource = new ResourceKeyUuid(host.getResourceKey(), uuid);
            Map<LDUID, List<ResourceKeyUuid>> resources = Collections.singletonMap(new LDUID(PlatformEnvironment.getProcessInstanceId()),
                    new ArrayList<>(Collections.singletonList(resource)));
            HealthResult[] healths = new HealthResult[1];
            // the receiver's statistics wait on their monitor while the threshold worker computes the attributes into the packet
            synchronized (AnalyticsMain.metricRegistry.meter("ReceivedResourceCount")) {
                AnalyticsTestNode.send(communicator, 101, 100, metricKey, now, 40);
                waitFor(() -> {
                    healths[0] = (HealthResult) GemfireFunctionExecutor.onMembers("AnalyticsInterface.getLastHealthsFromFSDB", "ANALYTICS_GROUP",
                            UserContextHolder.get(), new HashMap<>(resources), now - 60000L, now + 60000L, 0).get(0);
                    return !healths[0].getHealths().isEmpty();
                }, 30000);
            }
            // one packet of one metric received, however many attributes the node computed into it
            waitFor(() -> receiver.getStatisticInfo(false).receivedChildResourceCount == 1, 30000);
            assertEquals(1, receiver.getStatisticInfo(false).receivedChildObservationCount);
            // its first health: unknown until the resource is reported receiving data
            assertEquals(Collections.singletonMap(uuid, -1.0), healths[0].getHealths());
            DataPointListResult totalAlarms = (DataPointListResult) GemfireFunctionExecutor.onMembers(
                    "AnalyticsInterface.getTotalOrNewAlarmsMetricDataForResource", "ANALYTICS_GROUP", UserContextHolder.get(), resource,
                    now - 60000L, now + 60000L, true, false).get(0);
            assertArrayEquals(new long[] { now }, totalAlarms.getDataPointList().getTimeStamps());
            assertArrayEquals(new double[] { 0 }, totalAlarms.getDataPointList().getValues());
        }
    }
}
