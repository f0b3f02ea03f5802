package com.vmware.vcops.platform.common.analytics;

import com.vmware.vcops.platform.api.PlatformResult;

/**
 * Test API of the analytics members: checks that the DT objects of the attribute caches agree
 * with their redundant copies.
 */
public interface AnalyticsTestInterface {

    PlatformResult verifyDTObjects();

    PlatformResult verifyDTObjects(Integer resourceId, Integer attrId);
}
