/*
 * Starts an analytics node under a temporary base folder and waits until the
 * FileTransmissionWrapper singleton holds the stored upload plugin instance. It then calls the
 * upload function by name on the ANALYTICS_GROUP members twice, first for an instance id the node
 * does not know and then for the real one. Files sent to the known instance are expected to leave
 * the input folder and show up in the plugin's support folder. The file sent to the unknown id
 * must stay where it was and never reach that folder.
 */
package com.galvarex.analytics.plugins.uploadplugins;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.analytics.AnalyticsTestNode;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The upload path: the node loads the upload plugin, an instance stored in the KV store configures it, and a call of
 * FileUploaderInterface.upload by name copies the files of an instance it names under the plugin's folder.
 */
class FileTransmissionWrapperTest {

    @TempDir
    Path base;

    @Test
    void uploadCalledByNameReachesThePluginInstance() throws Exception {
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"), Paths.get("target", "alive_base"))) {
            started.awaitStarted();

            String instanceId = AnalyticsTestNode.pluginInstance("upload file", "FileUploadPlugin");
            // The instance is configured after it is stored, not during the call, so the test
            // polls for up to 60 s before it uploads anything.
            waitFor(() -> FileTransmissionWrapper.getInstance().containsPluginInstance(instanceId), 60000);

            Path in = Files.createDirectories(base.resolve("in"));
            File unknown = Files.write(in.resolve("unknown.txt"), "0".getBytes()).toFile();
            // Sent first, so if the unknown id were handed on anyway, unknown.txt would turn up in
            // the folder checked at the end.
            GemfireFunctionExecutor.onMembers("FileUploaderInterface.upload", "ANALYTICS_GROUP", null,
                    Collections.singletonList("unknown"), "support", new File[] { unknown });
            File[] files = { Files.write(in.resolve("one.txt"), "1".getBytes()).toFile(), Files.write(in.resolve("two.txt"), "2".getBytes()).toFile() };
            GemfireFunctionExecutor.onMembers("FileUploaderInterface.upload", "ANALYTICS_GROUP", null,
                    Collections.singletonList(instanceId), "support", files);

            // The destination is the plugin name plus the "support" argument given to upload,
            // under user/plugins/outbound in the base folder.
            Path folder = base.resolve("user/plugins/outbound/FileUploadPlugin/support");
            // The sources are removed once handled, so their disappearance is the signal that the
            // upload finished and the copies can be read.
            waitFor(() -> !files[0].exists() && !files[1].exists(), 60000);
            assertEquals("1", new String(Files.readAllBytes(folder.resolve("one.txt"))));
            assertEquals("2", new String(Files.readAllBytes(folder.resolve("two.txt"))));
            assertTrue(unknown.exists(), "a file for an unknown instance was handed on");
            assertFalse(Files.exists(folder.resolve("unknown.txt")));
        }
    }
}
