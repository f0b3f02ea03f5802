/*
 * Thread factory that names each thread from a fixed prefix and a counter shared by every thread
 * this factory creates.
 */
package com.vmware.vcops.fsdb.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2" ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger number = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet runs before naming, so the first thread gets 1 and concurrent calls
        // never share a number.
        return new Thread(r, name + "-" + number.incrementAndGet());
    }
}
