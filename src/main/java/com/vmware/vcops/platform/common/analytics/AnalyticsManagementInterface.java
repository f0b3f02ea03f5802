/*
 * Declares what an analytics member answers: its startup state, the start of its slices, startup
 * info and state for the Ldu, the resource relationships analytics holds, and monitoring and
 * thread diagnostics. The only inputs are a time, a list of thread ids or one param object, and
 * every method returns a result object rather than a bare value.
 */
package com.vmware.vcops.platform.common.analytics;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.param.RelationshipFromAnalyticsParam;
import com.vmware.vcops.platform.api.model.common.result.MonitoringResult;
import com.vmware.vcops.platform.api.model.common.result.PlatformStartupInfoResult;
import com.vmware.vcops.platform.api.model.common.result.RelationshipCacheResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadDumpResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadNameResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadResult;
import com.vmware.vcops.platform.api.model.common.result.UuidsResult;
import com.vmware.vcops.platform.api.model.management.result.PlatformStateResult;

import java.util.List;

/**
 * Management API of the analytics members, called as "AnalyticsManagementInterface.method".
 */
public interface AnalyticsManagementInterface {

    /**
     * The startup state of this analytics member.
     */
    PlatformStateResult getPlatformState();

    /**
     * Returns a plain PlatformResult, so there is no payload beyond what that base type holds.
     */
    PlatformResult startSlices();

    PlatformStartupInfoResult getPlatformStartupInfoForLdu();

    PlatformStateResult getPlatformStateForLdu();

    RelationshipCacheResult getAnalyticsResourceRelationship();

    UuidsResult getRelationshipFromAnalytics(RelationshipFromAnalyticsParam param);

    MonitoringResult getMonitoringResult(long time);

    ThreadResult getThreadResult(long time);

    ThreadDumpResult getThreadDumpResult(List<Long> threadIds);

    /**
     * Takes no argument, unlike the two thread queries that take a time or a list of ids.
     */
    ThreadNameResult getThreadNameResult();
}
