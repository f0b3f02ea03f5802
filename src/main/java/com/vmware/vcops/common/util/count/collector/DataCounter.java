package com.vmware.vcops.common.util.count.collector;

public abstract class DataCounter<T> {
}
