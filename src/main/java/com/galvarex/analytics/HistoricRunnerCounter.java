/*
 * Counts the threshold work items currently scheduled. HistoricRunnerItem instances change the
 * count, and HistoricRunner polls it until it reaches zero.
 */
package com.galvarex.analytics;

import java.util.concurrent.atomic.AtomicInteger;

public class HistoricRunnerCounter {
    private AtomicInteger counter = new AtomicInteger(0);


    public synchronized int getCounter() {
        return counter.get();
    }

    public synchronized void incCounter() {
        counter.incrementAndGet();
    }

    public synchronized void decCounter() {
        counter.decrementAndGet();
    }

    public synchronized void incCounter(int amt) {
        counter.addAndGet(amt);
    }

    public synchronized void decCounter(int amt) {
        counter.addAndGet(-amt);
    }
}
