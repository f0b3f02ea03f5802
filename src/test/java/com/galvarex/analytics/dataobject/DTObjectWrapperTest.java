package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.dtobject.DTObject;

import org.junit.jupiter.api.Test;

/** Dynamic thresholds: values outside a metric's band raise a symptom event, at once or once abnormal enough. */
class DTObjectWrapperTest {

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
}
