package com.galvarex.analytics.plugins.alertplugins;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.analytics.AnalyticsTestNode;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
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

            // a plugin instance and a rule that sends it the critical and immediate alerts, as the UI stores them;
            // another instance's rule matches the critical alert too, and stays that instance's own
            String instanceId = AnalyticsTestNode.pluginInstance("alert file", "FileAlertPlugin");
            String otherId = AnalyticsTestNode.pluginInstance("other file", "FileAlertPlugin");
            SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class).batchPutDelete("NotificationRule",
                    Arrays.asList(new NotificationRuleData("critical", new XDBDocumentID(ObjectType.RESOURCE, instanceId, null),
                            Collections.singletonMap("criticality", "4, 5")),
                            new NotificationRuleData("other", new XDBDocumentID(ObjectType.RESOURCE, otherId, null),
                            Collections.singletonMap("criticality", "4"))), null, null, true);
            AlertTransmissionWrapper wrapper = AlertTransmissionWrapper.getInstance();
            waitFor(() -> wrapper.containsPluginInstance(instanceId) && wrapper.containsPluginInstance(otherId), 60000);
            assertTrue(wrapper.containsPluginInstance(instanceId), "the plugin instance was not configured");

            AlertBase critical = alert(4, null);
            wrapper.addAlertForAllPlugins(critical);
            AlertBase minor = alert(2, null);
            wrapper.addAlertForAllPlugins(minor);
            AlertBase cancelled = alert(5, System.currentTimeMillis());
            wrapper.cancelAlertForAllPlugins(cancelled);

            // a pool of notification threads sends different alerts in any order: each line is found by its alert
            Path file = base.resolve("user/plugins/outbound/FileAlertPlugin/" + instanceId + ".log");
            String added = "ADD alert=" + critical.getAlertID().getUUID() + " ";
            String cancel = "CANCEL alert=" + cancelled.getAlertID().getUUID() + " ";
            waitFor(() -> line(lines(file), added) != null && line(lines(file), cancel) != null, 120000);
            List<String> lines = lines(file);
            String addLine = line(lines, added);
            String cancelLine = line(lines, cancel);
            assertTrue(addLine != null && addLine.contains(" criticality=4 ") && addLine.endsWith(" rules=[critical]"), "alerts written: " + lines);
            assertTrue(cancelLine != null && cancelLine.contains(" cancel=" + cancelled.getCancelDate() + " "), "alerts written: " + lines);
            assertTrue(lines.stream().noneMatch(l -> l.contains(" alert=" + minor.getAlertID().getUUID() + " ")), "alerts written: " + lines);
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

    /** The first of the lines that starts with the prefix, or null. */
    private static String line(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
