package com.vmware.vcops.platform.common.analytics;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import org.apache.geode.cache.Cache;

/**
 * Calls AnalyticsTestInterface functions on a named analytics member.
 */
public class AnalyticsTestClient {

    /**
     * The cache is only checked for null; the calls find it through Geode.
     */
    public AnalyticsTestClient(Cache gemfireCache) {
        if (gemfireCache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
    }

    /**
     * Has the member compare the DT object of the resource's attribute with its own copy.
     */
    public PlatformResult verifyDTObjects(String memberName, Integer resourceId, int attrId) {
        PlatformTracer tracer = new PlatformTracer(AnalyticsTestClient.class.getSimpleName() + ".verifyDTObjects");
        PlatformResult result = GemfireFunctionExecutor.onMembersPR(AnalyticsTestInterface.class.getSimpleName() + ".verifyDTObjects",
                memberName, UserContextHolder.get(), new Object[] {resourceId, attrId}, PlatformResult.class, tracer);
        tracer.end();
        return result;
    }
}
