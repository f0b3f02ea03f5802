package com.vmware.vcops.analytics.gemfire;

import com.galvarex.alive.common.PlatformConstants.ResourceCacheAction;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.security.CaSACertificateStoreConfig;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.ViolationList;
import com.galvarex.analytics.dataobject.CapacityDatapoints;
import com.galvarex.analytics.dataobject.PolicyLookUpInfo;
import com.galvarex.analytics.dataobject.RelationshipCache.ResourceRelationshipInfo;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourcePolicyAssignment;
import com.galvarex.analytics.datareceiver.AlternativeMetricDataReceiver;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.action.schedule.EnqueuedActionSchedule;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.PolicyIdInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.PopulationRuleIndex;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.ProblemSymptomPolicyInfo;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil.SymptomAssignmentInfo;
import com.vmware.vcops.analytics.alertdef.TSIIdentifier;
import com.vmware.vcops.analytics.alertdef.TsiResourceInfo;
import com.vmware.vcops.analytics.policy.PolicyCacheHolder;
import com.vmware.vcops.analytics.policy.PolicyCacheUpdate;
import com.vmware.vcops.analytics.symptomdef.AllAllBadgeSymptom;
import com.vmware.vcops.analytics.symptomdef.BadgeSymptomRelation;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeRegionInfo;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingCacheListener;
import com.vmware.vcops.analytics.symptomdef.PolicySymptomCondition;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionCacheListener;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.common.info.GemfireInfo;
import com.vmware.vcops.platform.capacity.CapacityComputationWorkItem;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;
import com.vmware.vcops.platform.common.IRawDataForwarder;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.DefaultCacheListener;
import com.vmware.vcops.platform.gemfire.DisconnectionCacheListener;
import com.vmware.vcops.platform.gemfire.ForwardDataPartitioner;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.LoggingCacheListener;
import com.vmware.vcops.platform.gemfire.SecureCacheFactory;
import com.vmware.vcops.platform.gemfire.regionkeys.RegionKeyForwardData;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricData;
import com.vmware.vcops.platform.utils.ConfigUserUtils;
import com.vmware.vcops.platform.utils.ConfigUserUtils.ConfigUserCredentails;
import com.vmware.vcops.platform.utils.HttpsRequester;
import com.vmware.vcops.platform.utils.HttpsRequester.HTTPSResponse;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang.StringUtils;
import org.apache.geode.GemFireConfigException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.CacheWriter;
import org.apache.geode.cache.CacheWriterException;
import org.apache.geode.cache.DataPolicy;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.EntryOperation;
import org.apache.geode.cache.FixedPartitionAttributes;
import org.apache.geode.cache.FixedPartitionResolver;
import org.apache.geode.cache.PartitionAttributes;
import org.apache.geode.cache.PartitionAttributesFactory;
import org.apache.geode.cache.PartitionResolver;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.Scope;
import org.apache.geode.cache.control.RebalanceOperation;
import org.apache.geode.cache.control.RebalanceResults;
import org.apache.geode.cache.control.ResourceManager;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.cache.server.CacheServer;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.geode.cache.util.CacheWriterAdapter;
import org.apache.geode.distributed.DistributedMember;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Wrapper for service methods of Gemfire
 * 
 */
public class GemfireCommunicator implements IRawDataForwarder {
    protected static final Logger logger = Logger.getLogger(GemfireCommunicator.class);

    /**
     * Consecutive failed attempts connect makes, 5 seconds apart, before it pauses 30 seconds and
     * starts a new round of attempts.
     */
    private static final int ATTEMPT_COUNT = 5;

    /**
     * Fixed at construction. When true, partitioned regions store data on this member and the
     * forward-data regions get a size-limiting cache writer. When false, partitioned regions are
     * created as PARTITION_PROXY accessors with zero local memory.
     */
    private boolean analyticsEnabled;
    /**
     * Notified by ForwardDataListener after each forward-data create; while null, creates go
     * unannounced.
     */
    private MetricDataReceiver metricDataHandler = null;
    /**
     * Notified by AltForwardDataListener; while null, creates in the alt region are logged as
     * errors and otherwise ignored.
     */
    private AlternativeMetricDataReceiver altMetricDataHandler = null;
    
    /**
     * Set by the constructor. createCache builds a new cache only while this is null, which after
     * construction happens only once close has run.
     */
    private Cache            cache                         = null;
    /**
     * Set by createServer or setServer, stopped and cleared by close, and reported by
     * getGemfireInfo.
     */
    private CacheServer      server                        = null;

    /**
     * Neutral partition attributes (no colocation, no resolver, zero redundancy) that
     * getPartitionRegionFactory puts on every new partition factory; each creator then overrides
     * them with its own attributes before creating the region.
     */
    private PartitionAttributes<?, ?>	     defaultAttrs;
    
    /**
     * Anchor of colocation: keyed by resource id. Every region that names its full path in
     * setColocatedWith keeps a given resource's data in the same bucket on the same member, so
     * this region must exist before any of them is created.
     */
    private Region<Integer, ResourceCache>   resourceCacheRegion         = null;
    /**
     * Keyed by the string form of RegionKeyForwardData, built from air id and resource id, so a
     * resolver can recover the resource id and colocate each entry with its resource.
     */
    private Region<String, ForwardData>      forwardDataRegion             = null;
    private Region<String, ForwardData>      forwardDataAltRegion          = null;
    /**
     * Used as a set of resource ids: the value always equals the key, and only key presence is
     * read.
     */
    private Region<Integer, Integer>         notLoadedResourceRegion       = null;
    private Region<Integer, Collection<DTObject>> dtObjectsCacheRegion;
    /**
     * Replicated by name, with SettingsCacheListener attached in addition to the standard
     * listeners.
     */
    private Region<String, Properties>       managedSettings               = null;
    private Region<String, Integer>          sysAttributesKeyIdRegion      = null;

    private Region<UUID, ResourceRelationshipInfo> resourceRelationshipRegion = null;
    /**
     * Partitioned and colocated with the resource cache region, unlike the replicated relationship
     * and policy lookup regions around it.
     */
    private Region<Integer, ResourcePolicyAssignment> policyAssignmentRegion = null;
    private Region<UUID, Boolean> customGroupPolicyUpdateRegion = null; 
    private Region<UUID, PolicyLookUpInfo> reversePolicyLookupRegion = null;

    private Region<String, PolicyCacheHolder> policyRegion  = null;
    private Region<String, PolicyCacheUpdate> policyUpdateRegion  = null;

    // the old alert definitions changed to new alarm definitions
    private Region<String, AlertEvaluationPlanData> alertDefinitionRegion = null;
    private Region<String, AlertDefinitionData>alertDefinitionRegionOld = null;
    /**
     * Replicated; created through createRegion with DeletedAlertDefCacheListener from
     * AlertDefinitionCache attached.
     */
    private Region<String, AlertDefinitionData> deletedAlertDefsRegion = null;
    // the old symptom definitions changed to new symptom definition
    private Region<String, SymptomDefinitionInfo> symptomDefinitionRegion = null;
    private Region<String, SymptomDefinitionData> symptomDefinitionRegionOld = null;
    /**
     * Replicated; created through createRegion with DeletedSymptomDefCacheListener from
     * SymptomDefinitionCache attached.
     */
    private Region<String, SymptomDefinitionData> deletedSymptomDefsRegion = null;

    private Region<Integer, ViolationList> resourceViolationRegion = null;  // not in persistent storage
    private Region<String, BadgeSymptomRelation> badgeSymptomRelationRegion = null;
    private Region<MetricKey, Set<AllAllBadgeSymptom>> metricToAllAllBadgeSymptomRegion = null;
    private Region<UUID, PolicySymptomCondition> symptomConditionRegion = null;
    private Region<UUID, PolicyBadgeRegionInfo> policyBadgeSettingRegion = null;

    /**
     * Partitioned by resource id and colocated with the resource cache region.
     */
    private Region<Integer, SymptomAssignmentInfo> resourceSymptomAssignmentRegion = null;
    //tsi to the list of resource info map
    private Region<Integer, Set<TsiResourceInfo>> tsiResourceRegion;
    /**
     * Partitioned and colocated; each TSIIdentifier key is routed by the resource id it carries.
     */
    private Region<TSIIdentifier, Set<PopulationRuleIndex>> tsiPopulationRuleRegion;
    
    //list of the policy Id which references to a resource
    private Region<Integer, PolicyIdInfo> resourcePolicyIdRegion;
    /**
     * Replicated, unlike the per-resource partitioned regions above it.
     */
    private Region<UUID, ProblemSymptomPolicyInfo> problemPolicyInfoRegion;
    
    /**
     * UUID->CapacityMetricData - used to store current CapacityMetricData for resources
     */
    private Region<UUID, CapacityMetricData> capacityMetricDataRegion; // partitioned colocated with resourceCacheRegion
    
    /** 
     * containing currently running work items.
    Map<GroupId, Map<ResourceId, Workitem> > 
     */
    private Region<String, Map<UUID, CapacityComputationWorkItem>> capacityWorkItemsRegion;  // replicate    
    
    private Region<String, CapacitySelfMonitoringInfo> capacitySelfMonitoringInfoRegion; // replicate

    private Region<Integer, Map<Integer, CapacityDatapoints>> capacityMetricCache = null; // partitioned colocated with resourceCacheRegion
    private Region<Integer, Map<String, Integer>> attributeKeyToIdMappingPerResource = null; //replicated
    private Region<Integer, Set<Integer>> capacityMetricCacheToBeDeletedPerResource= null;//replicated
    
    
    /**
     * Map<ResourceId, Action>
     */
    private Region<Integer, ResourceCacheAction> resourcesToLoadRegion          = null; // partitioned

    private Region<String, RecommendationKVData> recommendationsRegion = null; // recommendations replicate
    private Region<String, List<Long>> whatIfScheduleRegion = null;
    private Region<UUID, EnqueuedActionSchedule> actionScheduleRegion = null;
    /**
     * Always false from the constructor. It is passed to each region factory and, as the
     * statistic-sampling-enabled property, to a cache built by createCache. The fixed-partitioning
     * path in createResourceCacheRegion turns statistics on for that one region regardless.
     */
    private final boolean statisticsEnabled; 
    /**
     * Identity of this member in the distributed system, compared with a bucket's primary owner in
     * getLocalPrimaryResourceCache.
     */
    private DistributedMember        localMemberId;

    /**
     * ctor
     */
    public GemfireCommunicator( Cache cache,  boolean analyticsEnabled) {
    	// Statistics stay off for every region and cache this instance creates, except where a
    	// creator sets them explicitly.
    	this.statisticsEnabled = false;
        this.cache = cache;
        // Reads the member identity from the given cache, so a null cache fails here with
        // NullPointerException.
        this.localMemberId = cache.getDistributedSystem().getDistributedMember();
        // Built once and shared by every partition factory this instance makes.
        this.defaultAttrs = createDefaultPartitionAttributes();
        this.analyticsEnabled = analyticsEnabled;
    }

    /**
     * Tries to connect to gemfire cache and creates the regions
     */
    public void connect(GemfireProperties properties) throws InterruptedException {
        // Returns only after all region creators below run without throwing; an
        // InterruptedException from either sleep is the other way out. Each round makes up to five
        // attempts 5 seconds apart, so a fully failing round takes about 25 seconds plus the
        // 30-second pause before the next round.
        while (true) {
            // Reset at the start of each round, so failures never add up across rounds.
            int attempts = 0;
            while (attempts < ATTEMPT_COUNT) {
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info("Connecting to gemfire ... Attemp " + (attempts + 1) + " of " + ATTEMPT_COUNT);
                    }
                    // With the cache passed to the constructor this only logs; it builds a cache
                    // only when the field is null.
                    createCache(properties);
                    
                    // THE ORDER IS VERY IMPORTANT - the resource cache region must exist before the regions co-located with it
                    createResourceCacheRegion();
                    // Every creator returns early when its field is already set, so a retry after
                    // a failure partway through creates only the regions still missing.
                    createResourceCacheColocatedRegions();  // partition co-located with resourceCacheRegion
                    createSystemAttributesKeyIdRegion(); //replicate
                    createResourceRelationshipRegion();
                    createPolicyRegion();
                    createReversePolicyLookupRegion();
                    createGroupPolicyUpdateRegion();
                    createManagedSettingsRegion();
                    createAlertDefinitionRegion();
                    createOldAlertDefinitionRegion();
                    createSymptomDefinitionRegion();
                    createOldSymptomDefinitionRegion();
                    createBadgeSymptomRelationRegion();
                    createMetricToAllAllBadgeSymptomRegion();
                    createSymptomConditionRegion();
                    createPolicyBadgeSettingRegion();

                    // These and the capacity metric data region below read resourceCacheRegion's
                    // full path, so they depend on the resource cache region created earlier in
                    // the same pass.
                    createTsiResourceRegion(); // partitioned co-located
                    createTsiPopulationRuleRegion(); // partitioned co-located
                    
                    createProblemPolicyInfoRegion(); // replicated
                    
                    createCapacityMetricDataRegion(); //partitioned colocated
                    createCapacityWorkItemsRegion(); //replicated
                    
                    createResourceViolationRegion(); //replicated
                                       
                    createRecommendationRegion();
                    
                    createCapacitySelfMonitoringInfoRegion();

                    createAttributeKeyToIdMappingPerResource();
                    createCapacityCacheRegionPerResourceToBeDeleted();
                    createWhatIfScheduleRegion();
                    createActionScheduleRegion();
                    // Reached only when no creator threw, which leaves both retry loops for good.
                    return;
                } catch (Exception e) {
                    // The full stack trace is logged only at INFO level; otherwise just the
                    // message goes to the error log.
                    if (logger.isInfoEnabled()) {
                        logger.info("Can not connect to gemfire", e);
                    } else {
                        logger.error("Can not connect to gemfire. The reason is " + e.getMessage());
                    }
                    attempts++;
                    // Waits 5 seconds between attempts; an interrupt propagates out of connect.
                    Thread.sleep(5 * 1000);
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info("Will try again in 30 seconds...");
            }
            // After five failed attempts, pauses 30 seconds, then starts a fresh round with the
            // count back at zero.
            Thread.sleep(30 * 1000);
            // do attempts again
        }
    }
    
    /**
     * Replicated region with GLOBAL scope, so Geode serializes updates across members with
     * distributed locks. It is built directly instead of through getReplicateRegionFactory, so it
     * gets only the debug logging listener and no DisconnectionCacheListener.
     */
    private void createCapacitySelfMonitoringInfoRegion() {
        if (cache != null && this.capacitySelfMonitoringInfoRegion == null) {
            String regionName = "CAPACITY_SELF_MONITORING_METRICS";
            if (logger.isDebugEnabled()) {
                logger.debug("Creating region " + regionName + " ...");
            }
            RegionFactory<String, CapacitySelfMonitoringInfo> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);
            if (logger.isDebugEnabled()) {
                factory.addCacheListener(new LoggingCacheListener());
            }
            factory.setStatisticsEnabled(statisticsEnabled);
            factory.setScope(Scope.GLOBAL);
            this.capacitySelfMonitoringInfoRegion = factory.create(regionName);
            if (logger.isDebugEnabled()) {
                logger.debug("Created region " + regionName + " ...");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized " + regionName + " with data");
            }
        }

    }

    /**
     * Creates the partitioned regions colocated with the resource cache region, which must already
     * exist. The forward-data, alt forward-data, not-loaded, to-load and capacity cache creators
     * skip silently while it is null. The policy assignment, symptom assignment, policy id and DT
     * objects creators read its path directly and throw NullPointerException.
     */
    public void createResourceCacheColocatedRegions() {
        createForwardDataRegion();
        createForwardDataAltRegion();
        createNotLoadedResourceRegion();
        createResourcesToLoadRegion();
        createPolicyAssignmentRegion();
        createResourceSymptomAssignmentRegion();
        createResourcePolicyIdRegion();
        createDTObjectsCacheRegion();
        createCapacityCacheRegion();
    }

    /**
     * Stops the server (if started) and cache
     */
    public synchronized void close() {
        // Stops the server before closing the cache, and clears each field so createServer and
        // createCache can build fresh ones later. Because the method is synchronized, two
        // concurrent calls run one after the other and the second sees the cleared fields.
        if (server != null && server.isRunning()) {
            server.stop();
            server = null;
        }

        if (cache != null && !cache.isClosed()) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Method of IRawDataForwarder interface. Sends the list of forward data objects to primary region FORWARD_DATA_REGION
     */
    public void sendForwardData(Collection<ForwardData> forwardDataList) throws NotEnoughBufferSpace {
        // Keys each item by the string form of its air id and resource id and writes the whole
        // batch with one putAll. Two items with the same pair in one batch collapse to the later
        // one. A CacheWriterException, such as a rejection by the per-member limit writer
        // installed in createForwardDataRegion, becomes NotEnoughBufferSpace.
        try {
            Map<String, ForwardData> forwardDataMap = new HashMap<String, ForwardData>();
            for (ForwardData fd : forwardDataList) {
                RegionKeyForwardData key = new RegionKeyForwardData(fd.getAirId(), fd.getResourceId());
                forwardDataMap.put(key.toString(), fd);
            }
            this.forwardDataRegion.putAll(forwardDataMap);
        } catch (CacheWriterException e) {
            throw new NotEnoughBufferSpace(e);
        }
    }

    /**
     * Uses create rather than put, so an existing entry under the same key is not overwritten;
     * Geode reports that case with EntryExistsException, which is not caught here. Only the
     * writer's CacheWriterException is turned into NotEnoughBufferSpace.
     */
    public void sendForwardDataAlt(ForwardData forwardData) throws NotEnoughBufferSpace {
        try {
            RegionKeyForwardData regionKey = new RegionKeyForwardData(forwardData.getAirId(), forwardData.getResourceId());
            String key = regionKey.toString();
            forwardDataAltRegion.create(key, forwardData);
        } catch (CacheWriterException e) {
            throw new NotEnoughBufferSpace(e);
        }
    }

    /**
     * View of only those entries whose primary bucket is hosted on this member; the forward-data
     * writer counts this view against its limit.
     */
    public Region<String, ForwardData> getLocalPrimaryForwardData() {
        return PartitionRegionHelper.getLocalPrimaryData(forwardDataRegion);
    }

    public Region<String, ForwardData> getLocalPrimaryForwardDataAlt() {
        return PartitionRegionHelper.getLocalPrimaryData(forwardDataAltRegion);
    }

    /**
     * Includes redundant copies held here as well as primaries, so with redundancy above zero it
     * can show entries another member is primary for.
     */
    public Region<String, ForwardData> getLocalForwardData() {
        return PartitionRegionHelper.getLocalData(forwardDataRegion);
    }

    public Region<String, ForwardData> getLocalForwardDataAlt() {
        return PartitionRegionHelper.getLocalData(forwardDataAltRegion);
    }

    /**
     * Reads through the whole partitioned region, so the value may come from another member.
     */
    public ForwardData getForwardData(String key) {
        return forwardDataRegion.get(key);
    }

    /**
     * Returns the removed value, or null when the key was absent or the removal threw; failures
     * are logged and never propagated.
     */
    public ForwardData removeForwardData(String key) {
        ForwardData previousValue = null;

        String name = "FORWARD_DATA_REGION";
        try {
            logger.debug("Destroying the entry[key = " + key + "] from region " + name);
            previousValue = forwardDataRegion.remove(key);
            logger.debug("Done.");
        } catch (Exception e) {
            logger.error("Failed to delete entry[key = " + key + "] from region " + name, e);
        }
        return previousValue;
    }

    /**
     * The value mirrors the key because only membership matters; adding an id twice just
     * overwrites the same entry.
     */
    public void addResourceToNotLoaded(Integer resourceId) {
        notLoadedResourceRegion.put(resourceId, resourceId);
    }

    public boolean isResourceNotLoaded(Integer resourceId) {
        return notLoadedResourceRegion.containsKey(resourceId);
    }

    /**
     * Same contract as removeForwardData: null for an absent id or for a failure, which is logged.
     */
    public Integer removeResourceFromNotLoaded(Integer resourceId) {
        Integer previousValue = null;

        String name = "NOT_LOADED_RESOURCE_REGION";
        try {
            logger.debug("Destroying the entry[key = " + resourceId + "] from region " + name);
            previousValue = notLoadedResourceRegion.remove(resourceId);
            logger.debug("Done.");
        } catch (Exception e) {
            logger.error("Failed to delete entry[key = " + resourceId + "] from region " + name, e);
        }
        return previousValue;
    }
    
    /**
     * Stores the resourceId in the pre-defined region. Added until it is loaded in RC, after which it is removed
     * @param resourceId the resource to be loaded
     * @param action how the resource will be loaded
     */
    public void addResourceToLoadRegion(Integer resourceId, ResourceCacheAction action) {
        // A later call for the same id replaces the pending action, so only the last action per
        // resource is kept.
        resourcesToLoadRegion.put(resourceId, action);
    }
    
    /**
     * Whether the resource is currently waiting to be removed/loaded in RC. It is specified when the resource is added to the region, while it is removed after it is loaded in RC
     * @param resourceId
     * @return true if the resource currently is in the to be loaded region
     */
    public boolean isResourceInLoadRegion(Integer resourceId) {
        return resourcesToLoadRegion.containsKey(resourceId);
    }
    
    /**
     * Returns the live region itself, so callers iterate and change the shared data directly.
     */
    public Region<Integer, ResourceCacheAction> getToLoadResources() {
        return resourcesToLoadRegion;
    }

    public Region<String, CapacitySelfMonitoringInfo> getCapacitySelfMonitoringInfoRegion() {
        return capacitySelfMonitoringInfoRegion;
    }

    /**
     * Removes all given ids in one bulk operation. Failures are logged and not rethrown, so
     * callers cannot tell whether the ids were removed.
     */
    public void removeResourcesFromToLoadRegion(Set<Integer> resourceIds) {
        String name = "RESOURCES_TO_LOAD_REGION";
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Destroying the entries with keys = " + CommonUtils.getStringContentForCollection(resourceIds)
                        + " from region " + name);
            }
            resourcesToLoadRegion.removeAll(resourceIds);
            logger.debug("Done.");
        } catch (Exception e) {
            logger.error("Failed to delete entries with keys = " + CommonUtils.getStringContentForCollection(resourceIds)
                    + " from region " + name, e);
        }
    }

    public ForwardData getForwardDataFromAltRegion(String key) {
        return forwardDataAltRegion.get(key);
    }

    /**
     * Alt-region twin of removeForwardData, with the same null result for an absent key or a
     * failure.
     */
    public ForwardData removeAltForwardData(String key) {
        ForwardData previousValue = null;

        String name = "FORWARD_DATA_ALT_REGION";
        try {
            logger.debug("Destroying the entry[key = " + key + "] from region " + name);
            previousValue = forwardDataAltRegion.remove(key);
            logger.debug("Done.");
        } catch (Exception e) {
            logger.error("Failed to delete entry[key = " + key + "] from region " + name, e);
        }
        return previousValue;
    }

    public Region<String, ForwardData> getForwardDataRegion() {
        return this.forwardDataRegion;
    }

    public Region<String, ForwardData> getForwardDataAltRegion() {
        return this.forwardDataAltRegion;
    }

    /**
     * @return local primarily stored resource caches
     */
    public Region<Integer, ResourceCache> getLocalPrimaryResourceCaches() {
        // Local primary view only; copies this member holds as backups for other primaries are
        // left out.
        return PartitionRegionHelper.getLocalPrimaryData(resourceCacheRegion);
    }

    /**
     * @return the resource cache if it is primarily stored locally, otherwise null
     */
    public ResourceCache getLocalPrimaryResourceCache(Integer resourceId) {
        // Asks Geode which member is primary for the key's bucket. Returns null when that is
        // another member, or when the helper gives no primary, and never reads remotely. Example:
        // for resource 7 held primarily elsewhere the result is null even if a backup copy sits
        // here.
        DistributedMember primaryMemberId = PartitionRegionHelper.getPrimaryMemberForKey(resourceCacheRegion, resourceId);
        if (this.localMemberId.equals(primaryMemberId)) {
            return resourceCacheRegion.get(resourceId);
        }
        return null;
    }

    /**
     * @return all locally stored resource caches (primary and redundant copies)
     */
    public Region<Integer, ResourceCache> getLocalResourceCaches() {
        return PartitionRegionHelper.getLocalData(resourceCacheRegion);
    }

    
    public Region<UUID, CapacityMetricData> getCapacityMetricDataRegion() {
        return capacityMetricDataRegion;
    }
        
    /**
     * @return the resource to group work items with their status
     */
    public Region<String, Map<UUID, CapacityComputationWorkItem>> getCapacityWorkItemsRegion() {
        // Replicated GLOBAL-scope region whose single key CAPACITY_WORK_ITEMS_KEY is seeded with
        // an empty map by createCapacityWorkItemsRegion.
        return capacityWorkItemsRegion;        
    }
    

    /**
     * Handler to be called when a ForwardData object is added to primary forward data store
     */
    public void setMetricDataHandler(MetricDataReceiver handler) 
                                            throws NullPointerException{
        // There is no null check: passing null turns off notification, because ForwardDataListener
        // tests the field before each call.
        this.metricDataHandler = handler;
    }

    public void setAltMetricDataHandler(AlternativeMetricDataReceiver handler)
                                            throws NullPointerException{
        // Rejects null outright; the listener still checks, since the field is null until this is
        // first called.
        if (handler == null) {
            throw new NullPointerException("Cannot setAltMetricDataHandler: Received NULL");
        }
        this.altMetricDataHandler = handler;
    }

    public void setServer(CacheServer server) {
        // Replaces the reference without stopping a server already held; close stops whichever one
        // is stored last.
        this.server = server;
    }

    public void rebalanceResourceCaches() throws CancellationException, InterruptedException {
        // Skips the rebalance when the resource cache region holds no entries. The rebalance
        // started below is not limited to one region, so it covers every partitioned region in the
        // cache, and getResults blocks until it finishes or is cancelled.
        if(resourceCacheRegion.size() > 0) {
            if (logger.isInfoEnabled()) {
                logger.info("Resource cache rebalance started...");
            }
    
            ResourceManager manager = cache.getResourceManager();
            RebalanceOperation op = manager.createRebalanceFactory().start();
    
            RebalanceResults results = op.getResults();
    
            if (logger.isInfoEnabled()) {
                logger.info("Resource cache rebalance finished in " + results.getTotalTime() + "ms. Transfered "
                        + results.getTotalBucketTransferBytes() + " bytes");
            }
        }
    }

    public GemfireInfo getGemfireInfo() {
        // Builds a report of the regions listed below, the event sender's region, the cache server
        // and the loaded properties. Only these regions appear, and any not yet created are
        // skipped by putRegionInfo.
        GemfireInfo info = new GemfireInfo();

        putRegionInfo(info, forwardDataRegion);
        putRegionInfo(info, this.forwardDataAltRegion);
        putRegionInfo(info, resourceCacheRegion);
        putRegionInfo(info, policyRegion);
        putRegionInfo(info, policyUpdateRegion);
        putRegionInfo(info, managedSettings);
        putRegionInfo(info, alertDefinitionRegion);
        putRegionInfo(info, symptomDefinitionRegion);
        putRegionInfo(info, badgeSymptomRelationRegion);
        putRegionInfo(info, metricToAllAllBadgeSymptomRegion);
        putRegionInfo(info, symptomConditionRegion);
        putRegionInfo(info, policyBadgeSettingRegion);
        putRegionInfo(info, resourceSymptomAssignmentRegion);
        putRegionInfo(info, tsiResourceRegion);
        putRegionInfo(info, tsiPopulationRuleRegion);
        putRegionInfo(info, resourcePolicyIdRegion);
        putRegionInfo(info, problemPolicyInfoRegion);
        putRegionInfo(info, capacityMetricDataRegion);
        putRegionInfo(info, capacityWorkItemsRegion);
        putRegionInfo(info, resourceViolationRegion);
        putRegionInfo(info, whatIfScheduleRegion);
        putRegionInfo(info, actionScheduleRegion);

        // Relies on AnalyticsMain.analytics being set; the init param and its event sender are
        // both optional.
        InitParam initParam = AnalyticsMain.analytics.getInitParam();
        if (initParam != null) {
            PlatformEventSender eventSender = initParam.platformEventSender;
            if (eventSender != null) {
                info.putRegionInfo(eventSender.getRegionInfo());
            }
        }

        info.addCacheServerInfo(new GemfireInfo.CacheServerInfo(this.server));

        // Properties are added only once they have been loaded.
        GemfireProperties loadedProperties = GemfireProperties.getLoadedProperties();
        if (loadedProperties != null) {
            info.setProperties(loadedProperties.getProperties());
        }

        return info;
    }

    private void putRegionInfo(GemfireInfo info, Region<?, ?> region) {
        // The null check lets the report be built before or during connect, while some region
        // fields are still null.
        if (region != null) {
            info.putRegionInfo(new GemfireInfo.RegionInfo((Region) region));
        }
    }
    
    /**
     * Builds a cache only when none exists, using the locators and redundancy level in the given
     * properties. Example: for instance name node1 the member is named node1GemfireCache and joins
     * the groups ANALYTICS_GROUP, node1 and LDU_ENTITY_GROUP. A GemFireConfigException is logged
     * with a locator message and rethrown, so connect counts a failed attempt; other exceptions
     * pass through without logging here.
     */
    private void createCache(GemfireProperties gemfireProps) throws Exception {
        try {
            logger.debug("Initializing gemfire cache ...");

            if (cache == null) {


                CacheFactory cacheFactory = new SecureCacheFactory();
                cacheFactory.set("name", PlatformEnvironment.getAnalyticsInstanceName() + "GemfireCache");
                cacheFactory.set("locators", gemfireProps.getLocatorsAsString());
                cacheFactory.set("log-level", "error"); // only errors are logged by gemfire itself
                // groups:
                // all Analytics belongs to ANALYTICS_GROUP
                // each Analytics belongs to the group of its instance name
                // LDU entity group
                cacheFactory.set("groups", "ANALYTICS_GROUP" + "," +
                		PlatformEnvironment.getAnalyticsInstanceName() + "," +
                		"LDU_ENTITY_GROUP");

                // Sampling follows statisticsEnabled, which the constructor sets to false.
                cacheFactory.set("statistic-sampling-enabled", this.statisticsEnabled ? "true" : "false");
                
                // turn off delta propagation when the shard redundancy level is 0 (single-node installations)
                if ( gemfireProps.getShardRedundancyLevel() == 0 ) {
                    cacheFactory.set("delta-propagation", "false");
                }
                
                cache = cacheFactory.create();
            }

            logger.debug("Done.");
        } catch (GemFireConfigException e) {
            logger.error("Error: Cannot connect to locator!: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Adds and starts a cache server only when a cache exists and no server is set yet. It needs
     * GemfireProperties to be loaded, since the port and the optional socket buffer size come from
     * there. An IOException from start, such as a port that cannot be bound, is logged and
     * rethrown.
     */
    public void createServer() throws IOException {
        try {
            if (cache != null && server == null) {
                logger.info("Creating gemfire server " + PlatformEnvironment.getAnalyticsInstanceName() + " ...");

                GemfireProperties loadedProperties = GemfireProperties.getLoadedProperties();

                server = cache.addCacheServer();
                Integer socketBufferSize = loadedProperties.getSocketBufferSize();
                // Overrides the socket buffer only when a size is configured; otherwise Geode's
                // default stays.
                if (socketBufferSize != null) {
                    server.setSocketBufferSize(socketBufferSize);
                }
                server.setPort(loadedProperties.getCacheServerListenPort());
                server.start();

                logger.info("Done. Server is launched on port " + server.getPort());
            }
        } catch (IOException e) {
            logger.error("Failed to launch server: " + e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Serves fixed-partitioned regions in two roles. getRoutingObject picks the bucket, so keys of
     * different types that share a resource id land together. getPartitionName picks which
     * instance's named partition holds that bucket.
     */
    class AnalyticsFixedPartitionResolver implements FixedPartitionResolver {
        public String getName(){
            return "AnalyticsFixedPartitionResolver";
        }
        
        /**
         * Routes entries by resource id; UUID keys are resolved to the resource id using XDB
         */
        public Object getRoutingObject(EntryOperation op) {
            // Forward-data strings route by their embedded resource id, UUIDs by the internal id
            // the local resource data service maps them to, and TSI identifiers by their resource
            // id. Any other key routes by itself, including Integer resource ids, so Integer 42
            // and a forward-data key for resource 42 reach the same bucket.
            if(op.getKey() instanceof String) {
                String key = (String)op.getKey();
                if(RegionKeyForwardData.isInstanceOfThisType(key)) {
                    RegionKeyForwardData fd = RegionKeyForwardData.getFromString(key);
                    return fd.getResourceId();
                }
            } else if (op.getKey() instanceof UUID) {
                UUID key = (UUID)op.getKey();
                IResourceDataCachingService rDataService = 
                    AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
                XDBDocumentID docId = rDataService.getIdByUUID(key.toString());
                if(docId != null) {
                    return docId.getInternalId();
                }
            } else if(op.getKey() instanceof TSIIdentifier) {
                TSIIdentifier key = (TSIIdentifier)op.getKey();
                Integer resId = key.getResourceId();
                if(resId != null) {
                    return resId;
                } 
            } 

            // The fallback covers Integer keys, strings not in forward-data form, UUIDs the data
            // service cannot resolve, and TSI identifiers without a resource id.
            return op.getKey();
        }

        /**
         * Reduces the key to a resource id the same way as getRoutingObject, and also takes
         * Integer keys directly. It then returns the instance id of the first shard state listed
         * for that resource in RESOURCE_TO_SHARD_REGION. Example: resource 42 whose list starts
         * with a state for instance i-2 goes to partition i-2. Returns null when that region or
         * the operation is missing.
         */
        public String getPartitionName(EntryOperation op,
                Set targetPartitions) {
            // Looked up by name on every call, because this class never creates that region.
            Region<Integer, List<ResourceShardState>> resourceShardRegion = cache.getRegion("RESOURCE_TO_SHARD_REGION");
            if( resourceShardRegion == null ||  op == null) {
                return null;
            }
            Integer resourceId = null;
            if( op.getKey() instanceof Integer) {
                resourceId = (Integer)op.getKey();
            } else if(op.getKey() instanceof String) {
                String key = (String)op.getKey();
                if(RegionKeyForwardData.isInstanceOfThisType(key)) {
                    RegionKeyForwardData fd = RegionKeyForwardData.getFromString(key);
                    resourceId = fd.getResourceId();
                }
            } else if( op.getKey() instanceof UUID ) {
                UUID key = (UUID)op.getKey();
                IResourceDataCachingService rDataService = 
                    AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
                XDBDocumentID docId = rDataService.getIdByUUID(key.toString());
                if(docId != null) {
                    resourceId = docId.getInternalId();
                }
            } else if(op.getKey() instanceof TSIIdentifier) {
                TSIIdentifier key = (TSIIdentifier)op.getKey();
                Integer resId = key.getResourceId();
                if(resId != null) {
                    resourceId = resId;
                } 
            } 
            
            if( resourceId != null ) {
                List<ResourceShardState> shardStates =  resourceShardRegion.get(resourceId);
                // Only the first listed shard state decides the owner; later ones are ignored.
                if( shardStates != null && shardStates.get(0) != null ) {
                    return shardStates.get(0).getInstanceId();
                }
            }
            
            //if all fails just return to Master
            return "Master";
        }
        
        /**
         * Holds no resources, so there is nothing to release.
         */
        public void close() {
            
        }
        
    }

    /**
     * Reads the current cluster description from a local HTTPS endpoint, using the maintenance
     * user's credentials and the configured trust store. Returns the distinct, non-empty
     * slice_uuid values in sorted order. Example: entries with slice_uuid b, a, b and an empty
     * value yield [a, b]. A non-200 status throws IllegalStateException, and any other failure,
     * parse errors included, is wrapped in one.
     */
    private List<String> getSliceInstanceIds() {
        List<String> sliceInstanceIds = new ArrayList<String>();
        try {
            ConfigUserCredentails creds = ConfigUserUtils.getMaintenanceUserCredentialsFromCache();
            HttpsRequester requester = new HttpsRequester(creds);
            CaSACertificateStoreConfig certStoreConf = new CaSACertificateStoreConfig();
            requester.addCertificates(certStoreConf.getTrustStoreLocation(), certStoreConf.getTrustStorePassword());
    
            HTTPSResponse response = requester.doHttpGet("https://localhost/casa/deployment/cluster/current");
            // Throwing inside the try still reaches the caller unchanged, because the first catch
            // rethrows IllegalStateException without wrapping it again.
            if (response.responseCode != 200) {
                logger.error("Unexpected response code from CaSA: " + response.responseCode);
                throw new IllegalStateException("Unexpected response code from CaSA: " + response.responseCode);
            } else {
                JSONParser parser = new JSONParser();
                JSONArray json = (JSONArray) parser.parse(new StringReader(response.responseString));
                Iterator iter = json.iterator();
                while (iter.hasNext()) {
                    JSONObject jsonEntry = (JSONObject) iter.next();
                    Object uuid = jsonEntry.get("slice_uuid");
                    // Skips missing, empty and repeated ids; a value that is not a string fails
                    // the cast and is wrapped by the generic catch below.
                    if (uuid != null && !StringUtils.isEmpty((String) uuid) && !sliceInstanceIds.contains((String) uuid)) {
                        sliceInstanceIds.add((String) uuid);
                    }
                } // endwhile iterating over slice IDs
            } // endif normal response code
        } catch (IllegalStateException e) {
            // Rethrown as it is, so the status-code error is not wrapped a second time by the
            // generic handler.
            throw e;
        } catch (Exception e) {
            logger.error("Exception while calling CaSA: " +  e.toString());
            throw new IllegalStateException("Exception while calling CaSA", e);
        }
        // ensure we sort the slice instance IDs - all UIs should end up with the same
        Collections.sort(sliceInstanceIds);
        // The sorted order is identical on every instance, which createResourceCacheRegion depends
        // on when it picks redundancy partners by position.
        return sliceInstanceIds;
    }

    /**
     * Creates the anchor region. Without fixed partitioning it is a plain partitioned region with
     * the configured redundancy and no resolver, so Integer resource ids hash directly. With fixed
     * partitioning, this instance is primary for the partition named by its own process instance
     * id and secondary for the partitions of the next instances in the sorted slice list; query
     * nodes are also primary for Master.
     */
    public void createResourceCacheRegion() {
        if (cache != null && resourceCacheRegion == null) {
            String regionName = "ANALYTICS_RESOURCE_CACHE_REGION";
            // Replaced below when fixed partitioning is on.
            RegionFactory<Integer, ResourceCache> factory = getPartitionRegionFactory();

            logger.debug("Creating region " + regionName + " ...");
            PartitionAttributesFactory<Integer, ResourceCache> paf = new PartitionAttributesFactory<Integer, ResourceCache>();
            // Needs GemfireProperties to be loaded; a null result throws here and connect retries.
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            // Passing null keeps Geode's default local memory when analytics is enabled, and sets
            // it to zero when it is not, which makes this member an accessor.
            setLocalMaxMemoryAttribute(paf, null);

            if (isFixedPartitioningEnabled()) {
                // A fresh factory with an explicit PARTITION data policy and statistics on takes
                // the place of the shortcut-based one.
                factory = cache.createRegionFactory();
                factory.setDataPolicy(DataPolicy.PARTITION);
                factory.setStatisticsEnabled(true);

                // create the primary resource to instance assignment across ALL instances in the slice
                // id of primary resource is this instance
                FixedPartitionAttributes fpa1 = FixedPartitionAttributes.createFixedPartition(PlatformEnvironment.getProcessInstanceId(), true);
                
                // create fixed partitioning for instances to do redundancy
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
                paf.addFixedPartitionAttributes(fpa1);
                // Redundancy level zero needs no partner partitions, so the HTTPS lookup is
                // skipped.
                if (GemfireProperties.getLoadedProperties().getShardRedundancyLevel() > 0) {
                    List<String> sliceInstanceIds = getSliceInstanceIds();
                    // Starts at the instance right after this one in the sorted list; if this
                    // instance is not listed, indexOf gives -1 and the start is position 0.
                    int index = sliceInstanceIds.indexOf(PlatformEnvironment.getProcessInstanceId()) + 1;
                    // Wraps around with modulo. Example: sorted list [A, B, C], this instance C,
                    // redundancy 2: index starts at 3, giving A (3 % 3 = 0) then B (4 % 3 = 1). An
                    // empty list makes the modulo throw ArithmeticException, which connect treats
                    // as a failed attempt.
                    for (int count = 0; count < GemfireProperties.getLoadedProperties().getShardRedundancyLevel(); ++count) {
                        FixedPartitionAttributes fpa = null;
                        fpa = FixedPartitionAttributes.createFixedPartition( sliceInstanceIds.get(index % sliceInstanceIds.size()), false);
                        paf.addFixedPartitionAttributes(fpa);
                        index++;
                    }
                }
                
                // on UI instances, add an assignment for data associated with the Master as Master is primary for all data
                // - hardcode to "Master"
                if (GemfireProperties.getLoadedProperties().isQueryNode()) {
                    FixedPartitionAttributes fpa2 = FixedPartitionAttributes.createFixedPartition("Master", true);
                    paf.addFixedPartitionAttributes(fpa2);
                }
            }
            // The attributes built here replace the defaults set by getPartitionRegionFactory.
            PartitionAttributes<Integer, ResourceCache> attrs = paf.create();
            factory.setPartitionAttributes(attrs);

            resourceCacheRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * Creates the forward-data region colocated with the resource cache region. It is routed by
     * the fixed-partition resolver or by ForwardDataPartitioner, and ForwardDataListener is
     * attached. When analytics is enabled, a cache writer rejects a new entry once this member's
     * local primary view already holds the configured maximum.
     */
    private void createForwardDataRegion() {
        if (cache != null && resourceCacheRegion != null && forwardDataRegion == null) {
            String regionName = "FORWARD_DATA_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, ForwardData> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<String, ForwardData> paf = new PartitionAttributesFactory<String, ForwardData>();
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            } else {
                // Cast to the raw PartitionResolver type to fit the factory's generic parameters.
                paf.setPartitionResolver((PartitionResolver) new ForwardDataPartitioner());
            }
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<String, ForwardData> attrs = paf.create();
            factory.setPartitionAttributes(attrs);

            // Attached whether or not analytics is enabled; the listener itself checks whether a
            // handler is set.
            factory.addCacheListener(new ForwardDataListener());

            if (analyticsEnabled) {
                // The configuration object is captured once, but the limit inside the writer is
                // read on every create, so a changed maximum applies without recreating the
                // region.
                final AnalyticsConfiguration analyticsConfiguration = (AnalyticsConfiguration) AnalyticsMain.analytics
                        .getAnalyticsConfiguration();

                CacheWriter<String, ForwardData> cacheWriter = new CacheWriterAdapter<String, ForwardData>() {

                    // Only creates are checked; updates to an existing key pass without a size
                    // test.
                    @Override
                    public void beforeCreate(EntryEvent<String, ForwardData> event) throws CacheWriterException {
                        int maxNumberOfForwardDataEntries = analyticsConfiguration.getMaxNumberOfForwardData();

                        // A configured maximum of zero turns the check off.
                        if (maxNumberOfForwardDataEntries != 0) {
                            // Counts entries whose primary is on this member, not the whole
                            // region. Example: with a maximum of 1000, 1000 local primaries reject
                            // the create, while 999 let it through and the region may reach 1000.
                            int regionCurrentSize = getLocalPrimaryForwardData().size();
                            if (maxNumberOfForwardDataEntries <= regionCurrentSize) {
                                String msg = "FORWARD_DATA_REGION region exceed the maximum number (" + maxNumberOfForwardDataEntries
                                        + ") of entries.";
                                logger.warn(msg + " Rejecting put in region " + regionName);
                                // Aborts the create; sendForwardData and sendForwardDataAlt turn
                                // this into NotEnoughBufferSpace.
                                throw new CacheWriterException(msg);
                            }
                        }
                    }
                };
                factory.setCacheWriter(cacheWriter);
            }

            this.forwardDataRegion = factory.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }
    }

    /**
     * Same layout as the forward-data region, but with AltForwardDataListener and a writer that
     * counts the alt region's own local primaries against the same configured maximum.
     */
    private void createForwardDataAltRegion() {
        if (cache != null && resourceCacheRegion != null && this.forwardDataAltRegion == null) {
            String regionName = "FORWARD_DATA_ALT_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, ForwardData> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<String, ForwardData> paf = new PartitionAttributesFactory<String, ForwardData>();
            
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            } else {
                paf.setPartitionResolver((PartitionResolver) new ForwardDataPartitioner());
            }

            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<String, ForwardData> attrs = paf.create();
            factory.setPartitionAttributes(attrs);

            factory.addCacheListener(new AltForwardDataListener());

            if (analyticsEnabled) {
                final AnalyticsConfiguration analyticsConfiguration = (AnalyticsConfiguration) AnalyticsMain.analytics
                        .getAnalyticsConfiguration();

                CacheWriter<String, ForwardData> cacheWriter = new CacheWriterAdapter<String, ForwardData>() {

                    @Override
                    public void beforeCreate(EntryEvent<String, ForwardData> event) throws CacheWriterException {
                        int maxNumberOfForwardDataEntries = analyticsConfiguration.getMaxNumberOfForwardData();

                        if (maxNumberOfForwardDataEntries != 0) {
                            int regionCurrentSize = getLocalPrimaryForwardDataAlt().size();
                            if (maxNumberOfForwardDataEntries <= regionCurrentSize) {
                                String msg = "FORWARD_DATA_REGION region exceed the maximum number (" + maxNumberOfForwardDataEntries
                                        + ") of entries.";
                                logger.warn(msg + " Rejecting put in region " + regionName);
                                throw new CacheWriterException(msg);
                            }
                        }
                    }
                };
                factory.setCacheWriter(cacheWriter);
            }

            this.forwardDataAltRegion = factory.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }
    }

    /**
     * Partitioned set of resource ids colocated with the resource cache region. In default mode
     * there is no resolver, so each Integer key hashes to the same bucket as that resource's cache
     * entry.
     */
    private void createNotLoadedResourceRegion() {
        if (cache != null && resourceCacheRegion != null && notLoadedResourceRegion == null) {
            String regionName = "NOT_LOADED_RESOURCE_REGION";

            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<Integer, Integer> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<Integer, Integer> paf = new PartitionAttributesFactory<Integer, Integer>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<Integer, Integer> attrs = paf.create();
            factory.setPartitionAttributes(attrs);

            this.notLoadedResourceRegion = factory.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }
    }

    /**
     * Same shape as the not-loaded region, holding the pending ResourceCacheAction per resource
     * id.
     */
    private void createResourcesToLoadRegion() {
        if (cache != null && resourceCacheRegion != null && resourcesToLoadRegion == null) {
            String regionName = "RESOURCES_TO_LOAD_REGION";
            
            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<Integer, ResourceCacheAction> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<Integer, ResourceCacheAction> paf = new PartitionAttributesFactory<Integer, ResourceCacheAction>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<Integer, ResourceCacheAction> attrs = paf.create();
            factory.setPartitionAttributes(attrs);

            this.resourcesToLoadRegion = factory.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }
    }

    /**
     * Colocated with the resource cache region and reads its full path without a null check, so
     * the anchor region must already exist.
     */
    private void createResourceSymptomAssignmentRegion() {
        if (cache != null && resourceSymptomAssignmentRegion == null) {
            PartitionAttributesFactory<Integer, SymptomAssignmentInfo> paf = new PartitionAttributesFactory<Integer, SymptomAssignmentInfo>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            setLocalMaxMemoryAttribute(paf, null);

            String regionName = "RC_SYMPTOM_ASSIGNMENT_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<Integer, SymptomAssignmentInfo> factory2 = getPartitionRegionFactory();
            PartitionAttributes<Integer, SymptomAssignmentInfo> attrs = paf.create();
            factory2.setPartitionAttributes(attrs);
            resourceSymptomAssignmentRegion = factory2.create(regionName);

            logger.debug("Done.");
        }

    }

    /**
     * Per-resource policy assignments in the same colocated, resource-keyed layout, with a
     * resolver only under fixed partitioning.
     */
    private void createPolicyAssignmentRegion() {
        if (cache != null && policyAssignmentRegion == null) {
            String regionName = "POLICY_ASSIGNMENT_REGION";

            logger.debug("Creating region " +  regionName + " ...");

			PartitionAttributesFactory<Integer, ResourcePolicyAssignment> paf = new PartitionAttributesFactory<Integer, ResourcePolicyAssignment>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
			if (isFixedPartitioningEnabled()) {
				paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
			}
            setLocalMaxMemoryAttribute(paf, null);
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());

			RegionFactory<Integer, ResourcePolicyAssignment> factory2 = getPartitionRegionFactory();
			PartitionAttributes<Integer, ResourcePolicyAssignment> attrs = paf
					.create();
			factory2.setPartitionAttributes(attrs);

			this.policyAssignmentRegion = factory2
					.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }
    }
    
    /**
     * Same colocated, resource-keyed layout for the policy ids that reference each resource.
     */
    private void createResourcePolicyIdRegion() {
        if (cache != null &&  resourcePolicyIdRegion == null) {
            PartitionAttributesFactory<Integer, PolicyIdInfo> paf = new PartitionAttributesFactory<Integer, PolicyIdInfo>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            setLocalMaxMemoryAttribute(paf, null);

            String regionName = "RC_RESOURCE_POLICY_ID_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<Integer, PolicyIdInfo> factory2 = getPartitionRegionFactory();
            PartitionAttributes<Integer, PolicyIdInfo> attrs = paf.create();
            factory2.setPartitionAttributes(attrs);
            resourcePolicyIdRegion = factory2.create(regionName);

            logger.debug("Done.");
        }
        
    }

    /**
     * Same colocated, resource-keyed layout for each resource's DTObject collection.
     */
    private void createDTObjectsCacheRegion() {
        if (cache != null && dtObjectsCacheRegion == null) {
            PartitionAttributesFactory<Integer, Collection<DTObject>> paf = new PartitionAttributesFactory<Integer, Collection<DTObject>>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            setLocalMaxMemoryAttribute(paf, null);

            String regionName = "ANALYTICS_DT_OBJECTS_CACHE_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<Integer, Collection<DTObject>> factory2 = getPartitionRegionFactory();
            PartitionAttributes<Integer, Collection<DTObject>> attrs = paf.create();
            factory2.setPartitionAttributes(attrs);
            dtObjectsCacheRegion = factory2.create(regionName);

            logger.debug("Done.");
        }
    }
    
    /**
     * Replicated through getReplicateRegionFactory, so every member holds a full copy and gets the
     * standard listeners.
     */
    private void createSystemAttributesKeyIdRegion() {
        if (cache != null && sysAttributesKeyIdRegion == null) {
            String regionName = "SYS_ATTRIBUTES_KEY_ID_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, Integer> factory = getReplicateRegionFactory();
            sysAttributesKeyIdRegion = factory.create(regionName);
            logger.debug("Done.");
        }

    }

    /**
     * Replicated relationship information keyed by UUID, with a full copy on every member.
     */
    private void createResourceRelationshipRegion() {
        if (cache != null && resourceRelationshipRegion == null) {
            String regionName = "ANALYTICS_RESOURCE_RELATIONSHP_REGION";

            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<UUID, ResourceRelationshipInfo> factory = getReplicateRegionFactory();
            this.resourceRelationshipRegion = factory.create(regionName);
            logger.debug("Done.");
        }

    }

    /**
     * Creates the policy region and the policy update region independently, each only if still
     * missing, so a pass that failed between them is completed later.
     */
    private void createPolicyRegion() {
        if (cache != null) {
            logger.info("Create policy cache regions:");
            if (policyRegion == null) {
                logger.debug("Creating policy region ...");
                RegionFactory<String, PolicyCacheHolder> factory = getReplicateRegionFactory();
                // Distributed-ack scope makes each update wait for acknowledgement from the other
                // members holding the region.
                factory.setScope(Scope.DISTRIBUTED_ACK);
                policyRegion = factory.create("ANALYTICS_POLICY_REGION");
                logger.debug("Done.");
            }
           
            if (policyUpdateRegion == null) {
                logger.debug("Creating policy update region ...");
                RegionFactory<String, PolicyCacheUpdate> factory = getReplicateRegionFactory();
                factory.setScope(Scope.DISTRIBUTED_ACK);
                policyUpdateRegion = factory.create("ANALYTICS_POLICY_UPDATE_REGION");
                logger.debug("Done.");
            }
            
        }

    }

    /**
     * Replicated settings with SettingsCacheListener added after the standard listeners.
     */
    private void createManagedSettingsRegion() {
        if (cache != null && managedSettings == null) {
            String regionName = "MANAGED_SETTINGS_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, Properties> factory = getReplicateRegionFactory();
            factory.addCacheListener(new SettingsCacheListener());
            managedSettings = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * Creates the alert definition region, adding AlertDefinitionCacheListener only when
     * PersistenceService.isAlarmDBSqlEnabled() is true. It then creates the deleted-definitions
     * region through createRegion with its own listener. The two checks are independent, so either
     * region can be created without the other.
     */
    private void createAlertDefinitionRegion() {
        if (cache != null && alertDefinitionRegion == null) {
            String regionName = "RC_ALERT_DEFINITION_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, AlertEvaluationPlanData> factory = getReplicateRegionFactory();
            if ( PersistenceService.isAlarmDBSqlEnabled() ) {
                factory.addCacheListener(new AlertDefinitionCache.AlertDefinitionCacheListener());
            }
            alertDefinitionRegion = factory.create(regionName);
            logger.debug("Done.");
        }

        if (cache != null && deletedAlertDefsRegion == null) {
            deletedAlertDefsRegion = createRegion("RC_DELETED_ALERT_DEFINITION_REGION", RegionShortcut.REPLICATE, new AlertDefinitionCache.DeletedAlertDefCacheListener());
        }
    }

    /**
     * Replicated region for the AlertDefinitionData type, with the standard listeners only.
     */
    private void createOldAlertDefinitionRegion() {
        if (cache != null && alertDefinitionRegionOld == null) {
            String regionName = "RC_ALERT_DEFINITION_REGION_OLD";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, AlertDefinitionData> factory = getReplicateRegionFactory();
            alertDefinitionRegionOld = factory.create(regionName);
            logger.debug("Done.");
        }
    }
    
    /**
     * Shared helper for regions built from a shortcut: it adds the standard listeners, then the
     * optional extra listener, then the statistics setting. It does not check whether the region
     * exists, so callers test their field first; creating a name that already exists makes Geode
     * throw RegionExistsException.
     */
    private <K, V> Region<K, V> createRegion( String regionName, RegionShortcut regionShortcut,
            CacheListenerAdapter<K, V> listener) {
        logger.debug("Creating region " + regionName + " ...");
        RegionFactory<K, V> factory2 = cache.createRegionFactory(regionShortcut);
        addStandardListeners(factory2);
        if (listener != null) {
            factory2.addCacheListener(listener);
        }
        factory2.setStatisticsEnabled(statisticsEnabled);
        Region<K, V> region = factory2.create(regionName);
        logger.debug("Creating region " + regionName + ": Done.");
        return region;
    }

    /**
     * Creates cache region for keeping SymptomConditions. Now it is replicated
     */
    private void createSymptomConditionRegion() {
        // Replicated, UUID-keyed symptom conditions with SymptomConditionCacheListener attached.
        if (cache != null && symptomConditionRegion == null) {
            String regionName = "RC_SYMPTOM_CONDITION_INFO_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<UUID, PolicySymptomCondition> factory = getReplicateRegionFactory();
            factory.addCacheListener(new SymptomConditionCacheListener());
            
            symptomConditionRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * Creates cache region for policy badge settings
     * It is replicate, not persistent
     */
    private void createPolicyBadgeSettingRegion() {
        // Replicated badge settings per policy UUID with PolicyBadgeSettingCacheListener attached.
        if (cache != null && policyBadgeSettingRegion == null) {
            String regionName = "RC_POLICY_BADGE_SETTING_INFO_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<UUID, PolicyBadgeRegionInfo> factory = getReplicateRegionFactory();
            factory.addCacheListener(new PolicyBadgeSettingCacheListener());

            policyBadgeSettingRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * Creates cache region for keeping SymptomDefinitions. Now it is replicate.
     * 
     */
    private void createSymptomDefinitionRegion() {
        // Mirrors createAlertDefinitionRegion: the listener depends on
        // PersistenceService.isAlarmDBSqlEnabled(), and the deleted-definitions region is created
        // separately through createRegion.
        if (cache != null && symptomDefinitionRegion == null) {
            String regionName = "RC_SYMPTOM_DEFINITION_INFO_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, SymptomDefinitionInfo> factory = getReplicateRegionFactory();
            if ( PersistenceService.isAlarmDBSqlEnabled() ) {
                factory.addCacheListener(new SymptomDefinitionCache.SymptomDefinitionCacheListener());
            }
            symptomDefinitionRegion = factory.create(regionName);
            logger.debug("Done.");
        }

        if (cache != null && deletedSymptomDefsRegion == null) {
            deletedSymptomDefsRegion = createRegion("RC_DELETED_SYMPTOM_DEFINITION_REGION", RegionShortcut.REPLICATE, new SymptomDefinitionCache.DeletedSymptomDefCacheListener());
        }
    }
    
    /**
     * Replicated region for the SymptomDefinitionData type, with the standard listeners only.
     */
    private void createOldSymptomDefinitionRegion() {
        if (cache != null && symptomDefinitionRegionOld == null) {
            String regionName = "RC_SYMPTOM_DEFINITION_INFO_REGION_OLD";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<String, SymptomDefinitionData> factory = getReplicateRegionFactory();
            symptomDefinitionRegionOld = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * not persistent
     */
    private void createResourceViolationRegion() {
        // Replicated violation lists keyed by resource id, with the standard listeners.
        if (cache != null && resourceViolationRegion == null) {
            String regionName = "RESOURCE_VIOLATION_INFO_REGION";

            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<Integer, ViolationList> factory = getReplicateRegionFactory();
            resourceViolationRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * not persistent region for relation between symptoms and badges online calculated from symptom definitions
     */
    private void createBadgeSymptomRelationRegion() {
        // Built through createRegion with no extra listener, so only the standard listeners apply.
        if (cache != null && badgeSymptomRelationRegion == null) {
            badgeSymptomRelationRegion = createRegion("BADGE_SYMPTOM_RELATION_REGION", RegionShortcut.REPLICATE, null);
        }
    }

    /**
     * not persistent
     */
    private void createMetricToAllAllBadgeSymptomRegion() {
        // Replicated, keyed by MetricKey, with the standard listeners.
        if (cache != null && metricToAllAllBadgeSymptomRegion == null) {
            String regionName = "METRIC_BADGE_SYMPTOM_REGION";

            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<MetricKey,Set<AllAllBadgeSymptom>> factory = getReplicateRegionFactory();
            metricToAllAllBadgeSymptomRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }
    
    /**
     * Keys are Integer resource ids. In default mode there is no resolver, so they hash like the
     * anchor region's keys and each set stays beside its resource.
     */
    private void createTsiResourceRegion() {
        if (cache != null && tsiResourceRegion == null) {
            String regionName = "RC_TSI_RESOURCE_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<Integer, Set<TsiResourceInfo>> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<Integer, Set<TsiResourceInfo>> paf = new PartitionAttributesFactory<Integer, Set<TsiResourceInfo>>();
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<Integer, Set<TsiResourceInfo>> attrs = paf.create();
            factory.setPartitionAttributes(attrs);
            tsiResourceRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }
    
    /**
     * Default-mode resolver for the TSI population rule region. It routes each TSIIdentifier by
     * its resource id, so entries share the resource's bucket. A key without a resource id cannot
     * be placed, and the IllegalStateException fails that region operation.
     */
    private class TSIIdentifierPartitioner implements PartitionResolver<TSIIdentifier, Set<PopulationRuleIndex>> {
        public String getName() {
            return this.getClass().getName();
        }
        
        public Serializable getRoutingObject(EntryOperation<TSIIdentifier, Set<PopulationRuleIndex>> operation) {
            TSIIdentifier key = operation.getKey();
            Integer resId = key.getResourceId();
            if(resId != null) {
                return resId;
            } 
            IllegalStateException exception = 
                new IllegalStateException("Don't know how to partition: key = "+key, 
                                          new Exception("Received key of unkown type"));
            throw exception;
        }
        
        public void close() {}
    }

    /**
     * Uses the fixed-partition resolver or TSIIdentifierPartitioner, because TSIIdentifier keys
     * must be reduced to a resource id before colocation with the anchor can work.
     */
    private void createTsiPopulationRuleRegion() {
        if (cache != null && tsiPopulationRuleRegion == null) {
            String regionName = "RC_TSI_POPULATION_RULE_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<TSIIdentifier, Set<PopulationRuleIndex>> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<TSIIdentifier, Set<PopulationRuleIndex>> paf 
                = new PartitionAttributesFactory<TSIIdentifier, Set<PopulationRuleIndex>>();
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            } else {
                paf.setPartitionResolver(new TSIIdentifierPartitioner());
            }
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<TSIIdentifier, Set<PopulationRuleIndex>> attrs = paf.create();
            factory.setPartitionAttributes(attrs);
            tsiPopulationRuleRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }

    /**
     * Replicated, with the standard listeners.
     */
    private void createProblemPolicyInfoRegion() {
        if (cache != null &&  problemPolicyInfoRegion == null) {
            String regionName = "RC_PROBLEM_POLICY_INFO_REGION";
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<UUID, ProblemSymptomPolicyInfo> factory = getReplicateRegionFactory();
            problemPolicyInfoRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }
    /**
     * UUID-keyed capacity data colocated with the resource cache region. UUIDs are translated to
     * internal resource ids by the fixed-partition resolver or by UUIDPartitioner, so each entry
     * lands with its resource.
     */
    private void createCapacityMetricDataRegion(){
        if (cache != null  && resourceCacheRegion != null && capacityMetricDataRegion == null) {
            String regionName = "CAPACITY_METRIC_DATA_REGION";            
            logger.debug("Creating region " + regionName + " ...");
            RegionFactory<UUID, CapacityMetricData> factory = getPartitionRegionFactory();
            PartitionAttributesFactory<UUID, CapacityMetricData> paf = new PartitionAttributesFactory<UUID, CapacityMetricData>();
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            } else {
                paf.setPartitionResolver(new UUIDPartitioner());
            }
            paf.setColocatedWith(resourceCacheRegion.getFullPath());
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<UUID, CapacityMetricData> attrs = paf.create();
            factory.setPartitionAttributes(attrs);
            this.capacityMetricDataRegion = factory.create(regionName);
            logger.debug("Done.");
        }
    }
    
    /**
     * here we have UUID that needs to be converted with XDB
     *
     */
    private class UUIDPartitioner implements PartitionResolver<UUID, CapacityMetricData> {
        /**
         * Routes a UUID by the internal id the local resource data service returns for it, so
         * AnalyticsMain.analytics and its data service container must be available on every routed
         * operation. An unknown UUID throws IllegalStateException, which fails that operation
         * instead of placing the entry in an arbitrary bucket.
         */
        public String getName() {
            return this.getClass().getName();
        }
        
        public Serializable getRoutingObject(EntryOperation<UUID, CapacityMetricData> operation) {
            UUID key = operation.getKey();
            IResourceDataCachingService rDataService = 
                AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            XDBDocumentID docId = rDataService.getIdByUUID(key.toString());
            if(docId != null) {
                return docId.getInternalId();
            } else {
                IllegalStateException exception = new IllegalStateException("Don't know how to partition: key = "+key,  new Exception("Received key of unkown type"));
                throw exception;
            }
        }
        
        public void close() {}
    }
    
    /**
     * Replicated region with GLOBAL scope, created through getReplicateRegionFactory with the
     * standard listeners.
     */
    private void createCapacityWorkItemsRegion() {
        if (cache != null && capacityWorkItemsRegion == null) {
            String regionName = "CAPACITY_WORK_ITEMS_REGION";
            if (logger.isDebugEnabled()) {
                logger.debug("Creating region " + regionName + " ...");
            }
            RegionFactory<String, Map<UUID, CapacityComputationWorkItem>> factory = getReplicateRegionFactory();
            factory.setScope(Scope.GLOBAL);
            this.capacityWorkItemsRegion = factory.create(regionName);
            if (logger.isDebugEnabled()) {
                logger.debug("Created region " + regionName + " ...");
            }
            // Runs only right after this member created the region, so readers find the key.
            // Because the region is replicated, the put replaces any map already stored under that
            // key, including one that came from other members.
            capacityWorkItemsRegion.put("CAPACITY_WORK_ITEMS_KEY", new HashMap<UUID, CapacityComputationWorkItem>());
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized " + regionName + " with data");
            }
        }
    }

    /**
     * Replicated, UUID-keyed policy lookups with distributed-ack scope.
     */
    private void createReversePolicyLookupRegion() {
        if (cache != null && this.reversePolicyLookupRegion == null) {
            String regionName = "REVERSE_POLICY_LOOKUP_REGION";
            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<UUID, PolicyLookUpInfo> factory = getReplicateRegionFactory();
            factory.setScope(Scope.DISTRIBUTED_ACK);
            this.reversePolicyLookupRegion = factory.create(regionName);
            logger.debug("Done Creating region " +  regionName);
        }

    }
    
    /**
     * With analytics enabled it sets a limit only when a size is given, and every caller here
     * passes null, so Geode's default stays. With analytics disabled it sets zero, so the member
     * hosts no buckets and only forwards operations.
     */
    private <S extends Object, T extends Object> void setLocalMaxMemoryAttribute(PartitionAttributesFactory<S, T> paf, Integer sizeInMb) {
    	if(analyticsEnabled){
    		if(sizeInMb != null)
    			paf.setLocalMaxMemory(sizeInMb);
    	} else
    		paf.setLocalMaxMemory(0);
    }
    
    /**
     * Zero redundancy and no colocation or resolver; used only as the starting attributes for
     * partition factories.
     */
    private PartitionAttributes<?, ?> createDefaultPartitionAttributes(){
    	PartitionAttributesFactory<Object, Object> paf = new PartitionAttributesFactory<Object, Object>();
    	paf.setColocatedWith(null);
        paf.setPartitionResolver(null);
        paf.setRedundantCopies(0);
        
    	return paf.create();
    }
    
    /**
     * Three cases. Analytics with fixed partitioning uses a plain factory with an explicit
     * PARTITION policy. Analytics without it uses the PARTITION shortcut. No analytics uses
     * PARTITION_PROXY, an accessor that stores nothing locally. Unlike getReplicateRegionFactory,
     * it adds no listeners.
     */
    private <S extends Object, T extends Object> RegionFactory<S, T> getPartitionRegionFactory(){
    	RegionFactory<S, T> factory = null; 
   		if (analyticsEnabled) {
            if (isFixedPartitioningEnabled()) {
                factory = cache.createRegionFactory();
                factory.setDataPolicy(DataPolicy.PARTITION);
            } else {
                factory = cache.createRegionFactory(RegionShortcut.PARTITION);
            }
   		} else
   			factory = cache.createRegionFactory(RegionShortcut.PARTITION_PROXY);
    	
    	// Placeholder attributes; every caller replaces them with its own before creating the
    	// region.
    	factory.setPartitionAttributes(defaultAttrs);
    	factory.setStatisticsEnabled(statisticsEnabled);
    	
    	return factory;
    }
    
    /**
     * REPLICATE shortcut, plus the statistics setting and the standard listeners.
     */
    private <S extends Object, T extends Object> RegionFactory<S, T> getReplicateRegionFactory(){
    	RegionFactory<S, T> factory = cache.createRegionFactory(RegionShortcut.REPLICATE); 
    	factory.setStatisticsEnabled(statisticsEnabled);
    	addStandardListeners(factory);
    	
    	return factory;
    }
    
    /**
     * The logging listener is added only if debug logging is on when the region is created, so
     * turning debug on later does not add it. DisconnectionCacheListener is always added.
     */
    private <K,V> void addStandardListeners(RegionFactory<K, V> factory) {
        if (logger.isDebugEnabled()) { 
            factory.addCacheListener(new LoggingCacheListener());
        }
        factory.addCacheListener(new DisconnectionCacheListener());
    }

    /**
     * Signals the metric receiver after each create without passing the event, so the receiver
     * gets no key or value. Exceptions are logged and do not leave the listener.
     */
    private class ForwardDataListener extends  DefaultCacheListener<String, ForwardData> {
    	
		@Override
        public void afterCreate(EntryEvent<String, ForwardData> event) {
            try {
                if (metricDataHandler != null)
                    metricDataHandler.onEntryAdded();
            } catch (Exception e) {
                logger.error("Exception occurred while handling forward data creation", e);
            }
        }        
    }

    private class AltForwardDataListener extends  DefaultCacheListener<String, ForwardData> {
    	
			@Override
        public void afterCreate(EntryEvent<String, ForwardData> event) {
            try {
                // Reads the field once into a local, so the null check and the call use the same
                // handler even if setAltMetricDataHandler runs concurrently.
                AlternativeMetricDataReceiver handler = altMetricDataHandler;
                if (handler == null) {
                    logger.error("Received alt metric data, but handler is null");
                    return;
                }
                handler.onEntryAdded();
            } catch (Exception e) {
                logger.error("Exception occurred while handling alt forward data creation", e);
            }            
        }
    }
    
    /**
     * only create the region when not already there
     */
    private void createGroupPolicyUpdateRegion() {
        // Replicated with distributed-ack scope. It is built directly, so it gets the debug
        // logging listener but no DisconnectionCacheListener.
        if (cache != null && customGroupPolicyUpdateRegion == null) {
            String regionName = "GROUP_POLICY_UPDATE_REGION";

            logger.debug("Creating region " +  regionName + " ...");
            RegionFactory<UUID, Boolean> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);
            factory.setScope(Scope.DISTRIBUTED_ACK);
            if (logger.isDebugEnabled()) { 
                factory.addCacheListener(new LoggingCacheListener());
            }
            factory.setStatisticsEnabled(statisticsEnabled);           
            this.customGroupPolicyUpdateRegion = factory.create(regionName);
            logger.debug("Done.");
        }

    }

    /**
     * recreate recommendations caches
     */
    private void createRecommendationRegion() {
        // Built through createRegion with only the standard listeners.
        if (cache != null && recommendationsRegion == null) {
            this.recommendationsRegion = createRegion("RECOMMENDATION_REGION", RegionShortcut.REPLICATE, null);
        }

    }

    /*
     * 
     * containing cached preComputed metrics.
     * Map<ResourceId, Map<metricKey, data> >
     */
    private void createCapacityCacheRegion() {
        // Partitioned and colocated with the resource cache region. Default mode uses no resolver,
        // so Integer resource ids hash like the anchor region's keys.
        if (cache != null && resourceCacheRegion != null && capacityMetricCache == null) {
            String regionName = "CAPACITY_PRECOMPUTATION_CACHE_REGION";
            if (logger.isDebugEnabled()) {
                logger.debug("Creating region "+ regionName + " ...");
            }            
            RegionFactory<Integer, Map<Integer, CapacityDatapoints>> factory = getPartitionRegionFactory();            
            PartitionAttributesFactory<Integer, Map<Integer, CapacityDatapoints>> paf = new PartitionAttributesFactory<Integer, Map<Integer, CapacityDatapoints>>();
            paf.setColocatedWith(resourceCacheRegion.getFullPath());  
            if (isFixedPartitioningEnabled()) {
                paf.setPartitionResolver(new AnalyticsFixedPartitionResolver());
            }
            paf.setRedundantCopies(GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
            setLocalMaxMemoryAttribute(paf, null);
            PartitionAttributes<Integer, Map<Integer, CapacityDatapoints>> attrs = paf.create();
            factory.setPartitionAttributes(attrs);
            capacityMetricCache = factory.create(regionName);
            logger.debug("Done Creating region" + regionName);
            
            
        }
    }
    /**
     * mapping per resource that keeps the mapping between the attribute key and its id
     */
    private void createAttributeKeyToIdMappingPerResource() {
        // Replicated with GLOBAL scope and built directly, so only the debug logging listener can
        // be attached. Each entry maps one resource id to its own attribute-key-to-id table.
        if (cache != null && attributeKeyToIdMappingPerResource == null) {
            String regionName = "RESOURCEID_TO_ATTRIBUTEID";
            if (logger.isDebugEnabled()) {
                logger.debug("Creating region " + regionName + " ...");
            }
            RegionFactory<Integer, Map<String, Integer>> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);
            if (logger.isDebugEnabled()) {
                factory.addCacheListener(new LoggingCacheListener());
            }
            factory.setStatisticsEnabled(statisticsEnabled);
            factory.setScope(Scope.GLOBAL);
            this.attributeKeyToIdMappingPerResource = factory.create(regionName);
            if (logger.isDebugEnabled()) {
                logger.debug("Created region " + regionName + " ...");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized " + regionName + " with data");
            }
        }
       
    }
    /**
     * contains the resourceId that needs to be delete from attributeKeyToIdMappingPerResource and capacityMetricCache
     * when the resourceCache is not containing the resfrenced resourceIds 
     */
    private void  createCapacityCacheRegionPerResourceToBeDeleted() {
        // Same GLOBAL-scope replicated setup, keyed by resource id with a set of integer ids as
        // the value.
        if (cache != null && capacityMetricCacheToBeDeletedPerResource == null) {
            String regionName = "CAPACITY_CACHE_TO_BE_DELETED";
            if (logger.isDebugEnabled()) {
                logger.debug("Creating region " + regionName + " ...");
            }
            RegionFactory<Integer, Set<Integer>> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);
            if (logger.isDebugEnabled()) {
                factory.addCacheListener(new LoggingCacheListener());
            }
            factory.setStatisticsEnabled(statisticsEnabled);
            factory.setScope(Scope.GLOBAL);
            this.capacityMetricCacheToBeDeletedPerResource = factory.create(regionName);
            if (logger.isDebugEnabled()) {
                logger.debug("Created region " + regionName + " ...");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized " + regionName + " with data");
            }
        }
        
    }

    /**
     * Replicated with distributed-ack scope and the standard listeners; each string key holds a
     * list of longs.
     */
    private void createWhatIfScheduleRegion() {
        if (cache != null && whatIfScheduleRegion == null) {
            logger.debug("Creating whatIf schedule region ...");
            RegionFactory<String, List<Long>> factory = getReplicateRegionFactory();
            factory.setScope(Scope.DISTRIBUTED_ACK);
            this.whatIfScheduleRegion = factory.create("WHATIF_SCHEDULE_REGION");
            logger.debug("Done.");
        }
    }

    /**
     * Replicated, UUID-keyed action schedules with distributed-ack scope.
     */
    private void createActionScheduleRegion() {
        if (cache != null && actionScheduleRegion == null) {
            logger.debug("Creating actionSchedule region ...");
            RegionFactory<UUID, EnqueuedActionSchedule> factory = getReplicateRegionFactory();
            factory.setScope(Scope.DISTRIBUTED_ACK);
            this.actionScheduleRegion = factory.create("ACTION_SCHEDULE_REGION");
            logger.debug("Done creating actionSchedule region.");
        }
    }
    public Region<UUID, EnqueuedActionSchedule> getActionScheduleRegion() {
        return actionScheduleRegion;
    }
    public Region<Integer, Set<Integer>> getResourceIdToBeDeletedForCapacityCacheRegion() {
        return this.capacityMetricCacheToBeDeletedPerResource;
    }
    
    public Region<Integer, Map<Integer, CapacityDatapoints>> getCapacityMetricCache() {
        return this.capacityMetricCache;
    }
    
    /**
     * Only the buckets stored on this member, primary and redundant copies alike.
     */
    public Region<Integer, Map<Integer, CapacityDatapoints>> getLocalCapacityMetricCache() {
        return PartitionRegionHelper.getLocalData(this.capacityMetricCache);
    }
    
    /**
     * Reads through the partitioned region; returns null when the resource has no cached entry.
     */
    public Map<Integer, CapacityDatapoints> getCachedCapacityPrecomputationMetrics(Integer resourceId){
        return this.capacityMetricCache.get(resourceId);          
    }
    
    /**
     * Returns the mapping for one resource id, or null when none is stored.
     */
    public Map<String, Integer> getAttributeKeyToIdMappingPerResource(Integer resId) {
        return this.attributeKeyToIdMappingPerResource.get(resId);    
    }
    
    public Region<Integer, Map<String, Integer>> getAttributeKeyToIdMappingPerResource() {
        return attributeKeyToIdMappingPerResource;
    }
    
    /**
     * indicates that the cache instances map buckets to specific data nodes
     * @return
     */
    public boolean isFixedPartitioningEnabled() {
        // Read from the live analytics configuration on every call. Creators call it several times
        // while building one region. A process without analytics (the FSDB node) has none.
        if (AnalyticsMain.analytics != null && ((AnalyticsConfiguration)AnalyticsMain.analytics.getAnalyticsConfiguration())
                .isEnableFixedPartitioningForCache()) {
            return true;
        } 
        // Also the result when AnalyticsMain.analytics is null, so region creators then take the
        // default hashing path.
        return false;
    }
}
