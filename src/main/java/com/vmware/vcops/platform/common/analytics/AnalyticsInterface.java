/*
 * Declares the functions the analytics members serve, each addressed by name through the Gemfire
 * function handler. Methods whose first parameter is an Integer-keyed Map, Set or Integer fit
 * region routing, where the caller splits that argument by key and each member gets its share
 * first, followed by the other arguments unchanged; parameterless methods and those taking only a
 * query object fit calls to a member group. AnalyticsClient requires PlatformResult subtypes for
 * the methods it calls, and computeEffectivePolicy returns nothing.
 */
package com.vmware.vcops.platform.common.analytics;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.controller.AdapterInstanceInfoResult;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.common.stats.ProviderDetails;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;
import com.vmware.vcops.platform.api.model.alertdefinition.AlertDefinitionResult;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefQuerySpec;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.param.CapacityDefinitionPerInstanceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam.DataTypeEnum;
import com.vmware.vcops.platform.api.model.common.param.DataIntervalParam;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.param.MetricStringValuesParam;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.param.RegisterFormulasParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.SparkLineParam;
import com.vmware.vcops.platform.api.model.common.param.SynchronizeResourceShardsParam;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParamForAlert;
import com.vmware.vcops.platform.api.model.common.param.UnregisterFormulasParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.MetricValueConditions;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.api.model.common.result.AnalyticsInstances;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfo;
import com.vmware.vcops.platform.api.model.common.result.CapacityComputationInfoResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionPerInstanceResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityPreComputationInfo;
import com.vmware.vcops.platform.api.model.common.result.CountsResult;
import com.vmware.vcops.platform.api.model.common.result.DTThresholds;
import com.vmware.vcops.platform.api.model.common.result.DataIntervalResult;
import com.vmware.vcops.platform.api.model.common.result.DataPointListResult;
import com.vmware.vcops.platform.api.model.common.result.DistrubutedTaskBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.common.result.FaultsDetailResult;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ForwardDataInfoResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.HealthResult;
import com.vmware.vcops.platform.api.model.common.result.MapResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataAndDTResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDataDecompositionResult;
import com.vmware.vcops.platform.api.model.common.result.MetricDetailsResult;
import com.vmware.vcops.platform.api.model.common.result.MetricHistogramResult;
import com.vmware.vcops.platform.api.model.common.result.MetricStringValuesResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.NotificationPluginResult;
import com.vmware.vcops.platform.api.model.common.result.OverLimitResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricKeyInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsAndProjectionBaseLineResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceTimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcesBreachTimeResult;
import com.vmware.vcops.platform.api.model.common.result.SparkLineResult;
import com.vmware.vcops.platform.api.model.common.result.SymptomDefinitionResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisRootCauseMetricResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.api.model.common.result.RebalanceProgressResult;
import com.vmware.vcops.platform.api.model.common.result.RemoveShardProgressResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceHealthResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePowerStateResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.SetResult;
import com.vmware.vcops.platform.api.model.common.result.ShardBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.common.result.UuidResult;
import com.vmware.vcops.platform.api.model.common.result.UuidsResult;
import com.vmware.vcops.platform.api.model.common.result.VcopsHealth;
import com.vmware.vcops.platform.api.model.common.result.WeatherMapDataResult;
import com.vmware.vcops.platform.api.model.common.result.WorkloadBreachTimeResult;
import com.vmware.vcops.platform.api.model.placement.BalanceStatus;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationQuerySpec;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefQuerySpec;
import com.vmware.vcops.platform.api.model.whatif.result.RelativeRscsResult;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.common.analytics.model.result.AnalyticsDataCountsResult;
import com.vmware.vcops.platform.common.analytics.model.result.BadgeStateResult;
import com.vmware.vcops.platform.common.analytics.model.result.BooleanResult;
import com.vmware.vcops.platform.common.analytics.model.result.LoadCacheResult;
import com.vmware.vcops.platform.common.analytics.model.result.LoadedMetricIdsResult;
import com.vmware.vcops.platform.common.analytics.model.result.PolicyAttributePackageInfosResult;
import com.vmware.vcops.platform.common.analytics.model.result.PolicyAttributePackageResult;
import com.vmware.vcops.platform.common.analytics.model.result.ResourcePolicyMapResult;
import com.vmware.vcops.platform.common.analytics.model.result.ResourcesStateStatusResult;
import com.vmware.vcops.platform.common.analytics.model.result.SystemAlarmMetricIdsResult;
import com.vmware.vcops.platform.common.controller.ActionChangeParam;
import com.vmware.vcops.platform.common.controller.ResourceChangeParam;
import com.vmware.vcops.platform.common.customgroup.GroupMembershipResolveInfos;
import com.vmware.vcops.platform.common.customgroup.GroupsMembershipResolveResult;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;
import com.vmware.vcops.platform.common.sharding.ShardBalancingScheme;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Remote API of the analytics members (served by AnalyticsServer), called as
 * "AnalyticsInterface.method" through the Gemfire function handler, mostly by AnalyticsClient.
 */
public interface AnalyticsInterface {

    /**
     * An operation run on the resource caches a member holds, given as resource id to UUID.
     */
    interface ResourceCacheOperation<T extends PlatformResult> extends Serializable {
        /**
         * Through AnalyticsClient.performOperationOnResources the UUIDs in this map are all null,
         * so an operation used there may rely on the ids only; the interface is Serializable
         * because the operation object itself is sent to the members as an argument.
         */
        T process(Map<Integer, UUID> resourceIds);
    }

    ForwardDataInfoResult getForwardDataInfo();

    SliceResourceCacheResult getSliceResourceCachesInfo();

    /**
     * Its only resource argument is one ResourceKeyUuid, not a routable id map.
     */
    DataPointListResult generateComputedMetricPreview(ResourceKeyUuid key, String expr, long startTime, long endTime, int interval, boolean activeResourcesOnly);

    VcopsHealth getVcopsHealth();

    /**
     * Identifies resources by UUID rather than Integer id, so it does not fit the Integer-keyed
     * routing AnalyticsClient uses; states and impacts are filter sets.
     */
    AlertResult getActiveAlerts(Set<UUID> resourceIds, Set<CommonConstants.AlertStateEnum> states, Set<Alert.AlertImpact> impacts);

    AlertResult cancelAllAlerts();

    /**
     * cancelAlerts takes the alert objects themselves, while cancelEventAlarms just below takes
     * alarm UUIDs.
     */
    AlertResult cancelAlerts(Collection<AlertBase> alerts);

    AlarmResult cancelEventAlarms(Collection<UUID> alarmIds);

    /**
     * AnalyticsClient routes this by the id set and sends isHealthMetricsDisabled as the second
     * argument; the result nests a Long-keyed map of DTMetricInfo under Integer keys.
     */
    GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(Set<Integer> resourceIds, boolean isHealthMetricsDisabled);

    /**
     * This and getAnalyticsInstances take no arguments and are sent by AnalyticsClient to the
     * whole analytics group.
     */
    SystemAlarmMetricIdsResult getSystemAlarmMetricIds();

    /**
     * Both adapter calls take a map from Integer adapter instance id to UUID, the same shape as
     * the resource maps used for routing.
     */
    AdapterInstanceInfoResult getAdapterInstanceInfo(Map<Integer, UUID> adapterInstanceUuids);

    MapResult<UUID, Long> getAdapterLastCollectionTime(Map<Integer, UUID> adapterInstanceUuids);

    WeatherMapDataResult getWeatherMapData(Map<Integer, UUID> resources, long startTime, long endTime);

    MetricHistogramResult getMetricDistributionDensityHistogram(ResourceKeyUuid resourceKeyUuid, MetricKey metricKey, long startTime, long endTime, boolean distribution);

    MetricDataAndDTResult getMetricDataAndDT(ResourceKeyUuid resourceKeyUuid, MetricKey metricKey, long startTime, long endTime, boolean dtEnabled, Long dtInterval, boolean smooth, double smoothPrecision, boolean historicalMode, DTType dtType);

    /**
     * Same Integer-to-ResourceKeyUuid map as getTopNAnalysisOnLatestValue, which AnalyticsClient
     * routes by resource id; all other request settings ride in the param.
     */
    MetricDataAndDTBulkResult getMetricDataAndDTBulk(Map<Integer, ResourceKeyUuid> resources, MetricDataAndDTBulkParam param);

    AnalyticsInstances getAnalyticsInstances();

    /**
     * The three parent-resource methods share cycleNumber and are separate calls on the whole
     * analytics group; only the middle one also takes a level.
     */
    ProcessParentResourcesResult startProcessingParentResources(int cycleNumber);

    PlatformResult processParentResources(int cycleNumber, int level);

    PlatformResult finishProcessingParentResources(int cycleNumber);

    <T extends PlatformResult> T performOperationOnResourceCaches(Map<Integer, UUID> resourceIds, ResourceCacheOperation<T> operation, Class<T> resultType);

    <T extends PlatformResult> T performOperationOnAllResources(ResourceCacheOperation<T> operation, Class<T> resultType);

    /**
     * Takes no arguments; AnalyticsClient picks the receiving member by using a member name as the
     * group.
     */
    PlatformResult rebalanceResourceCaches();

    /**
     * Receives the share of the id-to-action map routed to this member.
     */
    LoadCacheResult loadResourceCaches(Map<Integer, PlatformConstants.ResourceCacheAction> resources);

    /**
     * Each member reports its own state; AnalyticsClient calls it with onMembers and combines the
     * answers itself instead of letting the executor merge them.
     */
    GenericResult<Boolean> isInitialAnalyticsCacheLoadCompleted();

    /**
     * The Integer is the routing key itself: AnalyticsClient sends one resource id as a
     * RegionArgumentKey, and the same holds for getLastTimestamp below.
     */
    Result<Boolean> isResourceActive(Integer resourceId);

    Result<Long> getLastTimestamp(Integer resourceId);

    DistrubutedTaskBalancingSchemeResult getDistributedTaskBalancingScheme();

    PlatformResult rebalanceDistributedTasks(DistributedTaskBalancingScheme balancingScheme);

    /**
     * Both take task names as strings, and AnalyticsClient sends them to one named member.
     */
    PlatformResult stopTasksForRebalance(Collection<String> tasks);

    PlatformResult executeTasksForRebalance(Collection<String> tasks);

    /**
     * The TopN variants differ in input: a single param, an id-keyed map plus metric id for
     * routing, or an alert-specific param.
     */
    TopNAnalysisResult getTopNAnalysis(TopNAnalysisParam param);

    /**
     * Called per member with its share of the map; metricId and param reach each member unchanged.
     */
    TopNAnalysisResult getTopNAnalysisOnLatestValue(Map<Integer, ResourceKeyUuid> resources, Integer metricId, TopNAnalysisParam param);

    TopNAnalysisResult getTopNAnalysisResourceViolation(TopNAnalysisParamForAlert param);

    TopNAnalysisResult getTopNAnalysisMetricAbnormalStates(TopNAnalysisParamForAlert param);

    FaultsDetailResult getFaultsDetail(ResourceKeyUuid resourceKeyUUID);

    ResourcePowerStateResult getResourcePowerStates(Map<Integer, UUID> resourceIdUuids, Set<PlatformConstants.PowerStateEnum> powerStates);

    /**
     * Takes a Set of ids split by the region, unlike the map-shaped calls beside it.
     */
    ResourceHealthResult getCurrentHealthsFromMemory(Set<Integer> resourceIds);

    /**
     * Takes a plain Collection of ids and three filters, one of them a map from badge metric to
     * badge states.
     */
    ResourcesStateStatusResult getResourcesStateStatus(Collection<Integer> resources, Set<CommonConstants.ResourceStatusEnum> resourceStatusFilter, Map<VMConstants.BadgeMetricEnum, ResourceSearchParam.BadgeStates> badgeMetricStateFilter, Set<PlatformConstants.PowerStateEnum> powerStateFilter);

    /**
     * Two overloads: one takes the whole request as ActiveResourceInfoParam, the other spreads it
     * into a routable id-to-UUID map, a filter and a request.
     */
    ActiveResourceInfoResult getActiveResourceInfo(ActiveResourceInfoParam param);

    ActiveResourceInfoResult getActiveResourceInfo(Map<Integer, UUID> resourceIdUuids, ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter, ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest);

    /**
     * AnalyticsClient routes by param.getResourceIds(), so resourceIds is this member's share
     * while the param still lists all ids.
     */
    PlatformResult updateResourceStatuses(Set<Integer> resourceIds, ResourceStatusParam resourceStatusParam);

    /**
     * Nested map: resource id, then UUID, then the metric keys asked for on that resource.
     */
    MetricValuesResult getMetricValuesFromMemory(Map<Integer, Map<UUID, Set<MetricKey>>> resourceToMetricIds, int outdatedCycleCount, boolean fillLocalizedNames);

    MetricValuesResult getMetricValues(Map<Integer, UUID> resources, MetricValuesParam param);

    TransformedDTBulkResult getTransformedDTBulk(Map<Integer, ResourceKeyUuid> resources, MetricDataAndDTBulkParam dtParam,
            DTTransformParam dtTransformParam);

    GenericResult<Integer> getAnalyticsResourceId();

    /**
     * Through AnalyticsClient the resource id repeats event.getResId(), which was used to route
     * the call.
     */
    PlatformResult addEvent(Integer resourceId, EventBase event);

    PlatformResult cacheDTObjects(Map<Integer, DTObjectList> dTObjects);

    /**
     * Looks up by Integer resource and attribute ids plus a DTType, returning the DTObject wrapped
     * in a GenericResult.
     */
    GenericResult<DTObject> retrieveThresholds(Integer resourceId, Integer attributeID, DTType dtType);

    GroupsMembershipResolveResult resolveGroupMembers(GroupMembershipResolveInfos infos);

    /**
     * The only void method here, so a caller gets no result object and errors cannot come back
     * through one.
     */
    void computeEffectivePolicy(Map<UUID, GroupPolicyInfo> groupPolicyInfos);

    /**
     * Policy lookups take resources in three forms: one ResourceKeyUuid, a UUID policy id with a
     * ResourceKindKey, or an id-to-UUID map in getResourcesPolicyIds.
     */
    UuidResult getResourcePolicyId(ResourceKeyUuid resourceId);

    PolicyAttributePackageResult getPolicyAttributePackage(UUID policyId, ResourceKindKey resourceKindKey);

    PolicyAttributePackageResult getPolicySuperMetricPackage(UUID policyId);

    UuidResult getDefaultPolicyId();

    BooleanResult isValidPolicyId(UUID policyId);

    PolicyAttributePackageInfosResult getAttributePackagesInfo(Collection<PolicyResourceKindKey> policyKeys);

    ResourcePolicyMapResult getResourcesPolicyIds(Map<Integer, UUID> resIdToUuid);

    /**
     * registerFormulas and unregisterFormulas take separate param types and report only a
     * PlatformResult.
     */
    PlatformResult registerFormulas(RegisterFormulasParam param);

    PlatformResult unregisterFormulas(UnregisterFormulasParam param);

    RelativeRscsResult getRelativeResources(ResourceKeyUuid rskUuid);

    <T> SetResult<T> getRegionKeySet(String regionName);

    AnalyticsDataCountsResult getDataCounts(Collection<Integer> resourceIds, boolean fetchDTHistoryInfo, Set<DataTypeEnum> dataTypes);

    PlatformResult prepareClusterServicesForShutdown();

    CapacityComputationInfoResult getCapacityComputationInfo();

    /**
     * The Integer first parameter is the routing key: AnalyticsClient puts the adapter instance id
     * there for the add and remove calls and a resource id for removeNDREventsOnAdapterStop, whose
     * second argument is then the adapter instance id.
     */
    PlatformResult addNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents);

    PlatformResult removeNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents);

    PlatformResult removeNDREventsOnAdapterStop(Integer exceptAdInterInstanceId, Integer airId);

    /**
     * Declared with a Boolean result, though AnalyticsClient hands it back as a plain
     * PlatformResult.
     */
    GenericResult<Boolean> isMemberAvailable();

    LoadedMetricIdsResult getLoadedMetricIds(Set<Integer> resourceIds);

    CountsResult<CommonConstants.ResourceStatusEnum> getCountsByStatuses(Set<CommonConstants.ResourceStatusEnum> resourceStatuses);

    /**
     * register takes a force flag that unRegister lacks; both send the credentials as String
     * arguments alongside the adapter id map.
     */
    PlatformResult registerPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password, boolean force);

    PlatformResult unRegisterPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password);

    Result<ProviderDetails> getSelfPDRSProviderDetails();

    MapResult<UUID, UUID> getPythonAdapterIds(Set<UUID> vcAdapterIds);

    MapResult<UUID, BalanceStatus> getContainerBalanceStatus(Map<Integer, UUID> containerUuidMap);

    /**
     * The shard methods take shard names as strings or whole schemes and report through their own
     * result types; removal and rebalancing each have their own progress query.
     */
    ShardBalancingSchemeResult getShardBalancingScheme();

    PlatformResult rebalanceShards(ShardBalancingScheme balancingScheme);

    PlatformResult removeShard(Set<String> sourceShardNames);

    RemoveShardProgressResult getShardRemoveProgress();

    PlatformResult stopShardRebalancing();

    PlatformResult synchronizeResourceShards(SynchronizeResourceShardsParam param);

    RebalanceProgressResult getShardRebalanceProgress();

    AlarmResult cancelAllContributingAlarms();

    PlatformResult checkLicensing();

    PlatformResult configureAlertPlugin(NotificationPlugin plugin);

    PlatformResult deleteAlertPlugin(String pluginId);

    NotificationPluginResult testAlertPlugin(AlertTransmissionConfig alertConfig);

    /**
     * Keyed by LDUID rather than Integer resource id, so it does not fit the Integer-keyed routing
     * of AnalyticsClient.
     */
    ResourceTimeRangeResult getAvailableTimerange(Map<LDUID, Collection<ResourceMetricKeyInfos.ResourceMetricKeyInfo>> lduidToMetricMap);

    /**
     * Takes one resource UUID with a list of values; the next method takes a set of values for
     * each of several UUIDs at once.
     */
    BadgeStateResult getBadgeState(UUID resourceId, Badge badge, List<Double> metricValues);

    BadgeStateResult getResourceBadgeStates(Map<UUID, Set<Double>> resourceMetricValues, Badge badge);

    CapacityDefinitionPerInstanceResult getCapacityDefinitionPerInstanceByMaxWorkLoad(ResourceKeyUuid resourceId, CapacityDefinitionPerInstanceSearchParam workloadAttributeList);

    HealthResult getCurrentWorkloadsFromMemory(Map<Integer, UUID> resources);

    /**
     * getDTThresholds keys by UUID and MetricKey, getDTThresholdsInternal by Integer and Integer;
     * both end in a Long per key and return DTThresholds.
     */
    DTThresholds getDTThresholds(Map<UUID, Map<MetricKey, Long>> metricInfoMap);

    DTThresholds getDTThresholdsInternal(Map<Integer, Map<Integer, Long>> metricInfoMap);

    DataIntervalResult getDataIntervals(DataIntervalParam param);

    /**
     * The time bounds here are boxed Long, unlike the primitive long bounds of the other range
     * methods.
     */
    MetricDataDecompositionResult getDecompositionObject(Map<UUID, Collection<MetricKey>> resourceToMetricKeys, Long startDate, Long endDate, double hardThreshold, boolean isUpper, DataDecomposerParameters parameters);

    /**
     * Takes its range as java.util.Date objects, not epoch longs.
     */
    FiveMinCapacityMetricsResult getFiveMinCapacityDataPoints(UUID resourceUUID, ResourceKindKey resourceKindKey, List<MetricKey> metricKeys, Date startDate, Date endDate);

    /**
     * Resources are grouped by LDUID, and sleepTime is passed as an int beside the time range.
     */
    HealthResult getLastHealthsFromFSDB(Map<LDUID, List<ResourceKeyUuid>> lduidToResourceMap, long startTime, long endTime, int sleepTime);

    MetricDetailsResult getMetricDetails(Map<Integer, Set<MetricKey>> resIdsMetricKeys);

    MetricStringValuesResult getMetricStringValues(MetricStringValuesParam param);

    MapResult<String, String> getOverridingBadgeSymptomDefinitions(Collection<String> allAllBadgeSymptoms);

    CapacityComputationInfo getResourceCapacityComputationState(UUID resourceUuid);

    ResourceMetricsAndProjectionBaseLineResult getResourceMetricsAndProjectionBaseLine(ResourceKeyUuid resourceKeyUuid, Collection<MetricKey> metricKeys, long startTime, long endTime, int predictionDays, boolean predictionBaseLine, DTType dtType, String bestPluginKey);

    CapacityPreComputationInfo getResourcePreComputationInfo(UUID resourceUuid);

    /**
     * Takes a set of ids and two condition objects, one for metric values and one for property
     * values, and answers with UUIDs.
     */
    UuidsResult getResourceUuidsByMetricValues(Set<Integer> resourceIds, MetricValueConditions metricValueConditions, MetricValueConditions propertyValueConditions);

    ResourcesBreachTimeResult getResourcesBreachTime(Map<Integer, ResourceKeyUuid> resources);

    SparkLineResult getSparkLines(Map<Integer, UUID> resourcesIdtoUuid, SparkLineParam param);

    /**
     * Takes alarm UUIDs grouped by resource id and returns string ids grouped by UUID.
     */
    Result<Map<UUID, Set<String>>> getSymptomDefIdsForAlarms(Map<Integer, Set<UUID>> resAlarms);

    TopNAnalysisRootCauseMetricResult getTopNRootCauseMetric(TopNAnalysisParamForAlert param);

    TopNAnalysisResult getTopNRootCauseResources(TopNAnalysisParamForAlert param);

    DataPointListResult getTotalOrNewAlarmsMetricDataForResource(ResourceKeyUuid resourceKeyUuid, long startTime, long endTime, boolean totalAlarms, boolean normalize);

    WorkloadBreachTimeResult getWorkloadBreachTime(ResourceKeyUuid resourceKeyUuid);

    OverLimitResult isOverLimit();

    /**
     * The three query methods each take their own query spec and return a matching result type.
     */
    AlertDefinitionResult queryAlertDef(AlertDefQuerySpec querySpec);

    RecommendationResult queryRecommendations(RecommendationQuerySpec querySpec);

    SymptomDefinitionResult querySymptomDef(SymptomDefQuerySpec querySpec);

    /**
     * The alert ownership and suspension calls share the Integer-to-alert-UUIDs map shape;
     * suspendAlerts adds a duration in minutes, and releaseOwnershipAlertsByOwnerId selects by
     * owner UUID instead.
     */
    AlertResult releaseOwnershipAlerts(Map<Integer, Set<UUID>> resToAlertIds);

    AlertResult releaseOwnershipAlertsByOwnerId(UUID ownerId);

    /**
     * Both controller-listener methods map Integer keys to a map from change param to String.
     */
    PlatformResult sendControllerListenerActionChangeEvent(Map<Integer, Map<ActionChangeParam, String>> actionsEvents);

    PlatformResult sendControllerListenerResourceChangeEvent(Map<Integer, Map<ResourceChangeParam, String>> resourcesEvents);

    AlertResult suspendAlerts(Map<Integer, Set<UUID>> resToAlertIds, int minutes);

    AlertResult takeOwnershipAlerts(Map<Integer, Set<UUID>> resToAlertIds);

    /**
     * Both cache updates take a single definition id as a string.
     */
    PlatformResult updateAlertDefinitionInCache(String alertDefId);

    AlertResult updateExpiredSuspendedAlerts(Map<Integer, Set<UUID>> resToAlertIds);

    PlatformResult updateSymptomDefinitionInCache(String symDefId);
}
