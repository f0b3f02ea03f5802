package com.galvarex.analytics.plugins.alertplugins;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.analytics.AnalyticsTestNode;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.impl.AlertPluginDataService;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"), Paths.get("target", "alive_base"))) {
            started.awaitStarted();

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
}
