package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** How long the start of the analytics and FSDB processes of an LDU took, step by step (ms). */
public class LDUPlatformStartupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    private final List<AnalyticsStartupInfo> analyticsStartupInfos = new ArrayList<AnalyticsStartupInfo>();
    private final List<FsdbStartupInfo> fsdbStartupInfos = new ArrayList<FsdbStartupInfo>();

    public LDUPlatformStartupInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public void addAnalyticsStartupInfo(AnalyticsStartupInfo startupInfo) {
        analyticsStartupInfos.add(startupInfo);
    }

    public void addFsdbStartupInfo(FsdbStartupInfo startupInfo) {
        fsdbStartupInfos.add(startupInfo);
    }

    /** The start of one analytics process; the process fills in each step as it ends. */
    public static class AnalyticsStartupInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String resourceName;
        public long gemfireInitDuration;
        public long controllerPluginLoadDuration;
        public long dtPluginLoadDuration;
        public long regionCreationDuration;
        public long bucketCreationDuration;
        public long waitingForBucketCreationDuration;
        public long symptomDefCacheInitDuration;
        public long alertDefCacheInitDuration;
        public long alertAlarmInitTotalDuration;
        public long alertPluginLoadDuration;
        public long licensingInitDuration;
        public long sliceReadyTime;
        public long startupFullDuration;
        public final AnalyticsCacheLoadInfo analyticsCacheLoadInfo = new AnalyticsCacheLoadInfo();

        public AnalyticsStartupInfo(String resourceName) {
            this.resourceName = resourceName;
        }

        /** The trace of the first load of the resource caches. */
        public static class AnalyticsCacheLoadInfo implements Serializable {

            private static final long serialVersionUID = 1L;

            public PlatformTracer tracer;
        }
    }

    /** The start of one FSDB process. */
    public static class FsdbStartupInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String resourceName;
        public long fsdbStartupDuration;

        public FsdbStartupInfo(String resourceName) {
            this.resourceName = resourceName;
        }
    }
}
