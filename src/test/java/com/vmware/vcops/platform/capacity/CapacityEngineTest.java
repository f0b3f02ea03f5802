package com.vmware.vcops.platform.capacity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.util.CommonConstants.DataType;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.genericcontainer.DescribeEventHandler;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.CapacityMetricsDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ProjectCapacityModelResult;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.RollUpType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.sharding.ResourceShardNameCacheClient;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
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
        System.setProperty("ALIVE_BASE", base.toString());
        System.setProperty("STORAGE", base.toString());
        Files.createDirectories(Paths.get(PlatformConstants.USER_LOG_DIR));
        FunctionService.registerFunction(GemfireFunctionHandler.getInstance());

        AnalyticsMain.main(new String[0]);
        AnalyticsMain node = AnalyticsMain.analytics;
        try {
            waitFor(() -> node.getState() != Thread.State.NEW, 10000);
            node.join(60000);
            waitFor(node::isInitialAnalyticsCacheLoadCompleted, 30000);
            collect(node.getGemfireCommunicator());
        } finally {
            node.stop(0);
            AnalyticsMain.analytics = null;
            System.setProperties(systemProperties);
            Field describeHandler = DescribeEventHandler.class.getDeclaredField("instance");
            describeHandler.setAccessible(true);
            describeHandler.set(null, null);
            Files.deleteIfExists(Paths.get("locator" + port + "view.dat"));
            Files.deleteIfExists(Paths.get("locator" + port + "views.log"));
        }
    }

    private static void collect(GemfireCommunicator communicator) throws Exception {
        int resId = 101;
        int airId = 100;
        String adapterKind = "CapAdapter";
        MetricKey demand = new MetricKey("cpu", "demand");
        ResourceKindKey hostKind = new ResourceKindKey(adapterKind, "HostSystem");
        int attributeId = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class)
                .getOrCreateMetricKeyIds(Collections.singleton(demand)).get(demand);

        // HostSystem with metric cpu|demand, the demand of the cpu container of its capacity model, open to what-if projects
        ResourceKindAttrGroup cpu = new ResourceKindAttrGroup("cpu",
                new ArrayList<>(Collections.singletonList(new ResourceKindAttribute("demand", DataType.DOUBLE, RollUpType.AVG, true, false))),
                new ArrayList<>());
        ResourceKind host = new ResourceKind("HostSystem", 1, new ArrayList<>(), new ArrayList<>(Collections.singletonList(cpu)),
                new HashMap<>(), "HostCapacity", null);
        CapacityDefinition model = new CapacityDefinition("HostCapacity", new ArrayList<>(Collections.singletonList(new ResourceContainer("cpu",
                "CPU", "DEFAULT", null, null, null, null, new CapacityMetricsDefinition(null, "cpu|demand", null, null, null, null), false, true, null))), true);
        PersistenceService.getRegion("ADAPTER_KIND_DESCRIBE_REGION").put(adapterKind, new AdapterKind(adapterKind, 1, false,
                new ArrayList<>(Collections.singletonList(host)), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(Collections.singletonList(model)), new HashMap<>(), null));
        GemfireFunctionExecutor.onMembers("AnalyticsControlInterface.policyReportAdapterDescribed", "ANALYTICS_GROUP", null,
                new HashSet<>(Collections.singleton(adapterKind)));

        XDBDocumentID airDocId = new XDBDocumentID(ObjectType.RESOURCE, UUID.nameUUIDFromBytes("air".getBytes()).toString(), airId);
        ResourceData air = new ResourceData(airDocId, new ResourceKey("cap-adapter-instance", "CapAdapterInstance", adapterKind),
                ResourceKindType.ADAPTER_INSTANCE, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        UUID hostUuid = UUID.nameUUIDFromBytes("host".getBytes());
        ResourceData resource = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, hostUuid.toString(), resId),
                new ResourceKey("cap-host", "HostSystem", adapterKind), ResourceKindType.GENERAL, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        resource.getMetricKeyIds().add(attributeId);
        resource.getAdaptersFromDB().put(airDocId, new AdapterInfo(ResourceStateEnum.RESOURCE_STATE_STARTED));
        SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(Arrays.asList(air, resource));
        ResourceShardNameCacheClient shards = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance());
        waitFor(() -> shards.getResourceShardsRegion().get(resId) != null, 90000);
        communicator.addResourceToLoadRegion(resId, PlatformConstants.ResourceCacheAction.LOAD);
        AnalyticsClient analytics = new AnalyticsClient(CacheFactory.getAnyInstance());
        waitFor(() -> Boolean.TRUE.equals(analytics.isResourceActive(resId).getValue()), 30000);

        // five cycles, five minutes apart; the first binds the metric to the host, the cache holds the others
        long now = System.currentTimeMillis() / 60000 * 60000;
        long[] times = new long[5];
        for (int i = 0; i < times.length; i++) {
            times[i] = now - (times.length - 1 - i) * 300000L;
            ForwardData data = new ForwardData(resId, new ArrayList<>(Collections.singletonList(new MetricData(demand, times[i], 10.0 * i))));
            data.setAirId(airId);
            communicator.sendForwardData(Collections.singletonList(data));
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

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
    }
}
