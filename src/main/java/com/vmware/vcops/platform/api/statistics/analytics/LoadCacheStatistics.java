package com.vmware.vcops.platform.api.statistics.analytics;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;

/**
 * Statistics of one resource cache load: how many resources were to be loaded, how many were
 * loaded, how long it took (ms) and the trace of its steps.
 */
public class LoadCacheStatistics implements Serializable {

    private static final long serialVersionUID = 5023941881620449671L;

    public int resourcesToLoadCount;
    public int loadedResourcesCount;
    public long duration;
    public PlatformTracer tracer;
}
