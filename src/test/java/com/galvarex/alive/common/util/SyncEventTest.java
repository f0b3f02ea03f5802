package com.galvarex.alive.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A wait that an interrupt ended (as DTMainThread's is when the DT time changes) leaves later waits waiting. */
class SyncEventTest {

    @Test
    void interruptEndsOnlyTheWaitItFalls() {
        SyncEvent stop = new SyncEvent(true);
        Thread.currentThread().interrupt();
        assertFalse(stop.waitForEvent(60000));

        long start = System.currentTimeMillis();
        assertFalse(stop.waitForEvent(300));
        assertTrue(System.currentTimeMillis() - start >= 250, "the next wait ended at once");
        assertFalse(Thread.currentThread().isInterrupted());
    }
}
