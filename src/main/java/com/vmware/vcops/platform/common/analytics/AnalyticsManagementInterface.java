package com.vmware.vcops.platform.common.analytics;

import com.vmware.vcops.platform.api.model.management.result.PlatformStateResult;

/**
 * Management API of the analytics members, called as "AnalyticsManagementInterface.method".
 */
public interface AnalyticsManagementInterface {

    /**
     * The startup state of this analytics member.
     */
    PlatformStateResult getPlatformState();
}
