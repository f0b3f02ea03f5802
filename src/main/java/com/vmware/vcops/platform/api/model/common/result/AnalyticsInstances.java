package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The analytics instances of the cluster: each member reports itself and the results are merged.
 */
public class AnalyticsInstances extends PlatformResult {

    private static final long serialVersionUID = 6305419826713950483L;

    private final List<AnalyticsInstance> analyticsInstances = new ArrayList<AnalyticsInstance>();

    public AnalyticsInstances(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public AnalyticsInstances(AnalyticsInstance analyticsInstance) {
        analyticsInstances.add(analyticsInstance);
    }

    public List<AnalyticsInstance> getAnalyticsInstances() {
        return analyticsInstances;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof AnalyticsInstances) {
            analyticsInstances.addAll(((AnalyticsInstances) other).analyticsInstances);
        }
        super.merge(other);
    }

    public static class AnalyticsInstance implements Serializable {

        private static final long serialVersionUID = -4150296874428801962L;

        private final String analyticsName;

        private final Integer analyticsResourceId;

        public AnalyticsInstance(String processInstanceId, Integer analyticsResourceId) {
            this.analyticsName = PlatformEnvironment.ANALYTICS_PREFIX + processInstanceId;
            this.analyticsResourceId = analyticsResourceId;
        }

        /**
         * The analytics instance name of the member ("Analytics-" and its process instance id),
         * which names its slice: its Geode group and the executor of the tasks it runs.
         */
        public String getAnalyticsName() {
            return analyticsName;
        }

        public Integer getAnalyticsResourceId() {
            return analyticsResourceId;
        }
    }
}
