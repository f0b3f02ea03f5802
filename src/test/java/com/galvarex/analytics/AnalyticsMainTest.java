package com.galvarex.analytics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.util.CommonConstants.DataType;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.genericcontainer.DescribeEventHandler;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.result.DataPointMapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.RollUpType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.common.fsdb.FsdbClient;
import com.vmware.vcops.platform.common.fsdb.model.request.MetricDataRequest;
import com.vmware.vcops.platform.common.sharding.ResourceShardNameCacheClient;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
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
        // the settings of conf/alive_base, with a free locator port instead of 6061
        Path conf = Paths.get("conf", "alive_base");
        try (Stream<Path> files = Files.walk(conf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = base.resolve(conf.relativize(f).toString());
                if (!Files.isDirectory(target)) {
                    Files.copy(f, target);
                }
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        for (String name : new String[] { "gemfire.properties", "gemfire.native.properties" }) {
            Path f = base.resolve("user/conf/" + name);
            Files.write(f, new String(Files.readAllBytes(f), "UTF-8").replace("6061", Integer.toString(port)).getBytes("UTF-8"));
        }
        Properties systemProperties = (Properties) System.getProperties().clone();
        Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("ALIVE_BASE", base.toString());
        System.setProperty("STORAGE", base.toString());
        // the node's log folder, from ALIVE_BASE as PlatformConstants read it when first used
        Path logs = Paths.get(PlatformConstants.USER_LOG_DIR);
        assertTrue(logs.isAbsolute(), "PlatformConstants was used before ALIVE_BASE was set");
        Files.createDirectories(logs);
        // the handler registers itself once a JVM; a cache closed by an earlier test dropped it
        FunctionService.registerFunction(GemfireFunctionHandler.getInstance());

        AnalyticsMain.main(new String[0]);
        AnalyticsMain node = AnalyticsMain.analytics;
        try {
            // the main thread's doRun ends when the node has started; then its first analytics cache load runs
            waitFor(() -> node.getState() != Thread.State.NEW, 10000);
            node.join(60000);
            assertFalse(node.isAlive(), "the node did not start in a minute");
            waitFor(node::isInitialAnalyticsCacheLoadCompleted, 30000);
            collect(node.getGemfireCommunicator());
        } finally {
            node.stop(0);
            AnalyticsMain.analytics = null;
            System.setProperties(systemProperties);
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            // the node's singletons that outlive it: the describe handler registered on its closed cache
            Field describeHandler = DescribeEventHandler.class.getDeclaredField("instance");
            describeHandler.setAccessible(true);
            describeHandler.set(null, null);
            // the files of the node's locator, written to the working directory
            Files.deleteIfExists(Paths.get("locator" + port + "view.dat"));
            Files.deleteIfExists(Paths.get("locator" + port + "views.log"));
        }
    }

    /** The collector's steps, through the node's clients and data services. */
    private static void collect(GemfireCommunicator communicator) throws Exception {
        int resId = 101;
        int parentId = 110;
        int airId = 100;
        String adapterKind = "TestAdapter";
        MetricKey metricKey = new MetricKey("cpu", "usage");
        IMetricKeyDataService metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        int attributeId = metricKeys.getOrCreateMetricKeyIds(Collections.singleton(metricKey)).get(metricKey);
        long metricId = CommonUtils.convertToMetricId(resId, attributeId);

        // the adapter kind's describe (HostSystem with metric cpu|usage), stored as the controller stores it, reported to analytics
        ResourceKindAttrGroup cpu = new ResourceKindAttrGroup("cpu",
                new ArrayList<>(Collections.singletonList(new ResourceKindAttribute("usage", DataType.DOUBLE, RollUpType.AVG, true, false))),
                new ArrayList<>());
        ResourceKind host = new ResourceKind("HostSystem", 1, new ArrayList<>(), new ArrayList<>(Collections.singletonList(cpu)),
                new HashMap<>(), null, null);
        ResourceKind cluster = new ResourceKind("Cluster", 2, new ArrayList<>(), new ArrayList<>(Collections.singletonList(cpu)),
                new HashMap<>(), null, null);
        PersistenceService.getRegion("ADAPTER_KIND_DESCRIBE_REGION").put(adapterKind, new AdapterKind(adapterKind, 1, false,
                new ArrayList<>(Arrays.asList(host, cluster)), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new HashMap<>(), null));
        GemfireFunctionExecutor.onMembers("AnalyticsControlInterface.policyReportAdapterDescribed", "ANALYTICS_GROUP", UserContextHolder.get(),
                new HashSet<>(Collections.singleton(adapterKind)));

        // the adapter instance (a resource of its own) and the resource it collects, with its metric
        XDBDocumentID airDocId = new XDBDocumentID(ObjectType.RESOURCE, UUID.nameUUIDFromBytes("air".getBytes()).toString(), airId);
        ResourceData air = new ResourceData(airDocId, new ResourceKey("test-adapter-instance", "TestAdapterInstance", adapterKind),
                ResourceKindType.ADAPTER_INSTANCE, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        ResourceData resource = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, UUID.nameUUIDFromBytes("host".getBytes()).toString(), resId),
                new ResourceKey("test-host", "HostSystem", adapterKind), ResourceKindType.GENERAL, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        resource.getMetricKeyIds().add(attributeId);
        UUID parentUuid = UUID.nameUUIDFromBytes("cluster".getBytes());
        ResourceData parent = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, parentUuid.toString(), parentId),
                new ResourceKey("test-cluster", "Cluster", adapterKind), ResourceKindType.GENERAL, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        for (ResourceData data : Arrays.asList(resource, parent)) {
            data.getAdaptersFromDB().put(airDocId, new AdapterInfo(ResourceStateEnum.RESOURCE_STATE_STARTED));
        }
        SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(Arrays.asList(air, resource, parent));

        // the shard balancer places the resource (once a minute); then its cache is loaded
        ResourceShardNameCacheClient shards = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance());
        waitFor(() -> shards.getResourceShardsRegion().get(resId) != null && shards.getResourceShardsRegion().get(parentId) != null, 90000);
        assertNotNull(shards.getResourceShardsRegion().get(resId), "the resource has no shard");
        communicator.addResourceToLoadRegion(resId, PlatformConstants.ResourceCacheAction.LOAD);
        communicator.addResourceToLoadRegion(parentId, PlatformConstants.ResourceCacheAction.LOAD);
        AnalyticsClient analytics = new AnalyticsClient(CacheFactory.getAnyInstance());
        waitFor(() -> Boolean.TRUE.equals(analytics.isResourceActive(resId).getValue())
                && Boolean.TRUE.equals(analytics.isResourceActive(parentId).getValue()), 30000);
        assertEquals(Boolean.TRUE, analytics.isResourceActive(resId).getValue());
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
            ForwardData data = new ForwardData(resId, new ArrayList<>(Collections.singletonList(new MetricData(metricKey, times[i], values[i]))));
            data.setAirId(airId);
            communicator.sendForwardData(Collections.singletonList(data));
            waitFor(() -> communicator.getForwardDataRegion().isEmpty(), 15000);
        }
        // the parent's data of the last time waits for the parent pass, which the timer drives once a minute
        ForwardData parentData = new ForwardData(parentId, new ArrayList<>(Collections.singletonList(new MetricData(metricKey, now, 190))));
        parentData.setAirId(airId);
        communicator.sendForwardData(Collections.singletonList(parentData));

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

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
    }
}
