/*
 * Builds a JMX-backed StatisticCalculation and feeds it two updates: durations 100 and 300, with 5
 * and 1 elements. It then reads the aggregates both from the platform MBean server and from the
 * period snapshot that getAndResetStatisticInfo returns. The reset empties the period, after which
 * the minimums read 0 in both places.
 */
package com.galvarex.analytics.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** Self-monitoring: timings and counts of a processing step, published over JMX and taken per period. */
class StatisticCalculationTest {

    @Test
    void statisticsArePublishedAndTakenPerPeriod() throws Exception {
        StatisticCalculation calc = StatisticCalculation.withJmx("threshold", "check").elements("metrics").build();
        calc.updateStatistics(100, 5);
        calc.updateStatistics(300, 1);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The MBean name joins the two withJmx arguments with a pipe, under the given domain.
        ObjectName name = new ObjectName("com.vmware.vcops.metric.analytics", "name", "threshold|check");
        // (100 + 300) / 2 = 200; the minimum element count is min(5, 1) = 1.
        assertEquals(200.0, server.getAttribute(name, "AvgDuration"));
        assertEquals(1L, server.getAttribute(name, "MinProcessedElements"));
        assertEquals("metrics", server.getAttribute(name, "ElementName"));

        StatisticCalculation.StatisticInfo period = calc.getAndResetStatisticInfo();
        assertEquals(2, period.getUpdateCount());
        assertEquals(100, period.getMinDuration());
        assertEquals(300, period.getMaxDuration());
        // 5 + 1 = 6 elements over the period.
        assertEquals(6, period.getTotalProcessesElements());

        // a period without updates reports 0, not the sentinel
        assertEquals(0L, server.getAttribute(name, "MinDuration"));
        StatisticCalculation.StatisticInfo empty = calc.getAndResetStatisticInfo();
        assertFalse(empty.hasStatisticInfo());
        assertEquals(0, empty.getMinDuration());
        assertEquals(0, empty.getMinProcessedElements());
        // Once the period has no updates, the average reads 0.0.
        assertEquals(0.0, calc.getAvgDuration());
    }
}
