package com.galvarex.alive.common.computedmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Super-metric formulas run over a resource whose metrics have no data. */
class CMExecutorTest {

    private final CMCallback noData = new CMCallback() {
        public CMCallback.AggrMetric getAggregatedMetrics(CMEntry entry, long calcTime) {
            return new CMCallback.AggrMetric();
        }

        public CMCallback.PointArray getCombinedMetrics(CMEntry entry, long calcTime) {
            return new CMCallback.PointArray();
        }
    };

    /** The side of a ? : that is not taken may divide by zero or read no data; the taken side's failure still fails the formula. */
    @Test
    void conditionalGivesTheTakenSide() {
        assertEquals(2.0, new CMExecutor(new CMParser().parse("0 ? 1/0 : 2")).run(noData, 0).getNumber());
        assertEquals(1.0, new CMExecutor(new CMParser().parse("1 ? 1 : ${this, metric=cpu|usage} + 1")).run(noData, 0).getNumber());
        CMExecutor failing = new CMExecutor(new CMParser().parse("1 ? 1/0 : 2"));
        assertNull(failing.run(noData, 0));
        assertEquals("division by zero at 5", failing.getErrMsg() + " at " + failing.getErrPos());
    }
}
