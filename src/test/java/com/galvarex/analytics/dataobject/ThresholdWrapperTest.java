package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;

import org.junit.jupiter.api.Test;

/**
 * Hard and dynamic thresholds: a symptom condition or a metric's band raises a symptom event after its wait
 * cycles (or once abnormal enough) and cancels it after its cancel cycles.
 */
class ThresholdWrapperTest {

    private static final long MINUTE = 60000L;

    /** band 10..20 all the time */
    private static DTObject band() {
        return new DTObject(7, 3, null, 0, 0, 3600000L, new double[] {10}, new double[] {20});
    }

    @Test
    void aboveTheBandAlarmsAndTheViolationSizeIsRecordedOnCancel() {
        DTObjectWrapper above = new DTObjectWrapper(band(), DTObject.ABOVE_SUBCLASS, 0);
        ObservationList abnormality = new ObservationList();
        ValueEvent event = above.check(7, 3, null, 0, 25, null, abnormality);
        assertNotNull(event);
        assertEquals(DTObject.ABOVE_SUBCLASS, event.getEventSubclass());
        above.check(7, 3, null, MINUTE, 30, null, abnormality);
        // a value below the band is not this wrapper's violation: the event is cancelled
        assertNull(above.check(7, 3, null, 2 * MINUTE, 5, null, abnormality));
        // 0.5 then 1.0 of the band's width, a minute apart: (0.5 + 1.0) * 60 s / 2 / 2 points
        assertEquals(22.5, abnormality.getValues().get(0), 1e-9);
        assertEquals(2 * MINUTE, abnormality.getTimestamps().get(0));
    }

    @Test
    void withPastViolationSizesOnlyAnAbnormalViolationAlarms() {
        DTObject dt = band();
        dt.setAbnormalityObject(new DTObject.Abnormality(new double[] {10, 20, 30, 40}));
        DTObjectWrapper above = new DTObjectWrapper(dt, DTObject.ABOVE_SUBCLASS, 0);
        ObservationList abnormality = new ObservationList();
        assertNull(above.check(7, 3, null, 0, 25, null, abnormality));
        // 22.5 is not beyond half of the past sizes
        assertNull(above.check(7, 3, null, MINUTE, 30, null, abnormality));
        assertNotNull(above.check(7, 3, null, 2 * MINUTE, 30, null, abnormality));
        assertTrue(abnormality.isEmpty());
    }


    @Test
    void violationRaisesAfterWaitCyclesAndCancelsAfterCancelCycles() {
        MetricKey cpu = new MetricKey("cpu", "usage");
        HTCondition above90 = new HTCondition(cpu, 1, false, Constants.ValueTypeEnum.NUMERIC, 90.0, null,
                Constants.ThresholdTypeEnum.STATIC, null);
        HTObjectWrapper threshold = new HTObjectWrapper(
                new SymptomConditionInfo(above90, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, "sd-cpu", "CPU high", 2, 2), false);

        assertNull(threshold.check(7, 3, cpu, 1000, 95, null, null));
        ValueEvent event = threshold.check(7, 3, cpu, 2000, 96, null, null);
        assertNotNull(event);
        assertEquals(7, event.getResId());
        assertEquals(2000, event.getStartDate());
        assertEquals("sd-cpu", event.getSymptomDefinitionId());
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.ordinal(), event.getCriticality());
        assertEquals(1, event.getEventSubclass());
        assertEquals(96.0, ((NumericViolation) event.getViolation()).getValue());

        // a further violation updates the open event; one inbound sample is not enough to cancel
        assertSame(event, threshold.check(7, 3, cpu, 3000, 99, null, null));
        assertEquals(99.0, ((NumericViolation) event.getViolation()).getValue());
        assertSame(event, threshold.check(7, 3, cpu, 4000, 50, null, null));
        assertNull(threshold.check(7, 3, cpu, 5000, 40, null, null));
    }
}
