/*
 * Serves management queries and commands for the analytics process on this node: cached resource,
 * metric and property counts, sampled monitoring and thread statistics, JVM thread dumps and
 * names, startup state, and resource relationships. Most methods follow one pattern. They start a
 * PlatformTracer named from the home LDU id, build a result wrapped in an LDU-level info keyed by
 * that id, turn any exception into an error result carrying its message, and attach the ended
 * tracer before returning. The LDU-wide variants send a named function to a member group through
 * GemfireFunctionExecutor and merge or return the replies. All data comes from the process-wide
 * AnalyticsMain.analytics; the only instance state is the lazily cached home LDU id.
 */
package com.vmware.vcops.analytics;

import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.ThreadDumpHelper;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.StatsSamplerThread;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.federation.EntityManagementInterface;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.info.AnalyticsInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUMonitoringInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUThreadDumpInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUThreadInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUThreadNameInfo;
import com.vmware.vcops.platform.api.model.common.info.PlatformInfo;
import com.vmware.vcops.platform.api.model.common.info.StartupState;
import com.vmware.vcops.platform.api.model.common.info.ThreadDumpInfo;
import com.vmware.vcops.platform.api.model.common.info.ThreadNameInfo;
import com.vmware.vcops.platform.api.model.common.param.RelationshipFromAnalyticsParam;
import com.vmware.vcops.platform.api.model.common.result.MonitoringResult;
import com.vmware.vcops.platform.api.model.common.result.PlatformStartupInfoResult;
import com.vmware.vcops.platform.api.model.common.result.RelationshipCacheResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadDumpResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadNameResult;
import com.vmware.vcops.platform.api.model.common.result.ThreadResult;
import com.vmware.vcops.platform.api.model.common.result.UuidsResult;
import com.vmware.vcops.platform.api.model.management.result.PlatformStateResult;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.analytics.AnalyticsManagementInterface;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.StartupBarrier;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * AnalyticsManagementServer handles management operations for Analytics:
 * - getting system info from Analytics
 * - starting partition slices
 * - getting system state of analytics
 */
public class AnalyticsManagementServer implements EntityManagementInterface, AnalyticsManagementInterface
{
    /**
     * Used only on the error paths of the LDU-wide calls and getPlatformState; other methods
     * return failures in their results without logging them.
     */
    private static Logger logger = Logger.getLogger(AnalyticsManagementServer.class);

    /**
     * Filled on the first getHomeLDUId call and reused after that, so the lookup in AnalyticsMain
     * happens once per instance.
     */
    private LDUID lduId;

    //TODO move newTracer to common utils class when have one
    private PlatformTracer newTracer(String methodName)
    {
        // Produces names of the form
        // "<homeLDU>.<analyticsResourceName>.AnalyticsManagementServer.<method>"; because it calls
        // getHomeLDUId, the first traced call of any method also fills the cached LDU id.
        return new PlatformTracer(getHomeLDUId() + "." + PlatformEnvironment.getAnalyticsResourceName()
                + "." + AnalyticsManagementServer.class.getSimpleName() + "." + methodName);

    }

    private LDUID getHomeLDUId()
    {
        // The lookup repeats on a later call if AnalyticsMain returned null the first time.
        if (lduId == null)
        {
            lduId = AnalyticsMain.analytics.getHomeLDUId();
        }

        return lduId;
    }

    /**
     * Get the Analytics information
     *
     * @param platformInfoArgs - flags selecting which information is filled, must not be null.
     * @return PlatformInfo
     */
    public PlatformInfo getPlatformInfo(PlatformInfo.PlatformInfoArgs platformInfoArgs)
    {
        // The assert runs only when assertions are enabled; without them a null argument fails
        // with a NullPointerException on the next use of platformInfoArgs.
        assert platformInfoArgs != null;
        PlatformTracer tracer = newTracer("getPlatformInfo");
        PlatformInfo result = new PlatformInfo();

        // When analytics info is not requested, the result carries no LDU info and only the
        // tracer.
        if (platformInfoArgs.isAnaliticsInfo())
        {
            // The resource and forward-data counts stay at -1 when there is no Gemfire
            // communicator, so -1 means "not measured" rather than zero; the metric and property
            // totals start at 0 because they are summed below.
            int localFDDataCount = -1;
            int localPrimaryFDDataCount = -1;
            int localResourceCount = -1;
            int localMetricCount = 0;
            int localPropertyCount = 0;
            int localPrimaryResourceCount = -1;
            int localPrimaryMetricCount = 0;
            int localPrimaryPropertyCount = 0;

            // Can be null; then only the configuration-based values and the startup state are
            // filled in.
            GemfireCommunicator gemComm = AnalyticsMain.analytics.getGemfireCommunicator();
            if (gemComm != null)
            {
                localFDDataCount = gemComm.getLocalForwardData().size();
                localPrimaryFDDataCount = gemComm.getLocalPrimaryForwardData().size();
                Region<Integer, ResourceCache> localResCaches = gemComm.getLocalResourceCaches();
                localResourceCount = localResCaches.size();
                // Entries with a null value still count toward localResourceCount but add nothing
                // to the totals; for example, three entries with one null and two caches of 5 and
                // 7 attributes give a resource count of 3 and a metric count of 12.
                for (Map.Entry<Integer, ResourceCache> resCacheEntry : localResCaches.entrySet())
                {
                    ResourceCache resCache = resCacheEntry.getValue();
                    if (resCache != null)
                    {
                        localMetricCount += resCache.getAttributeCount();
                        localPropertyCount += resCache.getPropertiesCount();
                    }
                }
                // The same counting again, restricted to the local primary region.
                Region<Integer, ResourceCache> primResCaches = gemComm.getLocalPrimaryResourceCaches();
                localPrimaryResourceCount = primResCaches.size();
                for (Map.Entry<Integer, ResourceCache> resCacheEntry : primResCaches.entrySet())
                {
                    ResourceCache resCache = resCacheEntry.getValue();
                    if (resCache != null)
                    {
                        localPrimaryMetricCount += resCache.getAttributeCount();
                        localPrimaryPropertyCount += resCache.getPropertiesCount();
                    }
                }
            }
            // Both maps stay null unless fillProperties is set, and AnalyticsInfo receives the
            // nulls as they are.
            Map<String, String> properties = null;
            Map<String, String> advProperties = null;
            AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
            if (platformInfoArgs.isFillProperties())
            {
                properties = analyticsConfiguration.getAnalyticsProperties().toMap();
                advProperties = analyticsConfiguration.getAnalyticsAdvancedProperties().toMap();
            }

            // Arguments are positional: local counts, then primary counts, then forward-data
            // counts, then the startup state from the init parameters' startup barrier, then the
            // configured limits on resources and attributes.
            AnalyticsInfo analyticsInfo = new AnalyticsInfo(PlatformEnvironment.getAnalyticsResourceName(),
                    PlatformEnvironment.getProcessInstanceId(),
                    properties, advProperties,
                    localResourceCount, localMetricCount, localPropertyCount,
                    localPrimaryResourceCount, localPrimaryMetricCount, localPrimaryPropertyCount,
                    localFDDataCount, localPrimaryFDDataCount,
                    AnalyticsMain.analytics.getInitParam().startupBarrier.getStartupState(),
                    analyticsConfiguration.getMaxNumberOfResources(),
                    analyticsConfiguration.getMaxNumberOfAttributes());

            // Gemfire details are attached only when they are requested and a communicator exists.
            if (platformInfoArgs.isFillGemfireInfo() && gemComm != null)
            {
                analyticsInfo.setGemfireInfo(gemComm.getGemfireInfo());
            }
            LDUInfo lduInfo = new LDUInfo(getHomeLDUId());
            lduInfo.addAnalyticsInfo(analyticsInfo);
            result.addLduInfo(lduInfo);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get the monitoring result of Analytics.
     */
    public MonitoringResult getMonitoringResult(long time)
    {
        PlatformTracer tracer = newTracer("getMonitoringResult");
        MonitoringResult result = null;
        try
        {
            StatsSamplerThread statsSamplerThread = AnalyticsMain.analytics.getStatsSampler();
            if (statsSamplerThread == null)
            {
                // A missing sampler means sampling is disabled; the caller gets an error result
                // instead of an exception.
                result = new MonitoringResult("Stats sampler is disabled.", tracer);
            }
            else
            {
                // The time argument is passed unchanged to the sampler, which does the actual
                // selection of statistics.
                LDUMonitoringInfo.MonitoringInfoList analyticsInfo = statsSamplerThread.getMonitoringStatistics(time);
                LDUMonitoringInfo lduInfo = new LDUMonitoringInfo(getHomeLDUId());
                lduInfo.addAnalyticsInfo(analyticsInfo);
                result = new MonitoringResult(lduInfo);
            }
        }
        catch (Exception e)
        {
            // Any exception from the sampler or from building the info becomes an error result
            // holding its message.
            result = new MonitoringResult(ExceptionUtils.getMessage(e), tracer);
        }
        // Runs on the success, disabled and error paths, so every result carries the ended tracer.
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get the thread result of  Analytics.
     */
    public ThreadResult getThreadResult(long time)
    {
        PlatformTracer tracer = newTracer("getThreadResult");
        ThreadResult result = null;
        try
        {
            // Same flow as getMonitoringResult, except that it asks the sampler for thread
            // statistics.
            StatsSamplerThread statsSamplerThread = AnalyticsMain.analytics.getStatsSampler();
            if (statsSamplerThread == null)
            {
                result = new ThreadResult("Stats sampler is disabled.", tracer);
            }
            else
            {
                LDUThreadInfo.ThreadInfoList analyticsInfo = statsSamplerThread.getThreadStatistics(time);
                LDUThreadInfo lduInfo = new LDUThreadInfo(getHomeLDUId());
                lduInfo.addAnalyticsInfo(analyticsInfo);
                result = new ThreadResult(lduInfo);
            }
        }
        catch (Exception e)
        {
            result = new ThreadResult(ExceptionUtils.getMessage(e), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get the thread dumps.
     */
    public ThreadDumpResult getThreadDumpResult(List<Long> threadIds)
    {
        PlatformTracer tracer = newTracer("getThreadDumpResult");
        ThreadDumpResult result = null;
        try
        {
            // The info is created before the id check, so an empty id list gives a successful
            // result with no thread data.
            ThreadDumpInfo analyticsInfo = new ThreadDumpInfo(PlatformEnvironment.getAnalyticsInstanceName());
            // A null list means all threads, an empty list means none, and a non-empty list means
            // only those thread ids.
            if (threadIds == null || threadIds.size() > 0)
            {
                ThreadMXBean tdBean = ManagementFactory.getThreadMXBean();
                ThreadInfo[] infos = null;
                //TODO Move it to PlatformEnvironment
                int maxDepth = 1000;

                if (threadIds == null)
                {
                    infos = ThreadDumpHelper.getThreadInfos(tdBean);
                }
                else
                {
                    long[] threadIdArray = CommonUtils.convertFromLongCollectionToArray(threadIds);
                    // The converted array is checked before it reaches ThreadMXBean; if it is null
                    // or empty, infos stays null and no thread data is added.
                    if (threadIdArray != null && threadIdArray.length > 0)
                    {
                        infos = tdBean.getThreadInfo(threadIdArray, maxDepth);
                    }
                }
                if (infos != null)
                {
                    for (ThreadInfo i : infos)
                    {
                        // ThreadMXBean.getThreadInfo returns a null element for any id whose
                        // thread is not alive, so those ids are skipped.
                        if (i != null)
                        {
                            // By default this is just the lock owner's name, which is null when no
                            // thread owns the lock; when a lock name exists, it becomes text such
                            // as "Blocked waiting for lock on - java.lang.Object@1a2b owned by -
                            // worker-1".
                            String lockInfo = i.getLockOwnerName();
                            if (!StringUtils.isEmpty(i.getLockName()))
                            {
                                lockInfo = "Blocked waiting for lock on - " + i.getLockName() + " owned by - " + i.getLockOwnerName();
                            }
                            // Each entry is stored under its thread id, together with its state,
                            // stack trace, lock text and thread name.
                            analyticsInfo.addThreadData(i.getThreadId(), new ThreadDumpInfo.ThreadDumpData(i.getThreadState(), i.getStackTrace(), lockInfo, i.getThreadName()));
                        }
                    }
                }
            }

            LDUThreadDumpInfo lduInfo = new LDUThreadDumpInfo(getHomeLDUId());
            lduInfo.addAnalyticsInfo(analyticsInfo);
            result = new ThreadDumpResult(lduInfo);
        }
        catch (Exception e)
        {
            result = new ThreadDumpResult(ExceptionUtils.getMessage(e), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get the threadnames dumps.
     */
    public ThreadNameResult getThreadNameResult()
    {
        PlatformTracer tracer = newTracer("getThreadNameResult");
        ThreadNameResult result = null;
        try
        {
            ThreadMXBean tdBean = ManagementFactory.getThreadMXBean();
            int maxDepth = 10;

            // Takes a snapshot of the live thread ids; a thread that exits before getThreadInfo
            // reads it comes back as a null element and is skipped below.
            ThreadInfo[] infos = tdBean.getThreadInfo(tdBean.getAllThreadIds(), maxDepth);

            ThreadNameInfo analyticsInfo = new ThreadNameInfo(PlatformEnvironment.getAnalyticsInstanceName());
            for (ThreadInfo i : infos)
            {
                if (i != null)
                {
                    // Only the id and the name are kept; the stack frames fetched up to depth 10
                    // are not used.
                    analyticsInfo.addThreadData(i.getThreadId(), i.getThreadName());
                }
            }

            LDUThreadNameInfo lduInfo = new LDUThreadNameInfo(getHomeLDUId());
            lduInfo.addAnalyticsInfo(analyticsInfo);
            result = new ThreadNameResult(lduInfo);
        }
        catch (Exception e)
        {
            result = new ThreadNameResult(ExceptionUtils.getMessage(e), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Triggers the startup barrier so that the slices can start.
     *
     * @return return result
     */
    public PlatformResult startSlices()
    {
        String funcName = "startSlices";
        PlatformTracer tracer = newTracer(funcName);
        PlatformResult result;
        try
        {
            // Uses the same startup barrier whose state getPlatformInfo and getPlatformState
            // report.
            StartupBarrier barrier = AnalyticsMain.analytics.getInitParam().startupBarrier;
            barrier.triggerStart();
            result = new PlatformResult();
        }
        catch (Exception e)
        {
            // A failure yields a localized message such as "startSlices failed: <exception
            // message>".
            result = new PlatformResult(LocalizedMsg._tr("%1 failed: %2", funcName, ExceptionUtils.getMessage(e)), tracer);
        }
        result.setTracer(tracer.end());

        return result;
    }

    /**
     * Get the startup information of all entities in the LDU entity group
     *
     * @return result PlatformStartupInfoResult
     */
    public PlatformStartupInfoResult getPlatformStartupInfoForLdu()
    {
        PlatformStartupInfoResult result;
        PlatformTracer tracer = newTracer("getPlatformStartupInfoForLdu");
        result = new PlatformStartupInfoResult();
        try
        {
            // Builds the registered function name
            // "EntityManagementInterface.getPlatformStartupInfo" and runs it on every member of
            // LDU_ENTITY_GROUP under the caller's user context.
            String funcFullName = EntityManagementInterface.class.getSimpleName() + ".getPlatformStartupInfo";
            List<?> resultList = GemfireFunctionExecutor.onMembers(funcFullName, "LDU_ENTITY_GROUP", UserContextHolder.get(), null);
            // The cast is unchecked; a wrong element type fails only when the loop reads it, which
            // is still inside the try block and is caught.
            List<PlatformStartupInfoResult> results = (List<PlatformStartupInfoResult>) resultList;
            for (PlatformStartupInfoResult platformStartupInfoResult : results)
            {
                // Each member's startup info is merged into one result, and each member's tracer
                // is appended so the final tracer covers the remote calls.
                result.merge(platformStartupInfoResult);
                tracer.add(platformStartupInfoResult.getTracer());
            }
        }
        catch (Exception e)
        {
            final String errMsg = "getPlatformStartupInfoForLdu failed: " + ExceptionUtils.getMessage(e);
            logger.error(errMsg, e);
            // On failure, anything already merged is discarded and replaced by an error-only
            // result.
            result = new PlatformStartupInfoResult(errMsg, tracer);
        }
        result.setTracer(tracer.end());

        return result;
    }

    /**
     * Get the relationship information of current analytics
     *
     * @return result RelationshipCacheResult
     */
    public RelationshipCacheResult getAnalyticsResourceRelationship()
    {
        PlatformTracer tracer = newTracer("getAnalyticsResourceRelationship");
        RelationshipCacheResult result = new RelationshipCacheResult();
        // Only resources held as primary on this node are reported. Nothing here catches
        // exceptions, so a failing lookup propagates to the caller instead of becoming an error
        // result.
        Collection<ResourceCache> resourceCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();

        for (ResourceCache resourceCache : resourceCaches)
        {
            UUID resourceUuid = resourceCache.getResourceUuid();
            int resourceId = resourceCache.getResourceId();

            RelationshipCache.ResourceRelationshipInfo relationshipInfo = AnalyticsEngine.getRelationshipInfo(resourceUuid);
            // A resource missing from the relationship cache gets neither a parent nor a child
            // entry.
            if (relationshipInfo == null)
            {
                // this resource UUID is not found in analytics' relationship cache.
                continue;
            }

            // Child UUIDs are turned into internal ids through the global key cache, giving a
            // mapping such as resource 10 to children {11, 12}; collecting them in a HashSet
            // merges duplicate ids.
            Set<UUID> childrenUuids = relationshipInfo.getChildrenUuids();
            if (childrenUuids != null)
            {
                Set<Integer> childrenId = new HashSet<Integer>();
                for (UUID childUUID : childrenUuids)
                {
                    Integer childId = ResourceKeyIdCacheUtil.getXDBDocIdFromGlobalCache(childUUID).getInternalId();
                    childrenId.add(childId);
                }
                result.addParentToChild(resourceId, childrenId);
            }

            // The reverse direction: the resource id is mapped to the internal ids of its parents,
            // resolved the same way.
            Set<UUID> parentsUuids = relationshipInfo.getParentsUuids();
            if (parentsUuids != null)
            {
                Set<Integer> parentsId = new HashSet<Integer>();
                for (UUID parentUUID : parentsUuids)
                {
                    Integer parentId = ResourceKeyIdCacheUtil.getXDBDocIdFromGlobalCache(parentUUID).getInternalId();
                    parentsId.add(parentId);
                }
                result.addChildToParent(resourceId, parentsId);
            }
        }

        result.setTracer(tracer.end());
        return result;
    }

    /**
     * get parent or children resource uuids for given resource uuid from analytics
     *
     * @param param RelationshipFromAnalyticsParam, to check if PARENTS or children are needed
     * @return parent or children resource uuids
     */
    public UuidsResult getRelationshipFromAnalytics(RelationshipFromAnalyticsParam param)
    {
        PlatformTracer tracer = newTracer("getRelationshipFromAnalytics");
        UuidsResult result;
        // A null parameter gives an error result whose UUID set is null.
        if (param == null)
        {
            result = new UuidsResult(null);
            result.addErrorMessage(LocalizedMsg._tr("Parent UUID cannot be null"));

        }
        else
        {
            // The lookup always uses param.parentUUID, whichever direction is requested.
            RelationshipCache.ResourceRelationshipInfo relationshipInfo = AnalyticsEngine.getRelationshipInfo(param.parentUUID);
            if (relationshipInfo == null)
            {
                result = new UuidsResult(null);
                result.addErrorMessage(LocalizedMsg._tr("Failed to retrieve resource childs uuids"));

            }
            else
            {
                // PARENTS selects the parent set, and any other relationship value selects the
                // children; either set can be null if the cache holds none.
                result = new UuidsResult(param.relationship == RelationshipFromAnalyticsParam.RelationshipType.PARENTS ? relationshipInfo.getParentsUuids()
                        : relationshipInfo.getChildrenUuids());
            }
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get startup information of all entities in Analytics
     */
    public PlatformStartupInfoResult getPlatformStartupInfo()
    {
        PlatformTracer tracer = newTracer("getPlatformStartupInfo");
        PlatformStartupInfoResult result = null;
        try
        {
            LDUPlatformStartupInfo lduInfo = new LDUPlatformStartupInfo(getHomeLDUId());
            // Reads the startupInfo field of AnalyticsMain.analytics directly, with no copy or
            // check.
            lduInfo.addAnalyticsStartupInfo(AnalyticsMain.analytics.startupInfo);
            result = new PlatformStartupInfoResult(lduInfo);
        }
        catch (Exception e)
        {
            result = new PlatformStartupInfoResult(ExceptionUtils.getMessage(e), tracer);

        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get platform startup state for all analytics entities
     */
    public PlatformStateResult getPlatformStateForLdu()
    {
        PlatformTracer tracer = newTracer("getPlatformStateForLdu");
        PlatformStateResult result = null;
        try
        {
            // Runs "AnalyticsManagementInterface.getPlatformState" across ANALYTICS_GROUP; the
            // executor is given the expected result class and this tracer, and its return value is
            // cast to a single PlatformStateResult.
            String funcFullName = AnalyticsManagementInterface.class.getSimpleName() + ".getPlatformState";
            result = (PlatformStateResult) GemfireFunctionExecutor.onMembersPR(funcFullName, "ANALYTICS_GROUP", UserContextHolder.get(), null,
                    PlatformStateResult.class, tracer);
        }
        catch (Exception e)
        {
            final String errMsg = "getPlatformStateForLdu failed: " + ExceptionUtils.getMessage(e);
            logger.error(errMsg, e);
            result = new PlatformStateResult(errMsg, tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Get platform startup state for this analytics node
     */
    public PlatformStateResult getPlatformState()
    {
        PlatformTracer tracer = newTracer("getPlatformState");
        PlatformStateResult result = null;
        try
        {
            // Reports only this node's barrier state, keyed by home LDU id and process instance
            // id; getPlatformStateForLdu collects these across the analytics group.
            StartupState startupState = AnalyticsMain.analytics.getInitParam().startupBarrier.getStartupState();
            result = new PlatformStateResult(getHomeLDUId(), PlatformEnvironment.getProcessInstanceId(),
                    startupState);
        }
        catch (Exception e)
        {
            final String errMsg = "getPlatformState failed: " + ExceptionUtils.getMessage(e);
            logger.error(errMsg, e);
            result = new PlatformStateResult(errMsg, tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

}
