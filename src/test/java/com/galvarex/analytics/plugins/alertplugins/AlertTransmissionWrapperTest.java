package com.galvarex.analytics.plugins.alertplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.genericcontainer.DescribeEventHandler;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.impl.AlertPluginDataService;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.geode.cache.execute.FunctionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The notification path: the node, started on the README's settings copy with the plugin folders, loads the alert
 * plugin; an instance and a notification rule stored in the KV store configure it; the alerts handed to the wrapper
 * reach the instance with the rules they match.
 */
class AlertTransmissionWrapperTest {

    @TempDir
    Path base;

    @Test
    void alertsReachThePluginInstanceOfTheirRule() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        for (Path from : new Path[] { Paths.get("conf", "alive_base"), Paths.get("target", "alive_base") }) {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path target = base.resolve(from.relativize(f).toString());
                    if (!Files.isDirectory(target)) {
                        Files.copy(f, target);
                    }
                }
            }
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
        Files.createDirectories(Paths.get(PlatformConstants.USER_LOG_DIR));
        FunctionService.registerFunction(GemfireFunctionHandler.getInstance());

        AnalyticsMain.main(new String[0]);
        AnalyticsMain node = AnalyticsMain.analytics;
        try {
            waitFor(() -> node.getState() != Thread.State.NEW, 10000);
            node.join(60000);
            assertFalse(node.isAlive(), "the node did not start in a minute");

            // a plugin instance and a rule that sends it the critical and immediate alerts, as the UI stores them
            String instanceId = UUID.randomUUID().toString();
            IGlobalPersistence kv = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            kv.batchPutDelete(AlertPluginDataService.NAMESPACE, Collections.singleton(new AlertPluginInstanceConfig(
                    new XDBDocumentID(ObjectType.RESOURCE, instanceId, null), "alert file", "FileAlertPlugin", true,
                    Collections.<String, String>emptyMap())), null, null, true);
            kv.batchPutDelete("NotificationRule", Collections.singleton(new NotificationRuleData("critical",
                    new XDBDocumentID(ObjectType.RESOURCE, instanceId, null), Collections.singletonMap("criticality", "4, 5"))),
                    null, null, true);
            AlertTransmissionWrapper wrapper = AlertTransmissionWrapper.getInstance();
            waitFor(() -> wrapper.containsPluginInstance(instanceId), 10000);
            assertTrue(wrapper.containsPluginInstance(instanceId), "the plugin instance was not configured");

            wrapper.addAlertForAllPlugins(alert(4, null));
            wrapper.addAlertForAllPlugins(alert(2, null));
            AlertBase cancelled = alert(5, System.currentTimeMillis());
            wrapper.cancelAlertForAllPlugins(cancelled);

            Path file = base.resolve("user/plugins/outbound/FileAlertPlugin/" + instanceId + ".log");
            waitFor(() -> Files.isRegularFile(file) && lines(file).size() == 2, 10000);
            List<String> lines = lines(file);
            assertEquals(2, lines.size(), "alerts written: " + lines);
            assertTrue(lines.get(0).startsWith("ADD ") && lines.get(0).contains(" criticality=4 ") && lines.get(0).endsWith(" rules=[critical]"),
                    lines.get(0));
            assertTrue(lines.get(1).startsWith("CANCEL alert=" + cancelled.getAlertID().getUUID() + " ")
                    && lines.get(1).contains(" cancel=" + cancelled.getCancelDate() + " "), lines.get(1));
        } finally {
            node.stop(0);
            AnalyticsMain.analytics = null;
            System.setProperties(systemProperties);
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            Field describeHandler = DescribeEventHandler.class.getDeclaredField("instance");
            describeHandler.setAccessible(true);
            describeHandler.set(null, null);
            Files.deleteIfExists(Paths.get("locator" + port + "view.dat"));
            Files.deleteIfExists(Paths.get("locator" + port + "views.log"));
        }
    }

    private static AlertBase alert(int criticality, Long cancelDate) {
        AlertBase alert = new AlertBase();
        alert.setAlertID(new XDBDocumentID(ObjectType.ALERT, UUID.randomUUID().toString(), null));
        alert.setResourceId(101);
        alert.setCriticality(criticality);
        alert.setStartDate(System.currentTimeMillis());
        alert.setCancelDate(cancelDate);
        return alert;
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
    }
}
