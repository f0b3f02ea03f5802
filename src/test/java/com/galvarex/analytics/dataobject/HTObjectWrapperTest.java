package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;

import org.junit.jupiter.api.Test;

/** Hard thresholds: a symptom's condition raises a symptom event after its wait cycles and cancels it after its cancel cycles. */
class HTObjectWrapperTest {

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
