/*
 * Integration test for FindUnusedMetrics run against a standalone Geode cache, with data services
 * obtained through SpringService. It creates three metric keys and two resources, an active one
 * using cpu and a deleted one using mem, then runs the tool twice. The first run has no options,
 * and its collected unused keys are checked. The second run parses an output file and a remove
 * flag; its report and the remaining keys are then checked. A key counts as unused unless a
 * resource that is not deleted uses it.
 */
package com.vmware.vcops.analytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PersistenceTool FindUnusedMetrics: reports the metric keys no live resource uses, and removes them on request. */
class FindUnusedMetricsTest {

    @TempDir
    Path dir;

    /**
     * The int id both identifies the resource and forms its name. The given metric key ids go into
     * the resource's own id set, which is what the tool compares against the key list.
     */
    private static ResourceData resource(int intId, ResourceFlagEnum flag, Integer... metricIds) {
        ResourceData data = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), intId),
                new ResourceKey("vm-" + intId, "VirtualMachine", "VMWARE"), null, null, 5, flag, false);
        data.getMetricKeyIds().addAll(Arrays.asList(metricIds));
        return data;
    }

    @Test
    void unusedMetricKeysAreReportedAndRemoved() throws Exception {
        // mcast-port 0 and empty locators keep the Geode member alone, with no peer discovery. The
        // JMX manager is turned off.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        // Shutting down Spring and closing the cache in finally leaves no member behind for later
        // tests that create their own.
        try {
            IMetricKeyDataService metricKeys = SpringService.getInstance().getBean("metricKeyDataService", IMetricKeyDataService.class);
            IResourceDataService resources = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
            // createMetricKey returns the int id that the resources reference and that the report
            // prints.
            int cpu = metricKeys.createMetricKey(new MetricKey("cpu", "usage"));
            int mem = metricKeys.createMetricKey(new MetricKey("mem", "usage"));
            int disk = metricKeys.createMetricKey(new MetricKey("disk", "io"));
            // memory is used only by a deleted resource
            resources.insertOrUpdateResources(Arrays.asList(resource(1, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, cpu),
                    resource(2, ResourceFlagEnum.RESOURCE_STATE_DELETE, mem)));

            // without a file, as the cleanup task runs it: the unused keys are collected
            FindUnusedMetrics dryRun = new FindUnusedMetrics();
            // Run with no parsed options, so it writes no file and deletes nothing; its results
            // are read back through getters.
            dryRun.run();
            // The total counts all three keys, used or not.
            assertEquals(3, dryRun.getTotalNumberOfMetrics());
            String unused = dryRun.getDeletedMetricKeys().toString();
            // Entries take the form "id, group|name;". mem counts as unused even though the
            // deleted resource still references it.
            assertTrue(unused.contains(mem + ", mem|usage;") && unused.contains(disk + ", disk|io;") && !unused.contains("cpu"), unused);

            Path report = dir.resolve("report.txt");
            FindUnusedMetrics tool = new FindUnusedMetrics();
            // JCommander sets the tool's option fields from these arguments before run().
            JCommander.newBuilder().addObject(tool).build().parse("--outputFile", report.toString(), "--remove", "true");
            tool.run();
            List<String> lines = Files.readAllLines(report);
            // Only resource 2 carries the delete state.
            assertTrue(lines.contains("Total deleted resource count:1"), lines.toString());
            // Used keys are expected above this heading and unused keys below it, which is why the
            // indexes are compared.
            int notUsed = lines.indexOf("All not used metric keys.");
            assertTrue(lines.indexOf("int id:" + cpu + ", metric key:cpu|usage") < notUsed);
            assertTrue(lines.indexOf("int id:" + mem + ", metric key:mem|usage") > notUsed);
            // With remove set, only the unused keys are deleted from the store; cpu survives.
            assertNotNull(metricKeys.getMetricKeyById(cpu));
            assertNull(metricKeys.getMetricKeyById(mem));
            assertNull(metricKeys.getMetricKeyById(disk));
        } finally {
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
