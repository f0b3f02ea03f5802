package com.galvarex.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's settings, read from analytics, capacity and advanced properties under ANALYTICS_CONF. */
class AnalyticsConfigurationTest {

    @TempDir
    Path conf;

    @AfterEach
    void clearConf() {
        System.clearProperty("ANALYTICS_CONF");
    }

    @Test
    void settingsAreLoadedStoredAndReloaded() throws Exception {
        Files.write(conf.resolve("analytics.properties"),
                "AliveServerExternalHost=node1\nDTHome=/dt\nskipHealthRollupRKList=VirtualMachine,HostSystem\nalertQueueSize=500\n".getBytes());
        Files.write(conf.resolve("capacity.properties"), "capacityPrecomputationPeriod=61\n".getBytes());
        Files.write(conf.resolve("advanced.properties"), "ThresholdProcessingThreads=4\nconstantDataSensitivity=0.2\nDTProcessingThreads=3\n".getBytes());
        System.setProperty("ANALYTICS_CONF", conf.toString());

        AnalyticsConfiguration config = new AnalyticsConfiguration();
        assertTrue(config.loadProperties());
        assertEquals("node1", config.getAliveServerExternalHost());
        assertEquals(500, config.getAlertQueueSize());
        assertTrue(config.shouldSkipHealthRollup("HostSystem"));
        assertFalse(config.shouldSkipHealthRollup("Datastore"));
        // one point per 5 minutes of the precomputation period, rounded up, plus 9
        assertEquals(22, config.getDataPointsToCachePerMetric());
        // loaded sensitivities are raised to 0.5; cache loader threads follow the threshold threads
        assertEquals(0.5, config.getConstantDataSensitivity());
        assertEquals(4, config.getNumberOfCacheLoaderThreads());
        assertEquals(0.8, config.getDesiredProbability());
        // the DT settings come from both files
        assertEquals("/dt", config.getDTProperties().getDTHome());
        assertEquals(3, config.getDTProperties().getDTProcessThreadCount());

        // only the DT calculation switch may be changed at run time
        Properties update = new Properties();
        update.setProperty("dtCalculationEnabled", "true");
        assertFalse(config.updateProperties(update).anyFailure());
        update.setProperty("alertQueueSize", "9");
        assertTrue(config.updateProperties(update).getErrorMessage().contains("alertQueueSize"));

        // what is stored is read back the same
        assertTrue(config.storeProperties());
        AnalyticsConfiguration reloaded = new AnalyticsConfiguration();
        assertTrue(reloaded.loadProperties());
        assertEquals("node1", reloaded.getAliveServerExternalHost());
        assertEquals(500, reloaded.getAlertQueueSize());
        assertTrue(reloaded.shouldSkipHealthRollup("HostSystem"));
        assertTrue(reloaded.shouldSkipHealthRollup("VirtualMachine"));

        // without the files, loading reports the failure
        System.setProperty("ANALYTICS_CONF", conf.resolve("missing").toString());
        assertFalse(new AnalyticsConfiguration().loadProperties());
    }
}
