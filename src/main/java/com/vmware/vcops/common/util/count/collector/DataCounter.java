package com.vmware.vcops.common.util.count.collector;

/**
 * Counts some kind of data over the items handed to it: each item it accepts is processed into
 * its count.
 *
 * @param <T> the items counted
 */
public abstract class DataCounter<T> {

    /** Processes the item when the counter accepts it. */
    public void process(T data) {
        if (accept(data)) {
            processAcceptedData(data);
        }
    }

    protected abstract boolean accept(T data);

    protected abstract void processAcceptedData(T data);

    public abstract int getCount();
}
