package com.vmware.vcops.platform.common.analytics;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.platform.api.PlatformResult;

/**
 * Test API of the analytics members: checks that the DT objects of the attribute caches agree
 * with their redundant copies.
 */
public interface AnalyticsTestInterface {

    PlatformResult verifyDTObjects();

    PlatformResult verifyDTObjects(Integer resourceId, Integer attrId);

    PlatformResult createTestAlarm(int resId, ValueEvent base, Integer attributeID, Integer originType, String rkaFullpath);
}
