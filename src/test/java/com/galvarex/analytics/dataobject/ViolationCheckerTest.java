/*
 * Unit-tests the static symptom checks without starting a node. Numeric and string checks take a
 * value, an operator code and a threshold, and return a result code or null. MetricCounter counts
 * violating and inbound samples against wait and cancel cycles. ObservationList builds abnormality
 * observations with tagged metric ids, and AlertPlanEvaluator combines symptom-set results in
 * three-valued logic.
 */
package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.dataobject.AlertPlanEvaluator.EvalEnum;

import org.junit.jupiter.api.Test;

/** Symptom conditions: an observed value, an operator and a threshold give a state code, held for wait and cancel cycles; alert plans combine symptom sets. */
class ViolationCheckerTest {

    @Test
    void numericOperators() {
        // above (1), above or equal (2), below (3), below or equal (4), equal (5), not equal (6)
        assertEquals(1, ViolationChecker.checkForNumericViolation(6, 1, 5));
        assertNull(ViolationChecker.checkForNumericViolation(5, 1, 5));
        assertEquals(15, ViolationChecker.checkForNumericViolation(5, 2, 5));
        assertEquals(2, ViolationChecker.checkForNumericViolation(4, 3, 5));
        assertNull(ViolationChecker.checkForNumericViolation(6, 3, 5));
        assertEquals(2, ViolationChecker.checkForNumericViolation(4, 4, 5));
        // With value 4 and threshold 5 the same "below or equal" operator returns 2, so its code
        // also depends on which side matched.
        assertEquals(15, ViolationChecker.checkForNumericViolation(5, 4, 5));
        assertEquals(15, ViolationChecker.checkForNumericViolation(5, 5, 5));
        assertNull(ViolationChecker.checkForNumericViolation(5, 6, 5));
        // "Not equal" gives 16 when the values differ and null when they match.
        assertEquals(16, ViolationChecker.checkForNumericViolation(4, 6, 5));
        // NaN ranks above every value
        assertEquals(1, ViolationChecker.checkForNumericViolation(Double.NaN, 1, 5));
        // An unknown operator code returns null rather than throwing.
        assertNull(ViolationChecker.checkForNumericViolation(9, 99, 5));
    }

    @Test
    void stringOperators() {
        // String operators use codes 7 to 12 and 21 to 24, each with its own result code; "wEB"
        // matching "Web" shows this comparison ignores case.
        assertEquals(15, ViolationChecker.checkForStringViolation("Web", 7, "wEB"));
        assertEquals(16, ViolationChecker.checkForStringViolation("Web", 8, "app"));
        assertEquals(18, ViolationChecker.checkForStringViolation("WebServer01", 9, "web"));
        assertEquals(19, ViolationChecker.checkForStringViolation("WebServer01", 10, "R01"));
        assertNull(ViolationChecker.checkForStringViolation("WebServer01", 11, "web"));
        assertEquals(21, ViolationChecker.checkForStringViolation("WebServer01", 12, "web"));
        // Uppercase "SERVER" matching "WebServer01" shows case is ignored here as well.
        assertEquals(22, ViolationChecker.checkForStringViolation("WebServer01", 21, "SERVER"));
        assertEquals(23, ViolationChecker.checkForStringViolation("WebServer01", 22, "db"));
        // regular expressions match the whole string, with case
        assertEquals(24, ViolationChecker.checkForStringViolation("WebServer01", 23, "Web.*\\d+"));
        assertEquals(25, ViolationChecker.checkForStringViolation("WebServer01", 24, "web.*"));
        // A null value never violates.
        assertNull(ViolationChecker.checkForStringViolation(null, 7, "x"));
        // A numeric operator code on a string gives null.
        assertNull(ViolationChecker.checkForStringViolation("x", 1, "x"));
    }

    @Test
    void waitAndCancelCycles() {
        // The arguments to checkWaitCycle and checkCancelCyle are the cycle count, the sample time
        // and the resource id.
        MetricCounter counter = new MetricCounter();
        counter.incrementViolationCounter(1);
        // One violation is not enough when two wait cycles are required.
        assertFalse(counter.checkWaitCycle(2, 1, 7));
        counter.incrementViolationCounter(2);
        assertTrue(counter.checkWaitCycle(2, 2, 7));
        // an inbound sample restarts the violation run
        counter.incrementInboundCounter(3);
        assertFalse(counter.checkWaitCycle(1, 3, 7));
        // The single inbound sample meets a cancel count of 1.
        assertTrue(counter.checkCancelCyle(1, 3, 7));
        counter.incrementViolationCounter(4);
        // A fresh violation breaks the inbound run, so the cancel check fails.
        assertFalse(counter.checkCancelCyle(1, 4, 7));
        // after a reset the wait is over at once
        counter.resetCounters();
        assertTrue(counter.checkWaitCycle(5, 5, 7));
    }

    @Test
    void abnormalityObservationsAreTaggedForFsdb() {
        ObservationList list = new ObservationList();
        assertTrue(list.isEmpty());
        list.addMetric(3, 1000, 0.7);
        // Resource 7 and attribute 3 become one metric id, with the abnormality-degree mask bits
        // set on it.
        Observations observations = list.toAbnormalityDegreeObservations(7);
        long metricId = observations.attrIds[0];
        assertEquals(PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.mask,
                metricId & PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.mask);
        // Clearing the mask bits gives back the plain metric id of resource 7 and attribute 3.
        assertEquals(CommonUtils.convertToMetricId(7, 3), metricId & ~PlatformConstants.FSDBDataType.ABNORMALITY_DEGREE_DATA.mask);
        assertEquals(1000, observations.timestamps[0]);
        assertEquals(0.7, observations.values[0]);
    }

    @Test
    void alertPlansCombineSymptomSetsInThreeValuedLogic() {
        // AND (13): FALSE wins; OR (14): TRUE wins; otherwise undecided stays undecided
        assertEquals(EvalEnum.FALSE, AlertPlanEvaluator.evaluateEvalEnum(13, EvalEnum.NOT_DECIDED, EvalEnum.FALSE));
        assertEquals(EvalEnum.NOT_DECIDED, AlertPlanEvaluator.evaluateEvalEnum(13, EvalEnum.TRUE, EvalEnum.NOT_DECIDED));
        assertEquals(EvalEnum.TRUE, AlertPlanEvaluator.evaluateEvalEnum(13, EvalEnum.TRUE, EvalEnum.TRUE));
        assertEquals(EvalEnum.TRUE, AlertPlanEvaluator.evaluateEvalEnum(14, EvalEnum.NOT_DECIDED, EvalEnum.TRUE));
        assertEquals(EvalEnum.NOT_DECIDED, AlertPlanEvaluator.evaluateEvalEnum(14, EvalEnum.FALSE, EvalEnum.NOT_DECIDED));
        assertEquals(EvalEnum.FALSE, AlertPlanEvaluator.evaluateEvalEnum(14, EvalEnum.FALSE, EvalEnum.FALSE));
        // Any combining code other than 13 or 14 is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> AlertPlanEvaluator.evaluateEvalEnum(5, EvalEnum.TRUE, EvalEnum.TRUE));
    }
}
