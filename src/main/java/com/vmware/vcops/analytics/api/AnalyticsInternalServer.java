/*
 * Answers per-member analytics requests against the resource caches loaded on this member. Most
 * methods take a map from local integer resource id to resource UUID, look each id up through
 * AnalyticsEngine and aggregate, filter or update what they find into a result object. A resource
 * with no local cache but with known relationship info counts as failed, which makes the result
 * partial or, when every resource failed, an error. Fault collection walks down child resources
 * through the internal client and shares one visited set across calls. Threshold checks and
 * symptom-assignment updates take a per-resource lock from LockManager and release it in a finally
 * block.
 */
package com.vmware.vcops.analytics.api;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMEntry;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.CalculateVIndexes;
import com.galvarex.analytics.HistoricRunnerCounter;
import com.galvarex.analytics.HistoricRunnerItem;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.VMResourceCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.analytics.alertdef.LoadSymptomAssignmentResult;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.CalculateFaultsResult;
import com.vmware.vcops.analytics.api.model.result.ChildHealthAttributesResult;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;
import com.vmware.vcops.analytics.api.model.result.VcResourcesResult;
import com.vmware.vcops.analytics.customgroup.FilterToResourceResult;
import com.vmware.vcops.analytics.customgroup.GroupMetricCalculator;
import com.vmware.vcops.analytics.customgroup.ResourseFiltrate;
import com.vmware.vcops.analytics.retriever.ResourceInfoRetriever;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Each request is answered only from caches held on this member, so a resource loaded elsewhere is
 * skipped or reported as failed rather than fetched.
 */
public class AnalyticsInternalServer implements AnalyticsInternalInterface {
    private static final Logger logger = Logger
            .getLogger(AnalyticsInternalServer.class);

    /**
     * The tracer name joins the home LDU id, the analytics resource name, this class's simple name
     * and the method name with dots, so a call with "getComputedAndSystemMetrics" ends in
     * ".AnalyticsInternalServer.getComputedAndSystemMetrics".
     */
    private PlatformTracer newTracer(String methodName) {

        return new PlatformTracer(AnalyticsMain.analytics.getHomeLDUId() + "."
                + PlatformEnvironment.getAnalyticsResourceName() + '.'
                + AnalyticsInternalServer.class.getSimpleName() + '.'
                + methodName);
    }

    /**
     * Merges the aggregatable child-health metrics of every locally loaded child into one result.
     * The asserts only run when assertions are enabled; without them an empty map simply yields an
     * empty result. Ids that have neither a local cache nor relationship info are skipped without
     * any message.
     */
    @Override
    public ChildHealthAttributesResult getChildHealthAttributes(
            Map<Integer, UUID> resourceIds) {
        assert (resourceIds != null);
        assert (!resourceIds.isEmpty());

        Set<UUID> failedResources = null;

        ChildHealthAttributesResult result = new ChildHealthAttributesResult();

        for (Map.Entry<Integer, UUID> childEntry : resourceIds.entrySet()) {
            Integer childResourceId = childEntry.getKey();
            UUID childResourceUuid = childEntry.getValue();
            ResourceCache child = AnalyticsEngine
                    .getLocalResourceCache(childResourceId);
            if (child != null) {
                ResourceCache.AggregatableMetrics aggMetric = child
                        .getChildHealthAttributes();
                result.getChildHealthAttributes().merge(aggMetric);
            } else {
                // Relationship info without a local cache means the resource exists but is held
                // elsewhere, so it is reported as failed instead of being ignored.
                if (AnalyticsEngine.getRelationshipInfo(childResourceUuid) != null) {
                    // resource is known but its cache is not loaded here
                    if(failedResources == null) {
                        failedResources = new HashSet<>();
                    }
                    failedResources.add(childResourceUuid);
                }
            }
        }

        if (failedResources != null) {
            // With three requested ids and three failures the call fails outright; with one
            // failure out of three it returns a warning and the merged metrics of the other two,
            // marked as partly successful.
            if (failedResources.size() == resourceIds.size()) {
                LocalizedMsg localizedMessage = LocalizedMsg
                        ._tr("None of the resources are loaded");
                logger.error(localizedMessage);
                result.addErrorMessage(localizedMessage);
            } else {
                LocalizedMsg localizedMessage = LocalizedMsg
                        ._tr("Failed to get resource caches for following resources: %1",
                                new Object[]{failedResources});
                logger.warn(localizedMessage);
                result.addErrorMessage(localizedMessage);
                result.setSucceededPartially(true);
            }
        }

        return result;
    }

    @Override
    public Map<Integer, double[]> getVIndexesOnMember() {
        // Returns the V-index map currently held by the CalculateVIndexes singleton, keyed by
        // integer id.
        return CalculateVIndexes.getInstance().getVIndexes();
    }

    /**
     * Only locally loaded container resources are checked, each under its own lock, and the lock
     * is handed back in the finally block for every id in the map. Any failure is only logged, so
     * the caller always gets an empty PlatformResult.
     */
    @Override
    public PlatformResult checkThresholdOnParentResources(Map<Integer, UUID> resourceIds, long lastTimestamp,
            long timestamp, ForwardData forwardData, long cycleNumber) {
        for (Integer parentResourceId : resourceIds.keySet()) {
            Lock<Integer> lock = null;
            try {
                ResourceCache parentResourceCache = AnalyticsEngine.getLocalResourceCache(parentResourceId);
                // Check if parent resource has received the data in current data collection cycle
                if (parentResourceCache != null && parentResourceCache.isContainerResource()) {
                    lock = LockManager.lockResource(parentResourceId);
                    if (lock == null) {
                        logger.error("Unable to obtain lock within timeout for resourceId - " + parentResourceId
                                + " and hence unable to check threshold on parent resources");
                    }
                    // The check runs only when the parent's last data is older than its monitoring
                    // interval minus a 3 second margin: with a 5 minute interval the limit is
                    // 300000 - 3000 = 297000 ms, so data 298000 ms older than lastTimestamp
                    // triggers the check and data 290000 ms older does not.
                    if (lock != null && lastTimestamp - parentResourceCache.getLastDataTimestamp()
                            > parentResourceCache.getMonitoringInterval() * 60000 - 3000L) {
                        // The work item checks the parent, so it gets a ForwardData that carries
                        // the parent's id and the current timestamp instead of the forwarded
                        // resource's id.
                        ForwardData fd = new ForwardData(parentResourceId.intValue(), timestamp);
                        AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
                        int resourceId = forwardData.getResourceId();
                        // Activity is checked for the resource named in the incoming forwardData,
                        // not for the parent; if that resource is no longer active the parent is
                        // left alone.
                        Result<Boolean> resourceActive = analyticsClient.isResourceActive(resourceId);
                        if (resourceActive.isSucceeded()) {

                            if (resourceActive.getValue()) {
                                // The resource is still monitored, so check threshold and health of the parent.
                                HistoricRunnerItem workItem = new HistoricRunnerItem(forwardData,
                                        new HistoricRunnerCounter(), cycleNumber);
                                workItem.checkThresholdAndHealth(parentResourceCache, fd, lastTimestamp);
                            }
                        } else {
                            if (lock == null) {
                                logger.error("Unable to obtain lock within timeout for resourceId - " + parentResourceId
                                        + " and hence unable to check threshold on parent resources");
                            } else {
                                logger.error("Failed to check is resource " + resourceId + " still active or not: "
                                        + resourceActive.getErrorMessage());
                            }
                        }
                    }
                }
            } finally {
                // Runs for every parent id, including those that were not containers or whose lock
                // attempt failed, in which case lock is still null here.
                LockManager.unlockResource(lock);
            }
        }
        return new PlatformResult();
    }
    
    /**
     * Only ids with a local cache are passed on to the filter; missing ids are dropped silently,
     * and the UUID values are not used.
     */
    @Override
    public FilterToResourceResult filteredResources(Map<Integer, UUID> resourceIds,
            Collection<ResourseFiltrate.ResourceFilterGroups> resourseFilterGroups) {
        Collection<ResourceCache> primaryResources = new ArrayList<ResourceCache>(resourceIds.size());
        for (Integer id : resourceIds.keySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(id);
            if (resCache != null) {
                primaryResources.add(resCache);
            }
        }
        return ResourseFiltrate.filterMatchedResources(primaryResources, resourseFilterGroups);
    }

    @Override
    public FilterToResourceResult filteredResources(Collection<ResourseFiltrate.ResourceFilterGroups> resourseFilterGroups) {
        // Without an id map the filter runs over every primary resource cache on this member.
        Collection<ResourceCache> primaryResources = AnalyticsEngine.getLocalPrimaryResourceCaches();
        return ResourseFiltrate.filterMatchedResources(primaryResources, resourseFilterGroups);
    }

    @Override
    public ActiveResourceInfoResult getActiveResourceInfo(Map<Integer, UUID> resourceIdUuids,
            ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter,
            ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest) {
        // Only the integer ids are passed on; the UUIDs in the map are ignored.
        return new ResourceInfoRetriever().getResourceInfoForResources(resourceIdUuids.keySet(),
                activeResourceFilter, activeResourceInfoRequest);
    }

    @Override
    public VcResourcesResult getVcResources(Map<Integer, UUID> resourceIds) {
        HashMap<UUID, Map<String, AttributeCache>> vcResources = new HashMap<>(resourceIds.size());
        for (Map.Entry<Integer, UUID> entry : resourceIds.entrySet()) {
            // The entry.getKey() is a local id
            ResourceCache vcResource = AnalyticsEngine.getLocalResourceCache(entry.getKey());
            // Only caches whose adapter kind is exactly "VMWARE" and whose resource kind is
            // exactly "VMwareAdapter Instance" are kept; these string comparisons are
            // case-sensitive.
            if (vcResource != null && vcResource.getAdapterKind().equals("VMWARE")
                    && vcResource.getResourceKind().equals("VMwareAdapter Instance")) {
                // Keys are compared case-insensitively, so a lookup of "summary|version" finds an
                // attribute stored as "Summary|Version"; two attributes whose names differ only in
                // case collapse to the one put last.
                Map<String, AttributeCache> vcAttributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (AttributeCache attrCache: vcResource.getAttributeCache()) {
                    vcAttributes.put(attrCache.getMetric(), attrCache);
                }
                // Results are keyed by the UUID from the request, not by the local id used for the
                // lookup.
                vcResources.put(entry.getValue(), vcAttributes);
            }
        }
        return new VcResourcesResult(vcResources);
    }

    /**
     * Recursively collects faults from vCenter down to hosts and clusters.
     */
    @Override
    public CalculateFaultsResult calculateFaults(Map<Integer, UUID> resourceIds, Set<UUID> traversedResources) {
        // The TreeMap returns faults in UUID order. traversedResources is filled in place and
        // returned, so the caller gets back every resource visited, including those reached
        // through remote calls.
        Map<UUID, Double> map = new TreeMap<>();
        for (Map.Entry<Integer, UUID> entry : resourceIds.entrySet()) {
            ResourceCache vcResource = AnalyticsEngine.getLocalResourceCache(entry.getKey());
            if (vcResource != null) {
                getFaultsRecursive(map, traversedResources, vcResource);
            }
        }
        return new CalculateFaultsResult(map, traversedResources);
    }

    private void getFaultsRecursive(Map<UUID, Double> map, Set<UUID> traversedResources,
            ResourceCache resourceCache) {
        // A resource already in the visited set is skipped, which stops cycles and repeat visits
        // when several parents share a child.
        UUID resourceUuid = resourceCache.getResourceUuid();
        if (traversedResources.contains(resourceUuid)) {
            return;
        }
        traversedResources.add(resourceUuid);
        String resKind = resourceCache.getResourceKind();
        if (resKind.equals("VMwareAdapter Instance")
                || resKind.equals("HostSystem")
                || resKind.equals("ClusterComputeResource")) {
            // The cast requires caches of these three kinds to be VMResourceCache instances; other
            // kinds are walked through but record no fault.
            AttributeCache attrCache = ((VMResourceCache) resourceCache)
                    .getBadgeAttributeCache(VMConstants.BadgeMetricEnum.FAULT);
            if (attrCache != null) {
                // The fault value stored is the last value of the FAULT badge attribute; a
                // resource without that attribute gets no entry.
                map.put(resourceUuid, attrCache.getLastValue());
            }
        }

        Set<UUID> childResourceUuids = resourceCache.getChildResourceUuids();
        // Children that were already visited are removed first, so only new UUIDs are sent to the
        // internal client.
        childResourceUuids.removeAll(traversedResources);
        if (childResourceUuids.size() > 0) {
            AnalyticsInternalClient analyticsInternalClient = AnalyticsMain.analytics.getAnalyticsInternalClient();
            // Children are resolved by UUID through the internal client, which returns their
            // faults together with the visited set as it grew on the far side.
            CalculateFaultsResult result = analyticsInternalClient.calculateFaults(childResourceUuids,
                    traversedResources);
            if (result.map != null) {
                map.putAll(result.map);
            }

            if (result.traversedResources != null) {
                // Merging the returned visited set lets later siblings and callers skip anything
                // the remote walk already covered.
                traversedResources.addAll(result.traversedResources);
            }

            // A complete failure of the child call is only logged; faults from other branches are
            // still returned.
            if (result.isFailedCompletely()) {
                logger.error("getFaultsRecursive didn't complete successfully for resource " + resourceUuid + ": "
                        + result.getErrorMessage());
            }
        }
    }


    @Override
    public PlatformResult updateRelationship(Map<Integer, UUID> resourceIds,
                                             RelationshipCache.UpdateRelationshipAction action, UUID relationUuid) {
        // Without a relationship cache on this member the call does nothing and still returns an
        // empty success result.
        RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
        if (relationshipCache != null) {
            for (UUID uuid : resourceIds.values()) {
                // The action is applied once for each UUID in the map; the integer ids are not
                // used.
                relationshipCache.handleRelationAction(action, uuid, relationUuid);
            }
        }

        return new PlatformResult();
    }

    /**
     * Checks that a computed-metric entry applies to this cache's kind. Entries tied to a resource
     * take the kind from that resource key, entries tied to a kind use their kind key, and every
     * other entry type has no kind to compare and passes. A mismatch is logged and returns false,
     * so the caller skips that resource.
     */
    private boolean verifyResourceKind(ResourceCache resourceCache, CMEntry entry) {

        ResourceKindKey resourceKindKey = null;
        switch (entry.type) {
        case et_resource_metric:
        case et_resource_attribute:
            resourceKindKey = new ResourceKindKey(entry.resKey.getAdapterKind(), entry.resKey.getResourceKind());
            break;
        case et_resource_kind_metric:
        case et_resource_kind_attribute:
            resourceKindKey = entry.resKindKey;
            break;
        default:
            // leave resourceKindKey null, because nothing to verify
            break;
        }

        boolean result = (resourceKindKey == null) || resourceCache.getResourceKindKey().equals(resourceKindKey);
        if (!result) {
            logger.error("ResourceCache with kind " + resourceCache.getResourceKindKey() + " does not match the entry "
                    + entry);
        }
        return result;
    }

    /**
     * First builds a UUID-to-cache map of the locally loaded resources and records the failed
     * ones. Then three passes fill the result, each grouped under a parent UUID from param:
     * aggregated computed metrics per CMEntry, child-health system metrics and group population
     * counts. Resources that are not loaded are skipped in every pass, and the missing-resource
     * message is added at the end.
     */
    @Override
    public ComputedAndSystemMetricsResult getComputedAndSystemMetrics(Map<Integer, UUID> resourceIds,
            ComputedAndSystemMetricsParamWrapper.ComputedAndSystemMetricsParam param) {

        PlatformTracer tracer = newTracer("getComputedAndSystemMetrics");

        ComputedAndSystemMetricsResult result = new ComputedAndSystemMetricsResult();

        ArrayList<UUID> failedResources = new ArrayList<>();

        Map<UUID, ResourceCache> resourceCacheMap = new HashMap<>(resourceIds.size());
        for (Map.Entry<Integer, UUID> entry : resourceIds.entrySet()) {
            Integer resourceId = entry.getKey();
            UUID resourceUuid = entry.getValue();

            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
            if (resourceCache != null) {
                resourceCacheMap.put(resourceUuid, resourceCache);
            } else if (AnalyticsEngine.getRelationshipInfo(resourceUuid) != null) {
                failedResources.add(resourceUuid);
            }
        }

        // computedMetricsResources maps a parent UUID to its CMEntry objects, and each CMEntry
        // maps to the UUIDs of the resources that feed it.
        for (Map.Entry<UUID, Map<CMEntry, Set<UUID>>> parentResourceAndComputedMetrics : param.computedMetricsResources
                .entrySet()) {
            for (Map.Entry<CMEntry, Set<UUID>> computedMetrics : parentResourceAndComputedMetrics.getValue()
                    .entrySet()) {
                CMEntry cmEntry = computedMetrics.getKey();
                for (UUID resourceUuid : computedMetrics.getValue()) {
                    ResourceCache resourceCache = resourceCacheMap.get(resourceUuid);
                    if (resourceCache != null && verifyResourceKind(resourceCache, cmEntry)) {
                        CMCallback.AggrMetric aggrMetric = null;
                        // Metric entry types aggregate by metricKey and attribute entry types by
                        // attrKey, both at param.timestamp and under the entry's condition. Any
                        // other type leaves aggrMetric null, which fails the assert when
                        // assertions are enabled and is otherwise skipped by the null check.
                        switch (cmEntry.type) {
                        case et_resource_metric:
                        case et_resource_kind_metric:
                        case et_this_metric:
                            aggrMetric = resourceCache.getAggregatedMetric(cmEntry.metricKey, param.timestamp,
                                    cmEntry.condition);
                            break;
                        case et_resource_attribute:
                        case et_resource_kind_attribute:
                        case et_this_attribute:
                            aggrMetric = resourceCache.getAggregatedMetric(cmEntry.attrKey, param.timestamp,
                                    cmEntry.condition);
                            break;
                        default:
                            break;
                        }
                        assert (aggrMetric != null);
                        if (aggrMetric != null) {
                            result.addComputedMetric(parentResourceAndComputedMetrics.getKey(), cmEntry, aggrMetric);
                        }
                    }
                }
            }
        }
        for (Map.Entry<UUID, Set<UUID>> parentResourceAndSystemMetrics : param.systemMetricsResources.entrySet()) {
            for (UUID resourceUuid : parentResourceAndSystemMetrics.getValue()) {
                ResourceCache resourceCache = resourceCacheMap.get(resourceUuid);
                if (resourceCache != null) {
                    ResourceCache.AggregatableMetrics aggMetric = resourceCache.getChildHealthAttributes();
                    // System metrics use the same child-health aggregate as
                    // getChildHealthAttributes, added under the parent UUID.
                    result.addSystemMetrics(parentResourceAndSystemMetrics.getKey(), aggMetric);
                }
            }
        }

        for (Map.Entry<UUID, Set<UUID>> parentResourceAndGroupMetrics : param.groupResources.entrySet()) {
            for (UUID resourceUuid : parentResourceAndGroupMetrics.getValue()) {
                ResourceCache resourceCache = resourceCacheMap.get(resourceUuid);
                if (resourceCache != null) {
                    // Population counts are read from each loaded group member and added under the
                    // parent group's UUID.
                    GroupMetricCalculator.PopulationCount[] populationCount = GroupMetricCalculator.retrievePopulationCount(resourceCache);
                    result.addPopulationMetrics(parentResourceAndGroupMetrics.getKey(), populationCount);
                }
            }
        }

        if (failedResources.size() > 0) {
            if (failedResources.size() == resourceIds.size()) {
                LocalizedMsg localizedMessage = LocalizedMsg
                        ._tr("None of the resources are loaded");
                logger.error(localizedMessage);
                result.addErrorMessage(localizedMessage);
            } else {
                LocalizedMsg localizedMessage = null;
                // Fewer than five failures are listed by UUID; with 7 failures out of 10 requested
                // resources the message gives only the counts "7 of 10", which keeps long UUID
                // lists out of the message.
                if (failedResources.size() < 5) {
                    localizedMessage = LocalizedMsg
                            ._tr("Failed to get resource caches for following resources: %1",
                                    new Object[]{failedResources});
                } else {
                    localizedMessage = LocalizedMsg
                            ._tr("Failed to get resource caches for %1 of %2 requested resources",
                                    new Object[]{failedResources.size(), resourceIds.size()});
                }
                logger.warn(localizedMessage);
                result.addErrorMessage(localizedMessage);
                result.setSucceededPartially(true);
            }
        }

        // The tracer is ended and attached to the result whether or not any resource failed.
        result.setTracer(tracer.end());
        return result;
    }

    @Override
    public LoadSymptomAssignmentResult loadAssignmentCacheForResources(Set<Integer> resourceIds) {
        String functionName = "loadAssignmentCacheForResources";
        PlatformTracer tracer = newTracer("loadAssignmentCacheForResources");
        LoadSymptomAssignmentResult result = null;
        try {
            if(resourceIds != null && resourceIds.size() > 0) {
                result = AlertSymptomAssignmentPartitionedCache.getInstance().loadAssignmentCacheForResources(resourceIds, tracer);
            }
        } catch (Exception e) {
            String errorMessage = functionName + " failed: " + e.getMessage();
            result = new LoadSymptomAssignmentResult(errorMessage, tracer);
            logger.error(errorMessage, e);
        }
        // The tracer is ended on every path, but the value end() returns is not stored.
        tracer.end();
        return result;
    }

    /**
     * The region is looked up once, when this server object is built, so a Geode cache must
     * already be open at that point.
     */
    private Region<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> resSympRegion = CacheFactory.getAnyInstance().getRegion("RC_SYMPTOM_ASSIGNMENT_REGION");

    /**
     * Does a read-copy-write of the symptom assignment for one resource under that resource's
     * lock, waiting up to 30 seconds for it. A copy of the stored info is built, the removals are
     * applied before the additions, and the copy replaces the entry. If the lock is not obtained
     * the region is left unchanged and a failure result is returned.
     */
    @Override
    public Result<Boolean> updateResSympRegion(Integer resourceId,
            AlertSymptomAssignmentUtil.SymptomAssignmentInfo remove,
            AlertSymptomAssignmentUtil.SymptomAssignmentInfo add) {
        logger.debug("begin updateResSympRegion " + resourceId);
        Result<Boolean> result = null;
        try {
            Lock<Integer> lock = LockManager.lockResource(resourceId, 30000L);
            if(lock == null) {
                logger.error("Unable to lock resource: resId="+resourceId);
                // This return is inside the try but before the inner try, so no unlock is
                // attempted for a lock that was never obtained.
                return Result.failure(null, "Unable to lock resource: resId="+resourceId);
            }
            try {
                AlertSymptomAssignmentUtil.SymptomAssignmentInfo infoOrig = resSympRegion.get(resourceId);
                AlertSymptomAssignmentUtil.SymptomAssignmentInfo infoNew = new AlertSymptomAssignmentUtil.SymptomAssignmentInfo(infoOrig);
                infoNew.remove(remove);
                infoNew.merge(add);
                resSympRegion.put(resourceId, infoNew);
                result = Result.success(Boolean.valueOf(true));
            } 
            finally {
                // The lock is released even when the region read or write throws; that exception
                // then reaches the outer catch and becomes a failure result.
                LockManager.unlockResource(lock);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getMessage(e), e);
            // Any exception, including one thrown while locking, is logged and returned as a
            // failure carrying its message, so callers do not get exceptions from this method.
            return Result.failure(null, ExceptionUtils.getMessage(e));
        }
        
        // Only the success path reaches this line, so result is set and its value is always true.
        logger.debug("end updateResSympRegion "+resourceId+" : changed = "+result.getValue());
        return result;
    }
}
