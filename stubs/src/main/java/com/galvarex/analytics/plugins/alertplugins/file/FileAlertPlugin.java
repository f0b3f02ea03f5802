/*
 * STAND-IN for an outbound alert plugin (a mail or ticketing plugin), which can't be had here. It
 * is loaded as the node loads such a plugin, from its folder under ALERT_PLUGINS_HOME, and writes
 * each alert it is given (added, updated or cancelled, with the notification rules it matched) as
 * one line to the file <instance id>.log in that folder.
 */
package com.galvarex.analytics.plugins.alertplugins.file;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.adapter3.describe.AlertTransmissionDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;
import com.galvarex.analytics.plugins.alertplugins.AlertPluginBase;
import com.galvarex.analytics.plugins.alertplugins.NotificationAlertBase;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;

/**
 * configure() sets the file that write() appends to, so it must run before addAlert, updateAlert
 * or cancelAlert, and clear() resets it to null. write() is synchronized, so lines from concurrent
 * calls are not interleaved. Each call reopens the file in append mode, and an IOException becomes
 * an IllegalStateException.
 */
public class FileAlertPlugin extends AlertPluginBase {

    private volatile File file;

    public FileAlertPlugin(Attributes attributes, String auxFolder) {
        super(attributes, auxFolder);
    }

    @Override
    public boolean configure(AlertTransmissionConfig config) {
        file = new File(getAuxFolder(), config.getInstanceId() + ".log");
        return true;
    }

    @Override
    public AlertPluginTestReply test(AlertTransmissionConfig config) {
        File folder = new File(getAuxFolder());
        return folder.canWrite() ? new AlertPluginTestReply(true, null)
                : new AlertPluginTestReply(false, LocalizedMsg._tr("Cannot write to %1", new Object[] { folder }));
    }

    @Override
    public void clear() {
        file = null;
    }

    @Override
    public AlertTransmissionDescribe describe() {
        return new AlertTransmissionDescribe(null, "Writes the alerts to a file", true,
                Collections.<ResourceIdentifierDescribe>emptyList(), Collections.<ResourceIdentifierDescribe>emptyList());
    }

    @Override
    public void addAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules) {
        write("ADD", sourceAlert, rules);
    }

    @Override
    public void updateAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules) {
        write("UPDATE", sourceAlert, rules);
    }

    @Override
    public void cancelAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules) {
        write("CANCEL", sourceAlert, rules);
    }

    private synchronized void write(String action, NotificationAlertBase alert, Collection<NotificationRuleData> rules) {
        List<String> ruleIds = new ArrayList<String>();
        for (NotificationRuleData rule : rules) {
            ruleIds.add(rule.getId());
        }
        String line = action + " alert=" + (alert.getAlertID() == null ? null : alert.getAlertID().getUUID())
                + " definition=" + alert.getAlertDefinitionId() + " resource=" + alert.getResourceId()
                + " name=" + alert.getResourceName() + " criticality=" + alert.getCriticality()
                + " start=" + alert.getStartDate() + " cancel=" + alert.getCancelDate() + " rules=" + ruleIds + "\n";
        try (Writer out = new FileWriter(file, true)) {
            out.write(line);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write to " + file + ": " + e.getMessage(), e);
        }
    }
}
