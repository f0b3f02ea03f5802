/*
 * A pool built from default RollupProperties gets 310 work items that all block on one latch. That
 * fills its queue past the point where producers wait. A producer thread then calls addData and
 * should block. The test interrupts it and expects it to return within 30 seconds rather than keep
 * waiting.
 */
package com.vmware.vcops.fsdb.datareceiver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.util.WorkItem;
import com.vmware.vcops.rollup.RollupProperties;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** A producer held back by a full storage queue. */
class StorageThreadPoolTest {

    @Test
    void anInterruptedProducerStopsWaitingForTheQueue() throws Exception {
        // the defaults: 3 threads, producers wait above 300 queued items
        StorageThreadPool pool = new StorageThreadPool(new RollupProperties(), null, "storage test", 0L);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < 310; i++) {
                pool.addWork(new WorkItem() {
                    public void run() {
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });
            }
            Thread producer = new Thread(() -> pool.addData(null));
            producer.start();
            // Polls at most 600 times 50 ms, which is 30 seconds, for the producer to start
            // waiting.
            for (int i = 0; i < 600 && !pool.isWaiting(); i++) {
                Thread.sleep(50);
            }
            assertTrue(pool.isWaiting());
            producer.interrupt();
            producer.join(30000);
            assertFalse(producer.isAlive(), "the interrupted producer still waits for the queue");
        } finally {
            // shutdownNow comes first, then the latch is released so the workers blocked on it can
            // return and let the pool end.
            pool.shutdownNow();
            release.countDown();
        }
    }
}
