package com.vmware.vcops.platform.api.model.profile;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The custom profiles of a resource kind with the metric of each that capacity planning gives. */
public class CapacityCustomProfileResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final Map<UUID, CapacityPerCustomProfileResult> customProfiles =
            new LinkedHashMap<UUID, CapacityPerCustomProfileResult>();

    public CapacityCustomProfileResult() {
    }

    public CapacityCustomProfileResult(Map<UUID, CapacityPerCustomProfileResult> customProfiles) {
        this.customProfiles.putAll(customProfiles);
    }

    public CapacityCustomProfileResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /** A profile and the metric that holds how many more of its consumers fit. */
    public static class CapacityPerCustomProfileResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final CustomProfile customProfile;
        private final MetricKey metricKey;

        public CapacityPerCustomProfileResult(CustomProfile customProfile, MetricKey metricKey) {
            this.customProfile = customProfile;
            this.metricKey = metricKey;
        }
    }
}
