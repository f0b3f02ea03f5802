/*
 * Feeds fault events to a single state object and checks both the score it keeps and the fields it
 * writes back onto each event. The state carries over between processFault calls, so each test
 * depends on the order of its events. The definition has one problem class, "disk.failed" with
 * score 80, and one clear class, "disk.ok". The two flags on the definition switch to scores taken
 * from the event itself, or to scores tracked per device.
 */
package com.galvarex.analytics.faults.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.vmware.statsplatform.persistence.metadata.ClearEvent;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.ProblemEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Fault events raise, update and clear the score and criticality of a fault on a resource. */
class FaultStateTest {

    /**
     * adapterComputed makes the event supply the score, and perDevice keeps the fault open while
     * any device is still in trouble.
     */
    private static Fault fault(boolean adapterComputed, boolean perDevice) {
        Set<ProblemEvent> problems = Collections.singleton(new ProblemEvent("disk.failed", 80));
        Set<ClearEvent> clears = Collections.singleton(new ClearEvent("disk.ok"));
        return new Fault("disk", 1, null, adapterComputed, perDevice, problems, clears);
    }

    /**
     * Every event is for resource 7 at time 1000; only the class and the device map vary.
     */
    private static FaultEvent event(String faultClass, Map<String, String> devices) {
        return new FaultEvent(7, 1, 2, 1000L, null, faultClass, "src", "name", "obj", "status", 0, false, devices);
    }

    @Test
    void problemClearAndUnknownEvents() {
        FaultState state = new FaultState(fault(false, false), "host-1");
        FaultEvent first = event("disk.failed", null);
        // The second argument is the loading flag, which is false here, so criticality is set from
        // the score.
        state.processFault(first, false);
        assertEquals(80, state.getFaultScore());
        assertEquals("disk", first.getFaultState());
        // With a definition-scored fault, a score of 80 maps to IMMEDIATE.
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel(), first.getCriticality());
        assertFalse(first.isUpdatable());
        FaultEvent second = event("disk.failed", null);
        state.processFault(second, false);
        // A repeat of the open problem is marked updatable, unlike the first one.
        assertTrue(second.isUpdatable());

        // an event the definition doesn't know is rejected and leaves the score
        FaultEvent unknown = event("cpu.hot", null);
        state.processFault(unknown, false);
        // A criticality of -1 marks the rejected event.
        assertEquals(-1, unknown.getCriticality());
        assertEquals(80, state.getFaultScore());

        FaultEvent clear = event("disk.ok", null);
        state.processFault(clear, false);
        // A clear event drops the score to 0 and the criticality to NONE.
        assertEquals(0, state.getFaultScore());
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE.getLevel(), clear.getCriticality());
    }

    @Test
    void adapterComputedScores() {
        // The definition's problem and clear lists are not consulted for these events, since the
        // class "any" is in neither and still gets a score.
        FaultState state = new FaultState(fault(true, false), "host-1");
        FaultEvent critical = event("any", null);
        critical.setFaultScore(100);
        state.processFault(critical, false);
        // With an adapter-supplied score, 100 maps to CRITICAL.
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel(), critical.getCriticality());
        assertTrue(critical.isAdapterComputed());

        // -1 keeps the previous score; while loading the criticality is left alone
        FaultEvent keep = event("any", null);
        keep.setFaultScore(-1);
        keep.setCriticality(3);
        state.processFault(keep, true);
        // The kept score of 100 is also written onto the event, and the preset criticality 3
        // survives because loading is true.
        assertEquals(100, state.getFaultScore());
        assertEquals(100, keep.getFaultScore());
        assertEquals(3, keep.getCriticality());

        FaultEvent warning = event("any", null);
        warning.setFaultScore(30);
        state.processFault(warning, false);
        // A supplied score of 30 maps to WARNING.
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel(), warning.getCriticality());

        FaultEvent cancel = event("any", null);
        // A cancel date clears the fault whatever the event's class.
        cancel.setCancelDate(2000L);
        state.processFault(cancel, false);
        assertEquals(0, state.getFaultScore());
    }

    @Test
    void perDeviceScoreStaysUntilEveryDeviceIsCleared() {
        PerDeviceFaultState state = new PerDeviceFaultState(fault(false, true), "host-1");
        Map<String, String> both = new HashMap<>();
        both.put("a", "disk a");
        both.put("b", "disk b");
        state.processFault(event("disk.failed", both), false);
        assertEquals(80, state.getFaultScore());

        FaultEvent clearA = event("disk.ok", Collections.singletonMap("a", "disk a"));
        // Clearing only device "a" keeps the score at 80, and the clear event's device map is left
        // holding the still-failing "b".
        state.processFault(clearA, false);
        assertEquals(80, state.getFaultScore());
        assertEquals(Collections.singleton("b"), clearA.getDeviceKeyToDescription().keySet());

        // Clearing the last tracked device drops the score to 0.
        state.processFault(event("disk.ok", Collections.singletonMap("b", "disk b")), false);
        assertEquals(0, state.getFaultScore());

        // a first problem without devices gives no score
        PerDeviceFaultState none = new PerDeviceFaultState(fault(false, true), "host-2");
        // A per-device fault with no devices has nothing to track, so the score stays 0.
        none.processFault(event("disk.failed", null), false);
        assertEquals(0, none.getFaultScore());
    }

    @Test
    void perDeviceCancelForgetsTrackedDevices() {
        PerDeviceFaultState state = new PerDeviceFaultState(fault(false, true), "host-1");
        state.processFault(event("disk.failed", Collections.singletonMap("a", "disk a")), false);
        FaultEvent cancel = event("disk.failed", null);
        cancel.setCancelDate(2000L);
        // The cancel carries no devices, yet it still zeroes the score.
        state.processFault(cancel, false);
        assertEquals(0, state.getFaultScore());

        // after the cancel only the new device is tracked, so clearing it drops the score
        state.processFault(event("disk.failed", Collections.singletonMap("b", "disk b")), false);
        assertEquals(80, state.getFaultScore());
        state.processFault(event("disk.ok", Collections.singletonMap("b", "disk b")), false);
        assertEquals(0, state.getFaultScore());
    }
}
