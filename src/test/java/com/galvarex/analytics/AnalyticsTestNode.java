package com.galvarex.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.util.CommonConstants.DataType;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.analytics.genericcontainer.DescribeEventHandler;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.impl.AlertPluginDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.RollUpType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.sharding.ResourceShardNameCacheClient;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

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
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;

/**
 * A node of the tests, started as AnalyticsMain.main starts it on a copy of its settings with a free locator port, and
 * the collector's steps that the tests take through it.
 */
public final class AnalyticsTestNode implements AutoCloseable {

    private final AnalyticsMain node;

    private final int port;

    private final Properties systemProperties;

    private final Thread.UncaughtExceptionHandler uncaughtHandler;

    private AnalyticsTestNode(AnalyticsMain node, int port, Properties systemProperties, Thread.UncaughtExceptionHandler uncaughtHandler) {
        this.node = node;
        this.port = port;
        this.systemProperties = systemProperties;
        this.uncaughtHandler = uncaughtHandler;
    }

    /** Starts the node on the settings of the folders, copied to base, with a free locator port instead of 6061. */
    public static AnalyticsTestNode start(Path base, Path... settings) throws Exception {
        for (Path from : settings) {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path target = base.resolve(from.relativize(f).toString());
                    if (!Files.isDirectory(target)) {
                        Files.copy(f, target);
                    }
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
        return new AnalyticsTestNode(AnalyticsMain.analytics, port, systemProperties, uncaughtHandler);
    }

    /** The main thread's doRun ends when the node has started. */
    public void awaitStarted() throws InterruptedException {
        waitFor(() -> node.getState() != Thread.State.NEW, 60000);
        node.join(300000);
        assertFalse(node.isAlive(), "the node did not start in five minutes");
    }

    /** Once the node has started, its first analytics cache load runs; the collector then sends through its communicator. */
    public GemfireCommunicator awaitCacheLoaded() throws InterruptedException {
        awaitStarted();
        waitFor(node::isInitialAnalyticsCacheLoadCompleted, 120000);
        return node.getGemfireCommunicator();
    }

    @Override
    public void close() throws Exception {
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

    public static int metricKeyId(MetricKey metricKey) {
        IMetricKeyDataService metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        return metricKeys.getOrCreateMetricKeyIds(Collections.singleton(metricKey)).get(metricKey);
    }

    /** A resource kind with one averaged double metric, group|attribute, and the capacity model of that name, if any. */
    public static ResourceKind resourceKind(String name, int id, String group, String attribute, String capacityModel) {
        ResourceKindAttrGroup attrGroup = new ResourceKindAttrGroup(group,
                new ArrayList<>(Collections.singletonList(new ResourceKindAttribute(attribute, DataType.DOUBLE, RollUpType.AVG, true, false))),
                new ArrayList<>());
        return new ResourceKind(name, id, new ArrayList<>(), new ArrayList<>(Collections.singletonList(attrGroup)), new HashMap<>(),
                capacityModel, null);
    }

    /** The adapter kind's describe, stored as the controller stores it, reported to analytics. */
    public static void describe(AdapterKind adapterKind) {
        PersistenceService.getRegion("ADAPTER_KIND_DESCRIBE_REGION").put(adapterKind.getKey(), adapterKind);
        GemfireFunctionExecutor.onMembers("AnalyticsControlInterface.policyReportAdapterDescribed", "ANALYTICS_GROUP", UserContextHolder.get(),
                new HashSet<>(Collections.singleton(adapterKind.getKey())));
    }

    /** An enabled instance of the plugin, stored in the KV store as the UI stores it; returns its id. */
    public static String pluginInstance(String name, String plugin) {
        String instanceId = UUID.randomUUID().toString();
        SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class).batchPutDelete(AlertPluginDataService.NAMESPACE,
                Collections.singleton(new AlertPluginInstanceConfig(new XDBDocumentID(ObjectType.RESOURCE, instanceId, null), name, plugin,
                        true, Collections.<String, String>emptyMap())), null, null, true);
        return instanceId;
    }

    /** An adapter instance (a resource of its own). */
    public static ResourceData adapterInstance(int airId, String name, String kind, String adapterKind) {
        XDBDocumentID airDocId = new XDBDocumentID(ObjectType.RESOURCE, UUID.nameUUIDFromBytes("air".getBytes()).toString(), airId);
        return new ResourceData(airDocId, new ResourceKey(name, kind, adapterKind), ResourceKindType.ADAPTER_INSTANCE, null, 5,
                ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
    }

    /** A resource that the adapter instance collects, its UUID made from the seed. */
    public static ResourceData resource(ResourceData air, String seed, int id, String name, String kind) {
        ResourceData resource = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, UUID.nameUUIDFromBytes(seed.getBytes()).toString(), id),
                new ResourceKey(name, kind, air.getResourceKey().getAdapterKind()), ResourceKindType.GENERAL, null, 5,
                ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
        resource.getAdaptersFromDB().put(air.getId(), new AdapterInfo(ResourceStateEnum.RESOURCE_STATE_STARTED));
        return resource;
    }

    /** TestAdapter's HostSystem with cpu|usage, described, and its host 101 of adapter instance 100, registered; returns the host. */
    public static ResourceData testHost(GemfireCommunicator communicator) throws InterruptedException {
        describe(new AdapterKind("TestAdapter", 1, false,
                new ArrayList<>(Collections.singletonList(resourceKind("HostSystem", 1, "cpu", "usage", null))),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new HashMap<>(), null));
        ResourceData air = adapterInstance(100, "test-adapter-instance", "TestAdapterInstance", "TestAdapter");
        ResourceData host = resource(air, "host", 101, "test-host", "HostSystem");
        host.getMetricKeyIds().add(metricKeyId(new MetricKey("cpu", "usage")));
        register(communicator, Arrays.asList(air, host), 101);
        return host;
    }

    /** Stores the resources; once the shard balancer has placed those of the ids (once a minute), their caches are loaded. */
    public static AnalyticsClient register(GemfireCommunicator communicator, List<ResourceData> resources, int... ids) throws InterruptedException {
        SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(resources);
        ResourceShardNameCacheClient shards = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance());
        waitFor(() -> IntStream.of(ids).allMatch(id -> shards.getResourceShardsRegion().get(id) != null), 300000);
        for (int id : ids) {
            assertNotNull(shards.getResourceShardsRegion().get(id), "resource " + id + " has no shard");
        }
        for (int id : ids) {
            communicator.addResourceToLoadRegion(id, PlatformConstants.ResourceCacheAction.LOAD);
        }
        AnalyticsClient analytics = new AnalyticsClient(CacheFactory.getAnyInstance());
        waitFor(() -> IntStream.of(ids).allMatch(id -> Boolean.TRUE.equals(analytics.isResourceActive(id).getValue())), 120000);
        for (int id : ids) {
            assertEquals(Boolean.TRUE, analytics.isResourceActive(id).getValue(), "resource " + id + " is not active");
        }
        return analytics;
    }

    /** One value of the resource, as the data forwarder sends it. */
    public static void send(GemfireCommunicator communicator, int resId, int airId, MetricKey metricKey, long time, double value)
            throws Exception {
        ForwardData data = new ForwardData(resId, new ArrayList<>(Collections.singletonList(new MetricData(metricKey, time, value))));
        data.setAirId(airId);
        communicator.sendForwardData(Collections.singletonList(data));
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
    }
}
