package com.vmware.vcops.platform.capacity;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.analytics.AnalyticsTestNode;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.CapacityMetricsDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ProjectCapacityModelResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The five-minute capacity data points of a host: the threshold checker caches each collected value of the metrics that
 * the host's capacity model names, and the capacity engine serves those of a time range, on a node started as
 * AnalyticsMain.main starts it; and the what-if project model of that capacity model.
 */
class CapacityEngineTest {

    @TempDir
    Path base;

    @Test
    void cachedPointsOfTheRangeAreServed() throws Exception {
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"))) {
            GemfireCommunicator communicator = started.awaitCacheLoaded();
            int resId = 101;
            int airId = 100;
            String adapterKind = "CapAdapter";
            MetricKey demand = new MetricKey("cpu", "demand");
            ResourceKindKey hostKind = new ResourceKindKey(adapterKind, "HostSystem");
            int attributeId = AnalyticsTestNode.metricKeyId(demand);

            // HostSystem with metric cpu|demand, the demand of the cpu container of its capacity model, open to what-if projects
            ResourceKind host = AnalyticsTestNode.resourceKind("HostSystem", 1, "cpu", "demand", "HostCapacity");
            CapacityDefinition model = new CapacityDefinition("HostCapacity", new ArrayList<>(Collections.singletonList(new ResourceContainer("cpu",
                    "CPU", "DEFAULT", null, null, null, null, new CapacityMetricsDefinition(null, "cpu|demand", null, null, null, null), false, true,
                    null))), true);
            AnalyticsTestNode.describe(new AdapterKind(adapterKind, 1, false, new ArrayList<>(Collections.singletonList(host)), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(Collections.singletonList(model)), new HashMap<>(), null));

            ResourceData air = AnalyticsTestNode.adapterInstance(airId, "cap-adapter-instance", "CapAdapterInstance", adapterKind);
            ResourceData resource = AnalyticsTestNode.resource(air, "host", resId, "cap-host", "HostSystem");
            resource.getMetricKeyIds().add(attributeId);
            UUID hostUuid = UUID.fromString(resource.getId().getUUID());
            AnalyticsTestNode.register(communicator, Arrays.asList(air, resource), resId);

            // five cycles, five minutes apart; the first binds the metric to the host, the cache holds the others
            long now = System.currentTimeMillis() / 60000 * 60000;
            long[] times = new long[5];
            for (int i = 0; i < times.length; i++) {
                times[i] = now - (times.length - 1 - i) * 300000L;
                AnalyticsTestNode.send(communicator, resId, airId, demand, times[i], 10.0 * i);
                waitFor(() -> communicator.getForwardDataRegion().isEmpty(), 15000);
                if (i == 0) {
                    waitFor(() -> AnalyticsEngine.getLocalResourceCache(resId).getAttributeCache(demand) != null, 90000);
                }
            }
            Thread.sleep(2000);

            // the last ten minutes: one point per five minutes, the last two cycles
            List<FiveMinCapacityMetricsResult> results = GemfireFunctionExecutor.onMembers("AnalyticsInterface.getFiveMinCapacityDataPoints",
                    "ANALYTICS_GROUP", null, hostUuid, hostKind, new ArrayList<>(Collections.singletonList(demand)), new Date(now - 600000L + 1),
                    new Date(now + 1));
            DataPointList points = results.get(0).getDataPoints().get(demand);
            assertNotNull(points, "no cached points of " + demand);
            assertArrayEquals(new long[] { times[3], times[4] }, points.getTimeStamps());
            assertArrayEquals(new double[] { 30.0, 40.0 }, points.getValues());
            // thirty minutes need six points: five cycles are not enough
            results = GemfireFunctionExecutor.onMembers("AnalyticsInterface.getFiveMinCapacityDataPoints", "ANALYTICS_GROUP", null, hostUuid,
                    hostKind, new ArrayList<>(Collections.singletonList(demand)), new Date(now - 1800000L + 1), new Date(now + 1));
            assertEquals(Collections.emptyMap(), results.get(0).getDataPoints());

            // a project on the host: its cpu container under the name the describe gives it
            List<ProjectCapacityModelResult> projects = GemfireFunctionExecutor.onMembers("GenericContainerInterface.getCapacityModelForProject",
                    "ANALYTICS_GROUP", null, hostKind, CapacityMetricDefEnum.DEMAND);
            ProjectCapacityModelResult.ProjectResourceContainerItem item = projects.get(0).containerItems.get(0);
            assertEquals("cpu|DEMAND CPU " + demand, item.containerKey + " " + item.containerName + " " + item.currentValuesMetricKey);
        }
    }
}
