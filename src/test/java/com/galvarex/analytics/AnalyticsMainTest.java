package com.galvarex.analytics;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.CacheFactory;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's main job, end to end: the server started as AnalyticsMain.main starts it; a collector registers a resource
 * and its adapter instance, has the resource's cache loaded, reports it receiving data, sends four values and reads the
 * stored history, the health and the last value back; a parent of the resource gets its data checked by the parent pass.
 */
@Order(1)
class AnalyticsMainTest {

    @TempDir
    Path base;

    @Test
    void collectedMetricDataIsStoredAndHealthComputed() throws Exception {
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"))) {
            collect(started.awaitCacheLoaded());
            // the seeded all,all badge symptoms are kept per badge metric in their own region, not among the badge relations
            assertFalse(CacheFactory.getAnyInstance().getRegion("BADGE_SYMPTOM_RELATION_REGION").containsKey(new MetricKey("badge", "health")));
            assertEquals(3, ((Set<?>) CacheFactory.getAnyInstance().getRegion("METRIC_BADGE_SYMPTOM_REGION").get(new MetricKey("badge", "health"))).size());
        }
    }

    /** The collector's steps, through the node's clients and data services. */
    private static void collect(GemfireCommunicator communicator) throws Exception {
        int resId = 101;
        int parentId = 110;
        int airId = 100;
        String adapterKind = "TestAdapter";
        MetricKey metricKey = new MetricKey("cpu", "usage");
        int attributeId = AnalyticsTestNode.metricKeyId(metricKey);
        long metricId = CommonUtils.convertToMetricId(resId, attributeId);

        // the adapter kind's describe (HostSystem with metric cpu|usage), stored as the controller stores it, reported to analytics
        ResourceKind host = AnalyticsTestNode.resourceKind("HostSystem", 1, "cpu", "usage", null);
        ResourceKind cluster = AnalyticsTestNode.resourceKind("Cluster", 2, "cpu", "usage", null);
        AnalyticsTestNode.describe(new AdapterKind(adapterKind, 1, false, new ArrayList<>(Arrays.asList(host, cluster)), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new HashMap<>(), null));

        // the adapter instance (a resource of its own) and the resource it collects, with its metric
        ResourceData air = AnalyticsTestNode.adapterInstance(airId, "test-adapter-instance", "TestAdapterInstance", adapterKind);
        ResourceData resource = AnalyticsTestNode.resource(air, "host", resId, "test-host", "HostSystem");
        resource.getMetricKeyIds().add(attributeId);
        ResourceData parent = AnalyticsTestNode.resource(air, "cluster", parentId, "test-cluster", "Cluster");
        UUID parentUuid = UUID.fromString(parent.getId().getUUID());
        AnalyticsClient analytics = AnalyticsTestNode.register(communicator, Arrays.asList(air, resource, parent), resId, parentId);
        GemfireFunctionExecutor.onMembers("AnalyticsControlInterface.setParentChildRelationship", "ANALYTICS_GROUP", UserContextHolder.get(),
                parentId, parentUuid, new ArrayList<>(Collections.singletonList(UUID.fromString(resource.getId().getUUID()))));

        // the resource is receiving data on its adapter instance
        ResourceStatus status = new ResourceStatus(resId, airId, "test-adapter-instance");
        status.setStatus(ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
        ResourceStatusList statuses = new ResourceStatusList();
        statuses.addOrUpdate(status);
        ResourceStatusParam statusParam = new ResourceStatusParam();
        statusParam.resourceStatusMap.put(resId, statuses);
        assertFalse(analytics.updateResourceStatuses(statusParam).anyFailure());

        // four samples, five minutes apart, as the data forwarder sends them
        long now = System.currentTimeMillis() / 60000 * 60000;
        long[] times = new long[4];
        double[] values = { 10, 20, 30, 95 };
        for (int i = 0; i < values.length; i++) {
            times[i] = now - (values.length - 1 - i) * 300000L;
            AnalyticsTestNode.send(communicator, resId, airId, metricKey, times[i], values[i]);
            waitFor(() -> communicator.getForwardDataRegion().isEmpty(), 15000);
        }
        // the parent's data of the last time waits for the parent pass, which the timer drives once a minute
        AnalyticsTestNode.send(communicator, parentId, airId, metricKey, now, 190);

        // the history stored in FSDB
        FsdbClient fsdb = new FsdbClient(CacheFactory.getAnyInstance(), true);
        MetricDataRequest request = new MetricDataRequest(resId, new long[] { metricId });
        request.setTimeRange(now - 3600000L, now + 60000L);
        DataPointList[] history = new DataPointList[1];
        waitFor(() -> {
            DataPointMapResult result = fsdb.getMetricData(request);
            history[0] = result.getDataPointsMap() == null ? null : result.getDataPointsMap().get(metricId);
            return history[0] != null && history[0].getTimeStamps().length == values.length;
        }, 20000);
        assertNotNull(history[0], "no history of metric " + metricId);
        assertArrayEquals(times, history[0].getTimeStamps());
        assertArrayEquals(values, history[0].getValues());

        // the health, computed in memory: no threshold is crossed
        Map<Integer, Double> healths = new HashMap<>();
        waitFor(() -> {
            healths.putAll(analytics.getCurrentHealthsFromMemory(Collections.singleton(resId)).getHealths());
            return healths.getOrDefault(resId, -1.0) >= 0;
        }, 20000);
        assertEquals(100.0, healths.get(resId));
        assertEquals(now, analytics.getLastTimestamp(resId).getValue());

        // the last value read from memory, once the metric's cache is bound to the resource
        MetricValuesParam lastValues = new MetricValuesParam();
        lastValues.metricKeys = new HashSet<>(Collections.singleton(metricKey));
        UUID resUuid = UUID.fromString(resource.getId().getUUID());
        MetricValuesResult[] read = new MetricValuesResult[1];
        waitFor(() -> {
            read[0] = GemfireFunctionExecutor.onRegionPR("AnalyticsInterface.getMetricValues", "ANALYTICS_RESOURCE_CACHE_REGION",
                    UserContextHolder.get(), MetricValuesResult.class, null, new RegionArgumentMap<>(Collections.singletonMap(resId, resUuid)), lastValues);
            return read[0].getMetricValues().containsKey(resUuid);
        }, 90000);
        assertTrue(read[0].isSucceeded(), read[0].getErrorMessage());
        assertEquals(95.0, read[0].getMetricValues().get(resUuid).metricValues.get(metricKey).value);

        // the parent pass has checked the parent's data
        waitFor(() -> Long.valueOf(now).equals(analytics.getLastTimestamp(parentId).getValue()), 70000);
        assertEquals(now, analytics.getLastTimestamp(parentId).getValue());
    }
}
