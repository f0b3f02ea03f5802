/*
 * STAND-IN for an outbound upload plugin (one that sends files to a remote server), which can't be
 * had here. It is loaded as the node loads such a plugin, from its folder under ALERT_PLUGINS_HOME,
 * and copies each file it is given to the relative path under that folder.
 */
package com.galvarex.analytics.plugins.uploadplugins.file;

import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.adapter3.describe.AlertTransmissionDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;
import com.galvarex.analytics.plugins.uploadplugins.UploadPluginBase;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

/**
 * internalUpload() copies each file into relativePath under the plugin's folder, or into that
 * folder itself when relativePath is null, overwriting a file of the same name. It returns only
 * the files that were copied; a failed copy is logged and skipped. configure() returns true for
 * any settings.
 */
public class FileUploadPlugin extends UploadPluginBase {

    private static final Logger logger = Logger.getLogger(FileUploadPlugin.class);

    public FileUploadPlugin(Attributes attributes, String auxFolder) {
        super(attributes, auxFolder);
    }

    @Override
    public boolean configure(AlertTransmissionConfig config) {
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
        enabled = false;
    }

    @Override
    public AlertTransmissionDescribe describe() {
        return new AlertTransmissionDescribe(null, "Copies the files to its folder", false,
                Collections.<ResourceIdentifierDescribe>emptyList(), Collections.<ResourceIdentifierDescribe>emptyList());
    }

    @Override
    protected List<File> internalUpload(String relativePath, Collection<File> filesToUpload) {
        File folder = relativePath == null ? new File(getAuxFolder()) : new File(getAuxFolder(), relativePath);
        List<File> uploaded = new ArrayList<File>();
        for (File file : filesToUpload) {
            try {
                Files.createDirectories(folder.toPath());
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                uploaded.add(file);
            } catch (IOException e) {
                logger.error("Cannot copy " + file + " to " + folder + ": " + e.getMessage(), e);
            }
        }
        return uploaded;
    }
}
