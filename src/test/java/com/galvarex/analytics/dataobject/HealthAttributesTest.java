package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The health badge of a resource, from the share of its metrics (key ones weighing most) that are in alarm. */
class HealthAttributesTest {

    @BeforeAll
    static void analyticsNode() {
        // as AnalyticsMain.main sets up the node before any health is calculated
        PlatformEnvironment.initialize("1");
        AnalyticsMain.analytics = new AnalyticsMain();
    }

    private static HealthAttributes health(double metrics, double alarms, double kiMetrics, double kiAlarms) {
        HealthAttributes health = new HealthAttributes(7, null);
        double[] values = new double[HealthAttributes.HEALTH_ATTRIBUTES_COUNT];
        values[HealthAttributes.ALL_METRICS_HAS_THRESHOLD] = metrics;
        values[HealthAttributes.ACTIVE_ALARMS] = alarms;
        values[HealthAttributes.KI_METRICS_HAS_THRESHOLD] = kiMetrics;
        values[HealthAttributes.ACTIVE_KI_ALARMS] = kiAlarms;
        health.updateHealthAttributes(values);
        health.calculateHealth();
        return health;
    }

    @Test
    void healthFallsWithAlarmsAndKeyIndicatorsWeighMost() {
        assertEquals(100.0, health(10, 0, 0, 0).getHealth());
        assertEquals(90.0, health(10, 1, 0, 0).getHealth());
        // every metric in alarm still leaves 13
        assertEquals(13.0, health(10, 10, 0, 0).getHealth());
        // the one alarm is on the key indicator: health drops, the change index ignores key indicators
        HealthAttributes ki = health(10, 1, 1, 1);
        assertEquals(19.0, ki.getHealth());
        assertEquals(90.0, ki.getChangeIndex());
    }
}
