/*
 * Serves one node's analytics calls from the resource caches, Gemfire regions, DT objects and data
 * services held in this process. Each public call usually opens a PlatformTracer through
 * newTracer, ends it and attaches it to the returned result, and reports most failures as error
 * results instead of exceptions. Calls that cover many resources either scan local caches directly
 * or pass a ResourceCacheOperation, defined in the nested classes below, to the AnalyticsClient
 * for the chosen ids. Alert and alarm changes first update resources absent from
 * AnalyticsEngine.getExistingResourceIds() directly in the store, strip those ids from the
 * caller's map, and send only the rest to an operation.
 */
package com.vmware.vcops.analytics;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.util.MetricDataDistributorUtil;
import com.galvarex.analytics.AnalyticsGemfireStatistics;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.analytics.utils.EventAlarmInfo;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.retriever.AlarmService;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.ResourceContribAlarmResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.DataPointListResult;
import com.vmware.vcops.platform.api.model.common.result.ForwardDataInfoResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.VcopsHealth;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;
import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.adapter3.ResourceStatusMap;
import com.galvarex.alive.common.adapter3.config.AlertTransmissionConfig;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.communication.MetricShortInfo;
import com.galvarex.alive.common.controller.AdapterInstanceInfoResult;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.plugins.AlertPluginTestReply;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerListenerActionEventQueueThread;
import com.galvarex.alive.controller.ControllerListenerEventQueueThread;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsStatistics;
import com.galvarex.analytics.capacity.CapacityComputationSelfMonitoringUtil;
import com.galvarex.analytics.data_decomposition.DataDecomposer;
import com.galvarex.analytics.data_decomposition.DataDecomposerConfig;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeCacheMap;
import com.galvarex.analytics.dataobject.CommonDataCache;
import com.galvarex.analytics.dataobject.IProblemSymptomInfo;
import com.galvarex.analytics.dataobject.ProblemAlertManager;
import com.galvarex.analytics.dataobject.ProblemEventInfo;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.galvarex.analytics.plugins.uploadplugins.FileTransmissionWrapper;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.galvarex.analytics.vm.GenericContainerUtils;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.customgroup.ResolveHelper;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskBalancer;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskCleanupMetricKeys;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskRebalanceResourceCache;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.retriever.MetricLastValuesRetriever;
import com.vmware.vcops.analytics.retriever.ResourceInfoRetriever;
import com.vmware.vcops.analytics.retriever.ResourcePowerStateRetriever;
import com.vmware.vcops.analytics.retriever.SparklinesRetriever;
import com.vmware.vcops.analytics.retriever.topn.TopNAnalysisAlertRetriever;
import com.vmware.vcops.analytics.retriever.topn.TopNAnalysisRetriever;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.analytics.statsprovider.StatsProviderManager;
import com.vmware.vcops.analytics.statsprovider.impl.DTProcessUtil;
import com.vmware.vcops.analytics.statsprovider.impl.DTTransformFilterType;
import com.vmware.vcops.analytics.statsprovider.impl.ResourcePair;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderDataUtil;
import com.vmware.vcops.analytics.statsprovider.impl.StatsProviderManagerImpl;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingLocalCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.utils.ComputedMetricRegistrator;
import com.vmware.vcops.analytics.utils.MetricValueConditionEvaluator;
import com.vmware.vcops.analytics.utils.ResourceCacheIterator;
import com.vmware.vcops.analytics.utils.counter.AnalyticsDataCountsCollector;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.stats.DataPoint;
import com.vmware.vcops.common.stats.ProviderDetails;
import com.vmware.vcops.controller.data.utils.ResourceDataConversionUtil;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.retriever.AlarmAlertUtil;
import com.vmware.vcops.controller.retriever.AlertService;
import com.vmware.vcops.controller.retriever.ResourceKindAttributeRetriever;
import com.vmware.vcops.dt.DTProperties;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.licensing.LicensingAnalyticsService;
import com.vmware.vcops.platform.api.CapacityService;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationPlugin;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alertdefinition.AlertDefinitionResult;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefQuerySpec;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.info.CollectorStateInfo;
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
import com.vmware.vcops.platform.api.model.common.result.CollectorStateResult;
import com.vmware.vcops.platform.api.model.common.result.CountsResult;
import com.vmware.vcops.platform.api.model.common.result.DTThresholds;
import com.vmware.vcops.platform.api.model.common.result.DataIntervalResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.DistrubutedTaskBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.common.result.FaultsDetailResult;
import com.vmware.vcops.platform.api.model.common.result.FiveMinCapacityMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.HealthResult;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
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
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;
import com.vmware.vcops.platform.api.model.common.result.RebalanceProgressResult;
import com.vmware.vcops.platform.api.model.common.result.RemoveShardProgressResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceHealthResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricKeyInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsAndProjectionBaseLineResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePowerStateResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceTimeRangeResult;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.api.model.common.result.ResourcesBreachTimeResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.SetResult;
import com.vmware.vcops.platform.api.model.common.result.ShardBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.common.result.SparkLineResult;
import com.vmware.vcops.platform.api.model.common.result.SymptomDefinitionResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisRootCauseMetricResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;
import com.vmware.vcops.platform.api.model.common.result.UuidResult;
import com.vmware.vcops.platform.api.model.common.result.UuidsResult;
import com.vmware.vcops.platform.api.model.common.result.WeatherMapDataResult;
import com.vmware.vcops.platform.api.model.common.result.WorkloadBreachTimeResult;
import com.vmware.vcops.platform.api.model.placement.BalanceStatus;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationQuerySpec;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefQuerySpec;
import com.vmware.vcops.platform.api.model.whatif.result.RelativeRscsResult;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.capacity.selfmonitoring.CapacitySelfMonitoringInfo;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;
import com.vmware.vcops.platform.common.alarm.FaultAlarmInfo;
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
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.common.controller.ResourceChangeParam;
import com.vmware.vcops.platform.common.customgroup.GroupMembershipResolveInfos;
import com.vmware.vcops.platform.common.customgroup.GroupsMembershipResolveResult;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageInfo;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage;
import com.vmware.vcops.platform.common.policy.ResourcePolicyMap;
import com.vmware.vcops.platform.common.sharding.ShardBalancingScheme;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.common.sharding.ShardingManagerClient;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.partition.PartitionRegionHelper;

/**
 * I serve as some api for analytics
 *
 * Analytics server answering metric, health, alarm, adapter instance and weather map queries,
 * each wrapped in a platform tracer.
 *
 * Serves analytics queries for the resources of this node. Each public method opens a tracer named
 * after itself and hands it back on the result. Most methods turn any exception into an error
 * result carrying the message, so callers get a result object rather than a thrown exception.
 *
 * Answers analytics queries from the resource caches and DT objects held in this process. Most
 * public methods start a tracer and report failures as an error message inside the returned result
 * object instead of throwing.
 *
 * Entry point for analytics calls. Every method wraps its work in a tracer and turns any exception
 * into an error result, so callers always get a result object instead of an exception.
 *
 * Answers analytics queries from the alert state held in this node's resource caches. The nested
 * operations only act on resource ids whose cache is local and skip the others.
 *
 * Analytics entry points answered from the resource caches held on this node. Each call measures
 * itself with a PlatformTracer that is attached to its result.
 *
 * Most calls build a tracer, end it before returning, and report failures inside the returned
 * result instead of throwing. resolveGroupMembers, computeEffectivePolicy,
 * getMetricValuesFromMemory, getRelativeResources and getRegionKeySet can still throw to the
 * caller.
 *
 * Provides a layer of abstraction between the proxies for the Data Ingestion and Data Analysis services. This
 * abstraction will normally call the method in the service and also trace the method call for debugging purposes.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

	/**
	 * Static so the nested static operation classes can log through it as well, for example when
	 * CancelAlertsOperation skips a resource whose cache is missing.
	 */
	private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

	/**
	 * Authorization checker supplied by either constructor and exposed through getAuthChecker and
	 * setAuthChecker; it can be replaced after construction.
	 */
	private AuthorizationChecker authChecker;
	
	
	/**
	 * Optional Gemfire statistics collector. It stays null when the one-argument constructor is
	 * used, and collectInternalMetricData then leaves out the Gemfire metrics. When present, it is
	 * initialized lazily against the Gemfire cache on the first collection that finds it
	 * uninitialized.
	 */
	private AnalyticsGemfireStatistics gemfireStats;

	/**
	 * Home LDU id, filled on first use by getHomeLDUId and then reused for every tracer name and
	 * for results that carry the LDU id, such as getForwardDataInfo and isOverLimit.
	 */
	private LDUID lduId;
	
	/**
	 * With this constructor gemfireStats stays null, so internal metric collection reports only
	 * the analytics statistics and the metric key count slice.
	 */
	public AnalyticsServer(AuthorizationChecker authChecker) {
		this.authChecker = authChecker;
	}
	
	/**
	 * Keeps the Gemfire statistics collector so that collectInternalMetricData can add Gemfire
	 * metrics to the slice data; the collector is initialized on first use, not here.
	 */
	public AnalyticsServer(AuthorizationChecker authChecker, AnalyticsGemfireStatistics gemfireStats) {
		this.authChecker = authChecker;
		this.gemfireStats=gemfireStats;
	}

	/**
	 * Tracer names follow "<home LDU id>.<analytics resource name>.AnalyticsServer.<methodName>";
	 * for example, a call with "getVcopsHealth" yields a name ending in
	 * ".AnalyticsServer.getVcopsHealth". Because the name calls getHomeLDUId, the first tracer
	 * created is also what caches the LDU id.
	 */
	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(getHomeLDUId() + "." + PlatformEnvironment.getAnalyticsResourceName()  + "." + 
									AnalyticsServer.class.getSimpleName()+"."+methodName);
	}
	
	/**
	 * Returns TRUE without checking any state, so a caller learns only that the call reached this
	 * server object.
	 */
	@Override
	public Boolean isAvailable(){
		return Boolean.TRUE;
	}
	
	/**
	 * Fetches the home LDU id from the AnalyticsMain singleton on the first call and returns the
	 * cached field afterwards; a later change on the AnalyticsMain side is not picked up once
	 * lduId is set.
	 */
	private LDUID getHomeLDUId() {
		if (lduId == null) {
			lduId = AnalyticsMain.analytics.getHomeLDUId();
		}
		return lduId;
	}
	
	/**
	 * Reports the sizes of the two local forward-data regions the Gemfire communicator returns,
	 * the primary one and the plain local one, tagged with this analytics instance name and the
	 * home LDU id. No try block is used, so a communicator failure reaches the caller.
	 */
	@Override
	public ForwardDataInfoResult getForwardDataInfo() {
		final PlatformTracer tracer = newTracer("getForwardDataInfo");

		ForwardDataInfoResult result = null;
		GemfireCommunicator gemfireCommunicator = AnalyticsMain.analytics.getGemfireCommunicator();
		Region<String, ForwardData> localPrimaryForwardData = gemfireCommunicator.getLocalPrimaryForwardData();
		Region<String, ForwardData> localForwardData = gemfireCommunicator.getLocalForwardData();
		// This assert runs only with -ea; without it, a missing region shows up as a
		// NullPointerException on the size() call below.
		assert(localForwardData != null && localPrimaryForwardData != null);

		// The two sizes are read one after the other without a lock, so they form a snapshot that
		// can already differ from the regions by the time the result is built.
		int primaryDataCount = localPrimaryForwardData.size();
		int localDataCount = localForwardData.size();
		
		ForwardDataInfoResult.ForwardDataInfo forwardDataInfo = new ForwardDataInfoResult.ForwardDataInfo(primaryDataCount, localDataCount);
		ForwardDataInfoResult.ForwardDataSliceInfo sliceInfo = 
				new ForwardDataInfoResult.ForwardDataSliceInfo(PlatformEnvironment.getAnalyticsInstanceName(), forwardDataInfo);

		result = new ForwardDataInfoResult(getHomeLDUId(), sliceInfo);

		result.setTracer(tracer.end());
		return result;
	}
	
	/**
	 * Lists, for this analytics instance, the resource ids whose caches are primary here and,
	 * separately, the ids held locally but not as primary, so a caller can see how caches spread
	 * over members.
	 */
	@Override
	public SliceResourceCacheResult getSliceResourceCachesInfo() {
		final PlatformTracer tracer = newTracer("getSliceResourceCachesInfo");

		SliceResourceCacheResult result = null;
		GemfireCommunicator gemfireCommunicator = AnalyticsMain.analytics.getGemfireCommunicator();
		Map<Integer, ResourceCache> localResourceCaches = gemfireCommunicator.getLocalResourceCaches();
		Map<Integer, ResourceCache> primaryResourceCaches = gemfireCommunicator.getLocalPrimaryResourceCaches();
		assert(localResourceCaches != null && primaryResourceCaches != null);

		// Copies into TreeSets so the key sets can be edited without touching the regions and so
		// the ids come out sorted.
		Set<Integer> localResources = new TreeSet<Integer>(localResourceCaches.keySet());
		Set<Integer> primaryResources = new TreeSet<Integer>(primaryResourceCaches.keySet());
		// After removing the primaries, localResources holds only the non-primary local caches;
		// for example, local {1,2,3} with primary {2} leaves local {1,3} and primary {2}.
		localResources.removeAll(primaryResources);
		
		String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
		String analyticsResourceName = PlatformEnvironment.getAnalyticsResourceName();
		SliceResourceCacheResult.SliceResourceCacheInfo.ResourceCacheInfo resourceCacheInfo =
			new SliceResourceCacheResult.SliceResourceCacheInfo.ResourceCacheInfo(
					analyticsResourceName, primaryResources, localResources);
		SliceResourceCacheResult.SliceResourceCacheInfo sliceResourceCacheInfo = 
			new SliceResourceCacheResult.SliceResourceCacheInfo(analyticsInstanceName, resourceCacheInfo);
		result = new SliceResourceCacheResult(getHomeLDUId(), sliceResourceCacheInfo);
		
		result.setTracer(tracer.end());
		return result;
	}
	
	/**
	 * Evaluates the computed-metric expression for one resource over [startTime, endTime] at the
	 * given interval through MetricDataDistributorUtil. activeResourcesOnly is passed through
	 * unchanged. Any exception becomes an error result carrying only the exception message.
	 */
	@Override
	public DataPointListResult generateComputedMetricPreview(ResourceKeyUuid key, String expr, long startTime,
			long endTime, int interval, boolean activeResourcesOnly) {
		final PlatformTracer tracer = newTracer("generateComputedMetricPreview");
		DataPointListResult result = null;
		
		try {
			DataPointList list = MetricDataDistributorUtil.generateComputedMetricPreview(expr, key,
												startTime, endTime, interval, activeResourcesOnly);
			result = new DataPointListResult(list);
			result.setTracer(tracer);
		} catch (Exception e) {
			result = new DataPointListResult(e.getMessage(), tracer);
		}
		// The tracer is ended after the result already holds it, so the recorded time includes
		// building the result.
		tracer.end();
		
		return result;
	}
	
	/**
	 * Runs VcopsHealthOperation on all resources through the AnalyticsClient; the operation merges
	 * a health value built from each resource's active administrative alerts, starting from color
	 * NONE. The cast relies on the client returning an instance of the class it was given.
	 */
	@Override
	public VcopsHealth getVcopsHealth() {
		final PlatformTracer tracer = newTracer("getVcopsHealth");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		VcopsHealth result = (VcopsHealth)analyticsClient.performOperationOnAllResources(
				new VcopsHealthOperation(), VcopsHealth.class, tracer);
		
		result.setTracer(tracer.end());

		return result;
	}

	/**
	 * Gathers, over all resources, the alarm ids that feed active alerts, keyed by the resource
	 * that raised each alarm. It shares the caller's tracer, so its time counts toward
	 * cancelAllContributingAlarms.
	 */
	private ResourceContribAlarmResult getContributingAlarms(PlatformTracer tracer) {
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		ResourceContribAlarmResult result = 
			(ResourceContribAlarmResult)analyticsClient.performOperationOnAllResources(new GetContributingAlarmsOperation(),
					ResourceContribAlarmResult.class, tracer);
		
		return result;
	}
	
	/**
	 * Targets only the resource ids in resToAlarms' key set; on each target, CancelAlarmsOperation
	 * looks up that resource's alarm set in the same map, so the map and the target set have to
	 * agree.
	 */
	private AlarmResult cancelAlarms(Map<Integer, Set<UUID>> resToAlarms, PlatformTracer tracer) {
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		AlarmResult result = 
			(AlarmResult)analyticsClient.performOperationOnResources(new CancelAlarmsOperation(resToAlarms),
				AlarmResult.class, tracer, resToAlarms.keySet());
		
		return result;
	}
	
	/**
	 * Turns resource UUIDs into internal ids through the local resource data cache, drops UUIDs it
	 * cannot resolve (logged) and those outside the user's allowed set, then runs
	 * GetActiveAlertsOperation on the remaining ids. states and impacts travel with the operation
	 * as filters for ResourceCache.getActiveAlerts.
	 */
	@Override
	public AlertResult getActiveAlerts(Set<UUID> resourceIds, 
			Set<CommonConstants.AlertStateEnum> states, Set<Alert.AlertImpact> impacts) {
		final PlatformTracer tracer = newTracer("getActiveAlerts");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

		Set<Integer> requestResources = new HashSet<Integer>();
		
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();

		// Unlike most calls here, an offline cluster is reported by throwing instead of by an
		// error result.
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}		
		IResourceDataCachingService resourceDataCache =	dataServiceContainer.getLocalResourceDataCachingService();

		// A null allowed set means no per-user restriction is applied; with a non-null set, a
		// resource is kept only if its internal id is in it.
		Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();

		for (UUID resUuid : resourceIds) {
			XDBDocumentID xdbId = resourceDataCache.getIdByUUID(resUuid.toString());
			if (xdbId != null) {
				// skip resources the current user is not allowed to see
				if (allowedResources != null && !allowedResources.contains(xdbId.getInternalId())) {
					continue;
				}
				requestResources.add(xdbId.getInternalId());
			} else {
				logger.error("Failed to convert resource uuid to xdb document id: " + resUuid.toString());
			}
		}
		// With nothing left to query, an empty AlertResult is returned without contacting any
		// node, for example when every UUID was unknown or forbidden.
		if (requestResources.isEmpty()) {
			AlertResult result = new AlertResult();
			result.setTracer(tracer.end());
			return result;
		}
		// A null impact set stays null, so the operation gets no impact names; otherwise each
		// impact is sent as its name string, the form the operation passes to
		// ResourceCache.getActiveAlerts.
		Set<String> impactStrs = null;
		
		if (impacts != null) {
			impactStrs = new HashSet<String>(impacts.size());
			for (Alert.AlertImpact impact : impacts) {
				impactStrs.add(impact.getName());
			}
		}
		AlertResult result = (AlertResult)analyticsClient.performOperationOnResources(
				new GetActiveAlertsOperation(states, impactStrs), 
				AlertResult.class, tracer, requestResources);
		
		result.setTracer(tracer.end());

		return result;
	}
	
	/**
	 * Cancels all contributing alarms.
	 * The result only carries error messages of failed steps.
	 */
	public AlarmResult cancelAllContributingAlarms() {
		final PlatformTracer tracer = newTracer("cancelAllContributingAlarms");
		
		AlarmResult result = new AlarmResult();
		// The method has two steps: first collect the contributing alarm ids per raising resource,
		// then cancel them on the resources that own them. A failure in the first step returns
		// before any alarm is cancelled.
		ResourceContribAlarmResult contribAlarmRslt = getContributingAlarms(tracer);
		if (!contribAlarmRslt.isSucceeded()) {
			result.addErrorMessage("Failed to get contributing alarms from cache: " + contribAlarmRslt.getErrorMessage());
			result.setTracer(tracer.end());
			return result;
		}
		
		Map<Integer, Set<UUID>> resToAlarms = contribAlarmRslt.getResContribAlarms();
		// If nothing contributes, a success result without messages is returned and the cancel
		// step is skipped.
		if (resToAlarms == null || resToAlarms.isEmpty()) {
			result.setTracer(tracer.end());
			return result;
		}
		// Only the error text of this step is copied into the result; the returned AlarmResult
		// lists no cancelled alarms.
		AlarmResult alarmRslt = cancelAlarms(resToAlarms, tracer);
		if (!alarmRslt.isSucceeded()) {
			result.addErrorMessage("Failed to cancel contributing alarms: " + alarmRslt.getErrorMessage());
			result.setTracer(tracer.end());
			return result;
		}
		result.setTracer(tracer.end());

		return result;
	}
	
	/**
	 * Hands CancelAllAlertsOperation to every resource; that operation keeps only resources the
	 * session may cancel alerts on and skips ids without a local cache. The returned result
	 * carries the tracer but no alert list.
	 */
	@Override
	public AlertResult cancelAllAlerts() {
		final PlatformTracer tracer = newTracer("cancelAllAlerts");
		
		AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
		
		AlertResult result = (AlertResult)analyticsClient.performOperationOnAllResources(
				new CancelAllAlertsOperation(), AlertResult.class, tracer);
		
		result.setTracer(tracer.end());

		return result;
	}
	
	/**
	 * Groups the alerts by resource id, cancels those of resources absent from the engine directly
	 * in the alert store, then sends the rest to CancelAlertsOperation. The result merges the
	 * alert-UUID-to-cancel-time maps of both paths. A failed remote step is only logged, so the
	 * caller still gets a success result that holds the direct cancellations.
	 */
	@Override
	public AlertResult cancelAlerts(Collection<AlertBase> alerts) {
		final PlatformTracer tracer = newTracer("cancelAlerts");
		
		// Null or empty input returns an error result before any grouping or store access.
		if (alerts == null || alerts.isEmpty()) {
			String errMsg = "empty set of alerts";
			logger.warn("cancel alerts: " + errMsg);
			return new AlertResult("alertIds must not be null or empty", tracer.end());
		}
		
		Map<Integer, List<AlertBase>> resourceToAlerts = new HashMap<Integer, List<AlertBase>>();
		
		logger.info("cancel alerts: number of alerts to cancel: " + alerts.size());

		// Example: alerts A1 and A2 on resource 7 and A3 on resource 9 give the map {7:[A1,A2],
		// 9:[A3]}.
		for (AlertBase alertBase : alerts) {
			
			Integer resourceId = alertBase.getResourceId();
			
			List<AlertBase> alertBases = resourceToAlerts.get(resourceId);
			if (alertBases == null) {
				alertBases = new ArrayList<AlertBase>();
				resourceToAlerts.put(resourceId, alertBases);
			}
			alertBases.add(alertBase);
		}
		AlertResult result = new AlertResult();
		
		try {
			// This call removes the not-loaded resource ids from resourceToAlerts, so it has to
			// run before the map is turned into UUID sets below. If it throws before its removal
			// step, the map stays whole and every resource is then sent to the operation.
			Map<UUID, Long> cancelledAlerts = cancelAlertsForNotLoadedResources(resourceToAlerts);
			result.addIdCancelTimeMap(cancelledAlerts);
		} catch (Exception e) {
			logger.error("Failed to cancel alerts for not monitored resources", e);
		}		
		
		// Only resources found in the engine remain in the map at this point.
		if (!resourceToAlerts.isEmpty()) {
			Map<Integer, Set<UUID>> resourceToAlertUuids = new HashMap<Integer, Set<UUID>>();

			for (Map.Entry<Integer, List<AlertBase>> entry : resourceToAlerts.entrySet()) {
				Set<UUID> uuids = new HashSet<UUID>();
				for (AlertBase alert : entry.getValue()) {
					// Each alert id is parsed from its string UUID. A malformed string throws
					// IllegalArgumentException, which is outside any try block and so reaches the
					// caller.
					uuids.add(UUID.fromString(alert.getAlertID().getUUID()));
				}
				
				resourceToAlertUuids.put(entry.getKey(), uuids);
			}	

			AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

			// Only the remaining keys are targeted, and on each target the operation reads that
			// resource's UUID set from resourceToAlertUuids.
			AlertResult resultTmp = (AlertResult)analyticsClient.performOperationOnResources(
					new CancelAlertsOperation(resourceToAlertUuids), 
					AlertResult.class, tracer, resourceToAlerts.keySet());
			if (resultTmp.isSucceeded()) {
				result.addIdCancelTimeMap(resultTmp.getIdCancelTimeMap());
			} else {
				logger.warn("cancel alerts: CancelAlertsOperation failed: " + resultTmp.getErrorMessage());
			}
		}
		result.setTracer(tracer.end());
		
		return result;
	}

	/**
	 * Loads persisted alerts by building ALERT document ids from the UUIDs. Store errors are
	 * logged and yield null, which each caller in this class checks the same way as an empty list.
	 * An offline cluster throws.
	 */
	private List<AlertData> retrieveAlerts(Collection<UUID> alertIds) {
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlertDataService alertDataService =
			dataServiceContainer.getAlertShardingClient();

		List<AlertData> alertDataList = null;
				
		try {
			Set<XDBDocumentID> ids = new HashSet<XDBDocumentID>(alertIds.size());
			for (UUID alertId : alertIds) {
				ids.add(PersistenceService.createXDBDocumentID(ObjectType.ALERT, alertId.toString()));
			}
			alertDataList = alertDataService.fetchByIdSet(ids);
		} catch(Exception e) {
			logger.error("Failed to get alerts from db", e);
		}
		
		return alertDataList;
	}
	
	/**
	 * Writes one alert back through the alert sharding client. A store error is logged and not
	 * rethrown, so callers still add the alert to their updated list.
	 */
	private void saveAlert(AlertData alertData) {
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlertDataService alertDataService =
			dataServiceContainer.getAlertShardingClient();
		try {
			alertDataService.update(alertData);
		} catch(Exception e) {
			logger.error("Failed to update alert in db", e);
		}
	}
	
	 /**
	  * For each resource absent from AnalyticsEngine.getExistingResourceIds() that has at least
	  * one alert, cancels its alerts in the store with one shared timestamp. Only when the store
	  * reports success are the AlertBase objects stamped, sent to every alert plugin as cancelled
	  * and recorded in the returned map. All such resource ids are then removed from the caller's
	  * map, whether or not the store call succeeded.
	  */
	 private Map<UUID, Long> cancelAlertsForNotLoadedResources(Map<Integer, List<AlertBase>> resourceToAlerts) {
		
		Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
		
		List<Integer> notLoadedResources = new ArrayList<Integer>();
		Map<UUID, Long> cancelledAlerts = new HashMap<UUID, Long>();
		// One timestamp is taken for the whole batch, so every alert cancelled here reports the
		// same cancel time.
		long curTime = System.currentTimeMillis();

		// No offline check is made here. A null container throws NullPointerException, which
		// cancelAlerts catches and logs before sending all resources to the operation.
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		IAlertDataService alertDataService =
				dataServiceContainer.getAlertShardingClient();
		
		for (Map.Entry<Integer, List<AlertBase>> entry : resourceToAlerts.entrySet()) {
			Integer resourceId = entry.getKey();
			List<AlertBase> toBeCanceledAlerts = entry.getValue();
			// Resources with a null or empty alert list are not added to notLoadedResources, so
			// they stay in the caller's map even when they are not loaded.
			if (!resIds.contains(resourceId) && toBeCanceledAlerts != null && !toBeCanceledAlerts.isEmpty()) {
				notLoadedResources.add(resourceId);
				List<UUID> alertIds = new ArrayList<UUID>();
				for (AlertBase alert : toBeCanceledAlerts) {
					alertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
				}
				if (alertDataService.cancelAlerts(resourceId, alertIds, curTime)) {
					for(AlertBase ab: toBeCanceledAlerts){
						// set cancelTime and status
						ab.setCancelDate(curTime);
						ab.setStatus(2);
						AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(ab);
						cancelledAlerts.put(UUID.fromString(ab.getAlertID().getUUID()), curTime);
					}
				}
			}
		}
		
		// Removing through keySet() edits the caller's map in place; this is how cancelAlerts
		// learns which resources are left.
		if (!notLoadedResources.isEmpty()) {

			resourceToAlerts.keySet().removeAll(notLoadedResources);
		}
		return cancelledAlerts;
	}
	
	/**
	 * rqeust:  cancel alarms.
	 * response: Return set of cancelled alarms.
	 */
	@Override
	public AlarmResult cancelEventAlarms(Collection<UUID> alarmIds) {
		// Alarm ids are turned into per-resource buckets from the stored AlarmData, because the
		// remote operation needs to know, per resource, which ids are faults, which are
		// resource-level events and which are value events on a given metric.
		final PlatformTracer tracer = newTracer("cancelEventAlarms");
		
		if (alarmIds == null || alarmIds.isEmpty()) {
			return new AlarmResult("alarmIds must not be null or empty", tracer.end());
		}
		
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		
		// An offline cluster throws here, while a store failure below is returned as an error
		// result.
		if (dataServiceContainer == null) {
			throw new RuntimeException("Cluster is offline");
		}
		
		IAlarmDataService alarmDataService =
			dataServiceContainer.getAlarmShardingClient();

		// A store failure returns an error result carrying the exception's toString(). Alarm ids
		// with no stored record are simply missing from the list.
		List<AlarmData> alarmDataList = null;
		try {
			Set<XDBDocumentID> ids = new HashSet<XDBDocumentID>(alarmIds.size());
			for (UUID alarmId : alarmIds) {
				ids.add(PersistenceService.createXDBDocumentID(ObjectType.ALARM, alarmId.toString()));
			}
			alarmDataList = alarmDataService.fetchByIdSet(ids);
		} catch(Exception e) {
			return new AlarmResult(e.toString(), tracer.end());
		}
		
		// With no stored alarms there is nothing to group, so an error result is returned rather
		// than an empty success.
		if (alarmDataList == null || alarmDataList.isEmpty()) {
			return new AlarmResult("no alarm found", tracer.end());
		}
		
		// resourceToAlarms holds one EventAlarmInfo per raising resource with three buckets;
		// uuidToAlarm lets the not-loaded path find each AlarmData again by id.
		Map<Integer, EventAlarmInfo> resourceToAlarms = new HashMap<Integer, EventAlarmInfo>();
		Map<UUID, AlarmData> uuidToAlarm = new HashMap<UUID, AlarmData>();
		
		for (AlarmData alarmData : alarmDataList) {
			uuidToAlarm.put(UUID.fromString(alarmData.getId().getUUID()), alarmData);
			Integer resourceId = alarmData.getResourceId().getInternalId();
			EventAlarmInfo eventAlarmInfo = resourceToAlarms.get(resourceId);
			if (eventAlarmInfo == null) {
				eventAlarmInfo = new EventAlarmInfo();
				resourceToAlarms.put(resourceId, eventAlarmInfo);
			}
			
			CommonConstants.EventTypes eventType = alarmData.getType();
			
			SymptomTypeData symptomTypeData = alarmData.getSymptomType();
			
			// fault symptoms are recognized by their classification and subclassification
			Integer classification = symptomTypeData.getClassification();
			Integer subClassification = symptomTypeData.getSubClassification();
			// Both values are unboxed with intValue(), so a symptom type with a null
			// classification throws NullPointerException here, outside any try block. Matching
			// alarms go only into the fault bucket.
			if (classification.intValue() == 12 && subClassification.intValue() == 5) {
				eventAlarmInfo.addFaultEvent(UUID.fromString(alarmData.getId().getUUID()));
				continue;
			}
			
			// Value alarms are keyed by the metric key id taken from the MetricViolation so the
			// operation can cancel them per attribute. Skipped local ones are in uuidToAlarm but
			// in no bucket, so neither path cancels them.
			if (eventType != null && eventType == CommonConstants.EventTypes.VALUE) {
				// local alarms are skipped
				if (alarmData.isLocal() != null && alarmData.isLocal()) {
					continue;
				}
				// metric symptom
				Violation violation = alarmData.getViolation();
				// With assertions off the cast below is unchecked; a violation of another type
				// throws ClassCastException out of the method.
				assert(violation instanceof MetricViolation);
				int attrKeyId = ((MetricViolation)violation).getMetricKeyId();
				eventAlarmInfo.addValueEvent(attrKeyId, UUID.fromString(alarmData.getId().getUUID()));
				continue;
			}

			// Any alarm that is neither a fault nor a value event ends up in the resource-level
			// bucket.
			eventAlarmInfo.addResourceEvent(UUID.fromString(alarmData.getId().getUUID()));
		}
		
		AlarmResult result = new AlarmResult();

		try {
			AlarmService alarmSrv = new AlarmService();
			// This has to run before the remote step: it removes not-loaded resource ids from
			// resourceToAlarms, so the operation reaches only resources that are loaded. If it
			// throws, the map stays whole.
			List<AlarmData> cancelledAlarms = cancelAlarmsForNotLoadedResources(resourceToAlarms, uuidToAlarm);
			result.addAlarms(alarmSrv.createAlarms(cancelledAlarms));
		} catch (Exception e) {
			logger.error("Failed to cancel alarms for not monitored resources", e);
		}		
		
		if (!resourceToAlarms.isEmpty()) {
			AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;

			AlarmResult resultTmp = 
				(AlarmResult)analyticsClient.performOperationOnResources(new CancelEventAlarmsOperation(resourceToAlarms),
				AlarmResult.class, tracer, resourceToAlarms.keySet());

			// A failed remote step adds neither alarms nor an error, so the caller sees success
			// with only the alarms cancelled for not-loaded resources.
			if (resultTmp.isSucceeded()) {
				result.addAlarms(resultTmp.getAlarms());
			}
		}
		result.setTracer(tracer.end());
		
		return result;
	}


    /**
     * For each resource id absent from AnalyticsEngine.getExistingResourceIds(), turns its
     * bucketed alarm ids back into events through AlarmDistributorServer and cancels them as one
     * batch with a shared timestamp. Ids without AlarmData in uuidToAlarm are skipped. Returns
     * those AlarmData and strips the ids from resourceToAlarms, including resources whose event
     * set turned out empty.
     */
    private List<AlarmData> cancelAlarmsForNotLoadedResources(Map<Integer, EventAlarmInfo> resourceToAlarms, Map<UUID, AlarmData> uuidToAlarm) {
        Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
        Set<Integer> notLoadedResources = new HashSet<Integer>();
        List<AlarmData> cancelledAlarms = new ArrayList<AlarmData>();
        long curTime = System.currentTimeMillis();
        for (Map.Entry<Integer, EventAlarmInfo> entry : resourceToAlarms.entrySet()) {
            if (!resIds.contains(entry.getKey())) {
                notLoadedResources.add(entry.getKey());
                Set<EventBase> events = new HashSet<EventBase>();
                for (UUID alarmId : entry.getValue().getAllEventIds()) {
                    AlarmData ad = uuidToAlarm.get(alarmId);
                    if (ad != null) {
                        events.add(AlarmDistributorServer.eventFromAlarm(ad));
                        cancelledAlarms.add(ad);
                    }
                }
                // An empty set skips the distributor call; the resource is still removed from the
                // map afterwards.
                if (!events.isEmpty()) {
                    AlarmDistributorServer.getInstance().cancelAlarms(events, curTime);
                }
            }
        }
        if (!notLoadedResources.isEmpty()) {
            resourceToAlarms.keySet().removeAll(notLoadedResources);
        }
        return cancelledAlarms;
    }

    /*--------------- Alert Operations ------------------------*/

    /**
     * suspend alerts
     */
    public AlertResult suspendAlerts(final Map<Integer, Set<UUID>> resToAlertIds, final int minutes) {
        // Suspends the listed alerts for the given number of minutes. Alerts of not-loaded
        // resources are changed directly in the store and their ids removed from resToAlertIds;
        // the rest go to SuspendAlertsOperation. Alerts and errors from both paths are merged, so
        // the caller's map is changed by this call.
        PlatformTracer tracer = newTracer("suspendAlerts");
        AlertResult result = new AlertResult();
        // If the direct path throws before its removal step, resToAlertIds stays whole and every
        // id is sent to the operation.
        try {
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = suspendAlertsForNotLoadedResources(resToAlertIds, minutes);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to suspend alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new SuspendAlertsOperation(resToAlertIds, minutes), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            // The remote errors are added whether or not the remote step succeeded, so a partial
            // failure on a member shows up next to the alerts that did change.
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * suspendUntil is now plus the minutes; for example, 30 minutes at now = 1,000,000 ms gives
     * 2,800,000 ms. ProblemAlertManager.setAlertSuspended receives the result object and decides
     * per alert whether the change applies; only alerts for which it returns true are saved and
     * returned.
     */
    private AlertActionResult suspendAlertsForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds, int minutes) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                long suspendUntil = currentTime + TimeUnit.MINUTES.toMillis(minutes);
                for (AlertData alertData : alertDatas) {
                    if (ProblemAlertManager.setAlertSuspended(alertData, suspendUntil, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * Shared first step of the direct-store alert paths. It collects the alert ids of resources
     * absent from AnalyticsEngine.getExistingResourceIds() and removes those resources from the
     * caller's map, so the later operation targets only the rest. Example: {5:{a}, 6:{b,c}} with
     * only 6 existing returns {a} and leaves {6:{b,c}}.
     */
    private Set<UUID> getAlertsForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<Integer> resIds = AnalyticsEngine.getExistingResourceIds();
        Set<Integer> notLoadedResources = new HashSet<Integer>();
        Set<UUID> alertsToUpdate = new HashSet<UUID>();
        for (Map.Entry<Integer, Set<UUID>> entry : resToAlertIds.entrySet()) {
            if (!resIds.contains(entry.getKey())) {
                notLoadedResources.add(entry.getKey());
                alertsToUpdate.addAll(entry.getValue());
            }
        }
        if (!notLoadedResources.isEmpty()) {
            resToAlertIds.keySet().removeAll(notLoadedResources);
        }
        return alertsToUpdate;
    }

    /**
     * take alerts ownership
     */
    public AlertResult takeOwnershipAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        // Same two-path shape as suspendAlerts, using TakeOwnershipAlertsOperation for loaded
        // resources; the caller's map loses its not-loaded entries.
        PlatformTracer tracer = newTracer("takeOwnershipAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = takeAlertOwnershipForNotLoadedResources(resToAlertIds);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to take ownership of alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new TakeOwnershipAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Takes ownership in the store for alerts of not-loaded resources. The result object goes into
     * setAlertOwnership so refusals can be recorded there, and its alert list is filled at the
     * end.
     */
    private AlertActionResult takeAlertOwnershipForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    // An alert already owned by the current session is returned as updated without
                    // being saved again; other alerts are saved only when setAlertOwnership
                    // returns true.
                    if (ProblemAlertManager.isOwnedByCurrentSession(alertData)) {
                        // this alert is owned by current session
                        // so add it to be updated
                        alertsUpdated.add(alertData);
                    } else if (ProblemAlertManager.setAlertOwnership(alertData, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * remove alerts ownership
     */
    public AlertResult releaseOwnershipAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        // Same two-path shape as suspendAlerts, using ReleaseOwnershipAlertsOperation for loaded
        // resources and releaseAlertOwnershipForNotLoadedResources for the others.
        PlatformTracer tracer = newTracer("releaseOwnershipAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            AlertActionResult actionResult = releaseAlertOwnershipForNotLoadedResources(resToAlertIds);
            result.addAlerts(alertSrv.createAlerts(actionResult.getAlertDatas()));
        } catch (Exception e) {
            logger.error("Failed to release ownership of alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new ReleaseOwnershipAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            result.addAlerts(resultTmp.getAlerts());
            result.addErrors(resultTmp.getErrors(), true);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * remove alerts ownership by owner
     */
    public AlertResult releaseOwnershipAlertsByOwnerId(final UUID ownerId) {
        // Finds the owner's alerts with an owner-equals query, groups their ids by internal
        // resource id, and passes the map to releaseOwnershipAlerts. A failed query leaves the map
        // empty, so the release finds nothing to do and returns an empty success result.
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.owner, QueryCompareOperator.EQ, Collections
                .singletonList(ownerId)));
        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertService alertSrv = new AlertService();
        Map<Integer, Set<UUID>> resToAlertIds = new HashMap<Integer, Set<UUID>>();
        AlertResult alertResult = alertSrv.queryAlerts(spec);
        if (alertResult.isSucceeded()) {
            for (Alert alert : alertResult.getAlerts()) {
                UUID resUUID = alert.getResourceId();
                // Alerts are grouped under the id getIntegerIdFromUUId returns for their resource
                // UUID; several alerts on one resource share one set.
                Integer resId = AnalyticsEngine.getIntegerIdFromUUId(resUUID);
                Set<UUID> alerts = resToAlertIds.get(resId);
                if (alerts == null) {
                    alerts = new HashSet<UUID>();
                    resToAlertIds.put(resId, alerts);
                }
                alerts.add(alert.alertId);
            }
        }
        return releaseOwnershipAlerts(resToAlertIds);
    }

    /**
     * Releases ownership in the store for alerts of not-loaded resources; only alerts for which
     * setAlertOwnershipReleased returns true are saved and listed.
     */
    private AlertActionResult releaseAlertOwnershipForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        AlertActionResult result = new AlertActionResult();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    if (ProblemAlertManager.setAlertOwnershipReleased(alertData, currentTime, result)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        result.addAlertDatas(alertsUpdated);
        return result;
    }

    /**
     * update expired suspended alerts
     */
    public AlertResult updateExpiredSuspendedAlerts(final Map<Integer, Set<UUID>> resToAlertIds) {
        // Updates alerts whose suspension has run out, using the same two paths as suspendAlerts.
        // Remote errors are dropped here; alerts from the remote step are added only when it
        // succeeded.
        PlatformTracer tracer = newTracer("updateExpiredSuspendedAlerts");
        AlertResult result = new AlertResult();
        try {
            AlertService alertSrv = new AlertService();
            result.addAlerts(alertSrv.createAlerts(updateAlertSuspensionForNotLoadedResources(resToAlertIds)));
        } catch (Exception e) {
            logger.error("Failed to update expired suspended alerts for not monitored resources", e);
        }
        if (!resToAlertIds.isEmpty()) {
            AnalyticsClient analyticsClient = AnalyticsMain.analytics.getInitParam().analyticsClient;
            AlertResult resultTmp = analyticsClient.performOperationOnResources(
                    new UpdateExpiredSuspendedAlertsOperation(resToAlertIds), AlertResult.class, tracer, resToAlertIds.keySet());
            if (resultTmp.isSucceeded()) {
                result.addAlerts(resultTmp.getAlerts());
            }
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Lets ProblemAlertManager.setExpiredSuspendedAlert judge each alert of a not-loaded resource
     * at the current time; alerts it changes are saved and returned. This path returns a plain
     * list, not an AlertActionResult.
     */
    private List<AlertData> updateAlertSuspensionForNotLoadedResources(Map<Integer, Set<UUID>> resToAlertIds) {
        Set<UUID> alertsToUpdate = getAlertsForNotLoadedResources(resToAlertIds);
        List<AlertData> alertsUpdated = new ArrayList<AlertData>();
        if (!alertsToUpdate.isEmpty()) {
            List<AlertData> alertDatas = retrieveAlerts(alertsToUpdate);
            if (alertDatas != null && !alertDatas.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                for (AlertData alertData : alertDatas) {
                    if (ProblemAlertManager.setExpiredSuspendedAlert(alertData, currentTime)) {
                        saveAlert(alertData);
                        alertsUpdated.add(alertData);
                    }
                }
            }
        }
        return alertsUpdated;
    }

    /**
     * Picks the ANALYTICS properties for this instance name out of the LDU property bundle and
     * applies them through AnalyticsConfiguration, whose result is returned. Null input, or no
     * properties for this instance, returns an empty success result without touching the
     * configuration.
     */
    @Override
    public PlatformResult updateProperties(final LduProperties properties) {
        PlatformTracer tracer = newTracer("updateProperties");
        String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
        PlatformResult result = new PlatformResult();
        if (properties != null) {
            Properties newProperties = properties.getProperties(LduProperties.Entity.ANALYTICS, analyticsInstanceName);
            if (newProperties != null) {
                AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
                result = analyticsConfiguration.updateProperties(newProperties);
            }
        }
        result.setTracer(tracer.end());
        return result;
    }
    
    /**
     * Wraps the full configuration into an LduProperties under entity ANALYTICS and keyed by this
     * instance's name, the same shape updateProperties reads from.
     */
    @Override
    public PropertiesResult getProperties() {
        PlatformTracer tracer = newTracer("getProperties");
        String analyticsInstanceName = PlatformEnvironment.getAnalyticsInstanceName();
        LduProperties lduProperties = new LduProperties();
        PropertiesResult result = new PropertiesResult(lduProperties);
        AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
        Properties retievedProperties = analyticsConfiguration.getAllProperties();
        Map<String, java.util.Properties> analyticsProperties = new HashMap<String, java.util.Properties>();
        analyticsProperties.put(analyticsInstanceName, retievedProperties);
        lduProperties.setProperties(LduProperties.Entity.ANALYTICS, analyticsProperties);
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Routes the plugin to the file-transmission wrapper when it knows the plugin's instance id or
     * type, otherwise to the alert-transmission wrapper. A plugin neither wrapper knows is left
     * unconfigured. The result reflects only whether an exception was thrown.
     */
    public PlatformResult configureAlertPlugin(NotificationPlugin plugin) {
        PlatformTracer tracer = newTracer("configureAlertPlugin");
        PlatformResult result = new PlatformResult();
        try {
            boolean isConfigured = false;
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(plugin.getPluginId()) ||
                FileTransmissionWrapper.getInstance().containsPluginType(plugin.getPluginType())) {
                isConfigured = FileTransmissionWrapper.getInstance().configure(plugin);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(plugin.getPluginId()) ||
                AlertTransmissionWrapper.getInstance().containsPluginType(plugin.getPluginType())) {
                isConfigured = AlertTransmissionWrapper.getInstance().configure(plugin);
            }
        } catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr(
                    "Couldn't configure AlertHandlerPlugin instance with id = %1", new Object[]{plugin.getPluginId()});
            result = new PlatformResult(lmsg, tracer);
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }

    /**
     * Deletes the instance from whichever wrapper holds it, checking the file-transmission wrapper
     * first. An unknown id is a success that changes nothing.
     */
    public PlatformResult deleteAlertPlugin(String pluginId) {
        PlatformTracer tracer = newTracer("deleteAlertPlugin");
        PlatformResult result = new PlatformResult();
        try {
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(pluginId)) {
                FileTransmissionWrapper.getInstance().deletePluginInstance(pluginId);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(pluginId)) {
                AlertTransmissionWrapper.getInstance().deletePluginInstance(pluginId);
            }
        } catch (Exception e) {
            LocalizedMsg lmsg = LocalizedMsg._tr(
                    "Couldn't delete AlertHandlerPlugin instance with id = %1", new Object[]{pluginId});
            result = new PlatformResult(lmsg, tracer);
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }

    /**
     * Tests the plugin through the same wrapper routing as configureAlertPlugin. No matching
     * wrapper leaves reply null, which returns a success result.
     */
    public NotificationPluginResult testAlertPlugin(AlertTransmissionConfig alertConfig) {
        PlatformTracer tracer = newTracer("testAlertPlugin");
        NotificationPluginResult result = new NotificationPluginResult();
        try {
            AlertPluginTestReply reply = null;
            if (FileTransmissionWrapper.getInstance().containsPluginInstance(alertConfig.getInstanceId()) ||
                FileTransmissionWrapper.getInstance().containsPluginType(alertConfig.getKey())) {
                reply = FileTransmissionWrapper.getInstance().testAlertPlugin(alertConfig);
            } else if (AlertTransmissionWrapper.getInstance().containsPluginInstance(alertConfig.getInstanceId()) ||
                AlertTransmissionWrapper.getInstance().containsPluginType(alertConfig.getKey())) {
                reply = AlertTransmissionWrapper.getInstance().testAlertPlugin(alertConfig);
            }
            // A failed test against an untrusted server returns the trust flag and certificate
            // chain instead of an error message; a failed test against a trusted server returns
            // the localized error.
            if (reply != null) {
                if (!reply.isStatus()) {
                    if (!reply.isServerTrusted()) {
                        result.setServerTrusted(reply.isServerTrusted());
                        result.setCertificateChain(reply.getCertificateChain());
                    } else {
                        result.addErrorMessage(reply.getLocalizedErrorMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from either wrapper become a localized error that carries the exception
            // message.
            result.addErrorMessage(LocalizedMsg._tr("Notification plugin test failed: %1", new Object[]{e.getMessage()}));
        }
        result.setTracer(tracer);
        tracer.end();
        return result;
    }



   /**
    * Returns DT enabled metric ids/attribute ids organized by resource id. If
    * isHealthMetricsDisabled is specified, health metrics/attributes are removed from the result.
    * 
    * @param resourceIds Ids of resources for which DT metric ids/attribute ids are requested.
    * @param isHealthMetricsDisabled If true, health metrics are filtered from result.
    * @return DT enabled metric information organized by resource id
    */
   @SuppressWarnings({"unchecked"})
   @Override
   public GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(
            Set<Integer> resourceIds, 
            boolean isHealthMetricsDisabled
         ) {

      PlatformTracer tracer = newTracer("getDTEnabledMetricIdsByResources");
      GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> result = null;
      try {
         // System attribute key ids are the candidates for removal when health metrics are
         // disabled. The three summary attributes looked up below are kept even then.
         Collection<Integer> sysKeys = AnalyticsEngine.getSysAttributesKeyIdCache().values();
         Integer totalAlarmMetricId = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
         Integer activeAlarms = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ACTIVE_ALARMS.getKey());
         Integer allMetrics = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
         Collection<Integer> excludeAttrKeyIds = new ArrayList<Integer>();
         excludeAttrKeyIds.add(totalAlarmMetricId);
         excludeAttrKeyIds.add(activeAlarms);
         excludeAttrKeyIds.add(allMetrics);
         
         // Each resource's effective policy is looked up first, and the controller is asked for
         // DT-enabled metrics per resource under that policy.
         final Map<Integer, UUID> resourceIdToPolicyIdMap = AnalyticsEngine
               .getEffectivePolicyByIntIds(resourceIds);
         result = AnalyticsMain.analytics.getInitParam().controllerClient
               .getDTEnabledMetricIdsByResources(resourceIdToPolicyIdMap);

         // A partial failure is only logged; the returned values are still filtered and passed on.
         // A null value map throws in the loop and becomes an error result.
         if (result.anyFailure()) {
            logger.error(result
                  .formatErrorMessage("getDTEnabledMetricIdsByResources failed: "));
         }
         Map<Integer, Map<Long, DTMetricInfo>> dtEnabledMetricIdsByResource = result.getValue();
         if (isHealthMetricsDisabled) {
            for (Map.Entry<Integer, Map<Long, DTMetricInfo>> entry : dtEnabledMetricIdsByResource
                  .entrySet()) {
               Map<Long, DTMetricInfo> map = entry.getValue();
               Iterator<Map.Entry<Long, DTMetricInfo>> iterator = map.entrySet().iterator();
               while (iterator.hasNext()) {
                  Map.Entry<Long, DTMetricInfo> value = iterator.next();
                  Long metricId = value.getKey();
                  // The 64-bit metric id combines resource and attribute, as convertToMetricId
                  // does elsewhere here; getAttributeKeyId recovers the attribute part for
                  // comparison with the system keys.
                  int attrId = CommonUtils.getAttributeKeyId(metricId);

                  // Example: a system attribute id that is not total alarms, active alarms or all
                  // metrics is removed, while the total-alarms id stays in the map.
                  if (sysKeys.contains(attrId) && !excludeAttrKeyIds.contains(attrId)) {
                     iterator.remove();
                  }
               }
            }
         }

         // Nests the controller call's tracer under this method's tracer before handing it back on
         // the result.
         tracer.add(result.getTracer());
         result.setTracer(tracer);
      } catch (Exception e) {
         result = new GenericResult<Map<Integer, Map<Long, DTMetricInfo>>>(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Returns the attribute key ids of the total alarms, active alarms and all metrics
    * system attributes.
    */
   @Override
   public SystemAlarmMetricIdsResult getSystemAlarmMetricIds() {
      // The three ids come from the system attribute names; a failure keeps the exception inside
      // the PlatformError next to its message.
      PlatformTracer tracer = newTracer("getSystemAlarmMetricIds");
      SystemAlarmMetricIdsResult result = null;
      try {
         Integer totalAlarmMetricId = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
         Integer activeAlarms = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ACTIVE_ALARMS.getKey());
         Integer allMetrics = AnalyticsEngine.getAttributeKeyIdByName(
                  CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
         result = new SystemAlarmMetricIdsResult(totalAlarmMetricId, activeAlarms, allMetrics);
         result.setTracer(tracer);
      } catch (Exception e) {
         result = new SystemAlarmMetricIdsResult(new PlatformError(
               ExceptionUtils.getMessage(e), 0, e), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Get adapter instance info
    * 
    * @param adapterInstanceUuids ResourceId to resourceUuid mapping for adapter instance
    * @return result with the adapter instance info
    * @precondition adapterInstanceUuids.size() == 1
    */
   @Override
   public AdapterInstanceInfoResult getAdapterInstanceInfo(
            Map<Integer, UUID> adapterInstanceUuids) {
      
      final String funcName = "getAdapterInstanceInfo";
      PlatformTracer tracer = newTracer("getAdapterInstanceInfo");
      AdapterInstanceInfoResult result = null;
      try {
         // Early returns skip setTracer but pass the tracer to the result constructor, and the
         // finally block ends the tracer on every exit.
         if (adapterInstanceUuids.size() != 1) {
            return new AdapterInstanceInfoResult(
                  "getAdapterInstanceInfo should be called only for one adapter instance resource.", tracer);
         }
         /* which resource does it belong to? */
         Map.Entry<Integer, UUID> aiUuidsEntry = adapterInstanceUuids.entrySet().iterator().next();
         Integer aiResId = aiUuidsEntry.getKey();
         // A resource without a local cache yields an empty info object and a success result, not
         // an error.
         ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(aiResId);
         AdapterInstanceInfoResult.AdapterInstanceInfo aiInfo = new AdapterInstanceInfoResult.AdapterInstanceInfo();
         result = new AdapterInstanceInfoResult(aiInfo);
         if (resourceCache != null) {
            if (resourceCache.getResourceKindType() != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
               return new AdapterInstanceInfoResult(
                       "getAdapterInstanceInfo should be called for adapter instance resources only while resource by uuid = "
                               + aiUuidsEntry.getValue() + " has type "
                               + resourceCache.getResourceKindType(), tracer);
            }
            // elapsed time for last adapter collection
            final MetricKey metricKeyElapsedCollectTime = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.ELAPSED_COLLECT_TIME.getKey()});
            // number of resources collected during last adapter collection
            final MetricKey metricKeyCollectedResource = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.COLLECTED_RESOURCES.getKey()});
            // number of metrics collected during last adapter collection
            final MetricKey metricKeyCollectedMetrics = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.COLLECTED_METRICS.getKey()});
            AttributeCache attributeCache = resourceCache
                  .getExistingAttributeCache(metricKeyElapsedCollectTime);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               // The DT threshold is read at the last sample time only when a DT object exists and
               // a sample has been recorded, that is when the last timestamp is non-zero.
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               // The elapsed-collect-time metric uses getFreshValue(null) while the two count
               // metrics use getLastValue. This metric's timestamp also serves as the last
               // collection time.
               aiInfo.metricElapsedCollectTime = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(metricKeyElapsedCollectTime,
                     attributeCache.getLastTimestamp(), attributeCache.getFreshValue(null), threshold);
               aiInfo.lastCollectionTime = attributeCache.getLastTimestamp();
            }
            attributeCache = resourceCache.getExistingAttributeCache(metricKeyCollectedResource);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               aiInfo.metricNumberOfResourcesCollected = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(
                     metricKeyCollectedResource, attributeCache.getLastTimestamp(),
                     attributeCache.getLastValue(), threshold);
            }
            attributeCache = resourceCache.getExistingAttributeCache(metricKeyCollectedMetrics);
            if (attributeCache != null) {
               Threshold threshold = null;
               DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
               if ((dtObject != null) && (attributeCache.getLastTimestamp() != 0)) {
                  threshold = dtObject.getThreshold(attributeCache.getLastTimestamp());
               }
               aiInfo.metricNumberOfMetricsCollected = new AdapterInstanceInfoResult.AdapterInstanceInfo.MetricInfo(metricKeyCollectedMetrics,
                     attributeCache.getLastTimestamp(), attributeCache.getLastValue(), threshold);
            }
            // The monitoring interval comes from the resource cache itself, not from the collector
            // state read below.
            aiInfo.monitoringInterval = resourceCache.getMonitoringInterval();
            ResourceStatus resourceStatus =
                    resourceCache.getResourceStatusList(null).getStatus(aiResId, aiResId);
            if (resourceStatus != null) {
               aiInfo.adapterMessage = resourceStatus.getMessage();
               aiInfo.adapterLocalizedMessage = resourceStatus.getLocalizedMessage();
            }
            
            ControllerClient controllerClient = AnalyticsMain.analytics
                  .getInitParam().controllerClient;
            // Collector state comes from the controller by the adapter instance UUID. On failure
            // its messages are copied and the result is marked partial instead of failed, keeping
            // the metric data already filled in.
            CollectorStateResult collectorStateResult = 
                  controllerClient.getCollectorStateForAdapterInstance(
                        adapterInstanceUuids.get(aiResId));
            if (collectorStateResult.isSucceeded()) {
               CollectorStateInfo collectorStateInfo = collectorStateResult.getCollectorStateInfo();
               assert(collectorStateInfo != null);
               aiInfo.lastHeartbeatTime  = collectorStateInfo.lastHeartbeat;
               aiInfo.heartbeatSleepTime = collectorStateInfo.heartbeatSleepTime;
               aiInfo.collectorName      = collectorStateInfo.collectorName;
            } else {
               result.addErrorMessages(collectorStateResult.getErrorMessages());
               result.setSucceededPartially(true);
            }
         }
         result.setTracer(tracer);
      } catch (Exception e) {
         String errMsg = "getAdapterInstanceInfo failed: " + e.getMessage();
         logger.error(errMsg, e);
         result = new AdapterInstanceInfoResult(errMsg,
               LocalizedMsg._tr("Failed to get AdapterInstanceInfo"), tracer);
      } finally {
         tracer.end();
      }
      return result;
   }
   
   /**
    * Returns last collection time for the adapter instance.
    * 
    * @param adapterInstanceUuids adapter instance resource id to resourceUuid map
    * @return result containing a map
    *         adapterInstanceResourceUuid -> last collection time
    */
   @Override
   public MapResult<UUID, Long> getAdapterLastCollectionTime(
         Map<Integer, UUID> adapterInstanceUuids) {
      // Maps each adapter instance UUID to the last timestamp of its elapsed-collect-time metric.
      // Resources without a local cache or of another kind are skipped with an error log, and a
      // missing metric is skipped silently.
      PlatformTracer tracer = newTracer("getAdapterLastCollectionTime");
      MapResult<UUID, Long> result;
      try {
         Map<UUID, Long> lastCollectionTimeMap = new HashMap<UUID, Long>();
         for (Map.Entry<Integer, UUID> entry : adapterInstanceUuids.entrySet()) {
            Integer aiResId = entry.getKey();
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(aiResId);
            if (resourceCache == null) {
               logger.error("Resource cache null for adapter instance resource id=" + aiResId);
               continue;
            }
            if (resourceCache.getResourceKindType() != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
               logger.error("getAdapterInstanceInfo should be called for adapter instance " +
                     "resources only while resource by uuid = " + entry.getValue() +
                     " has type " + resourceCache.getResourceKindType());
               continue;
            }
            final MetricKey metricKeyElapsedCollectTime = new MetricKey(
                  new String[] {"Instance Attributes",
                     CommonConstants.AdapterAttributeEnum.ELAPSED_COLLECT_TIME.getKey()});
            AttributeCache attributeCache = resourceCache
                  .getExistingAttributeCache(metricKeyElapsedCollectTime);
            if (attributeCache != null) {
               lastCollectionTimeMap.put(entry.getValue(), attributeCache.getLastTimestamp());
            }
         }
         result =  new MapResult<UUID, Long>(lastCollectionTimeMap);
      }catch(Exception e) {
         logger.error("Error in getting adapter last collection time: " + e.getMessage(), e);
         result = new MapResult<UUID, Long>(e.getMessage(), tracer);
      }
      // The tracer is ended and attached on both the success and the error path.
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Fetch the weather map data
    * 
    * @param resources Map of resource ids to corresponding resource uuids
    * @param startTime start time
    * @param endTime end time
    * 
    * @return result
    */
   @Override
   public WeatherMapDataResult getWeatherMapData(Map<Integer, UUID> resources, long startTime,
         long endTime) {

      // Fetches cached weather map points for all given internal ids in one call, then re-keys
      // them by UUID. An id the cache lacks passes a null list for its UUID; a null resources map
      // returns an empty success result.
      PlatformTracer tracer = newTracer("getWeatherMapData");
      WeatherMapDataResult result = new WeatherMapDataResult();
      
      try {
         if (resources != null) {
            Map<Integer, DataPointList> weatherMapData = AnalyticsEngine.getWeatherMapCache()
                  .getWeatherMapData(resources.keySet(), startTime, endTime);

            for (Map.Entry<Integer, UUID> entry : resources.entrySet()) {
               result.addDataPoints(entry.getValue(), weatherMapData.get(entry.getKey()));
            }
         }
         result.setTracer(tracer);
      } catch (Exception e) {
         result = new WeatherMapDataResult(e.getMessage(), tracer);
      }
      tracer.end();
      return result;
   }

   /**
    * Gets the distribution density histogram of a metric of a resource in the given time range.
    */
   @Override
   public MetricHistogramResult getMetricDistributionDensityHistogram(
         ResourceKeyUuid resourceKeyUuid, MetricKey metricKey, long startTime,
         long endTime, boolean distribution) {

      // Resolves the metric key to an attribute key id through the controller's metric key service
      // and the resource to its internal id from the local cache, combines them into a metric id
      // and asks the retriever for the histogram over [startTime, endTime], passing distribution
      // through.
      PlatformTracer tracer = newTracer("getMetricDistributionDensityHistogram");
      MetricHistogramResult result = null;
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
         assert(attrKeyId != null);
         Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);
         
         // An unresolved resource returns an error result without querying the retriever.
         if (resId != null) {
            long metricId = CommonUtils.convertToMetricId(resId, attrKeyId);
            
            MetricDataRetriever metricDataRetriever
                  = AnalyticsMain.analytics.getMetricDataRetriever();
            result = metricDataRetriever.getMetricDistributionDensityHistogram(
                        metricId, 
                        startTime, endTime, 
                        distribution);
               
            result.setTracer(tracer);
         } else {
            result = new MetricHistogramResult("Failed to get resource's internal id", tracer);
         }
      } catch (Exception e) {
         result = new MetricHistogramResult(e.getMessage(), tracer);
      }

      tracer.end();
      return result;
   }

   
   /**
    * Get metric data, DT and predictive DT for provided metric and input options.
    * 
    * @param dtType specifies which DTs to retrieve
    */
   @Override
   public MetricDataAndDTResult getMetricDataAndDT(ResourceKeyUuid resourceKeyUuid, MetricKey metricKey,
         long startTime, long endTime, boolean dtEnabled, Long dtInterval,
         boolean smooth, double smoothPrecision, boolean historicalMode, DTType dtType) {

      // Returns the retriever's pair as data points (first) and DT points (second). dtEnabled,
      // dtInterval, smoothing, historicalMode and dtType are passed unchanged along with the
      // node's DT wrapper and properties.
      PlatformTracer tracer = newTracer("getMetricDataAndDT");
      MetricDataAndDTResult result = null;
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
         
         // An unknown metric key gives a localized "No such metric" error, unlike the plain-text
         // message for an unknown resource.
         if (attrKeyId != null) {
            Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);
            if (resId != null) {
               MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

               DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
               DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();

               Pair<DataPointList, DataPointList> dpl = metricDataRetriever.getMetricDataAndDT(
                     CommonUtils.convertToMetricId(resId, attrKeyId), startTime,
                     endTime, dtEnabled, dtWrapper, dtProperties, 
                     dtInterval, smooth, smoothPrecision, historicalMode,
                     dtType, tracer);

               result = new MetricDataAndDTResult(dpl.getfirst(), dpl.getsecond());
               result.setTracer(tracer);
            } else {
               result = new MetricDataAndDTResult("Failed to get resource's internal id", tracer);
            }
         } else {
            result = new MetricDataAndDTResult(
                  LocalizedMsg._tr("No such metric %1", metricKey), tracer);
         }
      } catch (Exception e) {
         result = new MetricDataAndDTResult(e.getMessage(), tracer);
      }

      tracer.end();
      return result;
   }

   /**
    * Gets metric data, DT and predictive DT for provided resources, metrics and input options.
    * 
    * @param resources map of resourceIds to resourceKeyUuids
    * @param param parameters shared by all resource/metric combinations
    */
   @SuppressWarnings("unchecked")
   @Override
   public MetricDataAndDTBulkResult getMetricDataAndDTBulk(
         Map<Integer, ResourceKeyUuid> resources, MetricDataAndDTBulkParam param) {

      // For each resource and requested metric key, fetches data and DT with the shared parameters
      // and files both under the resource UUID, keyed by MetricKey in TreeMaps so the keys come
      // out sorted. Unknown metric keys and null resource ids add errors but do not stop the loop;
      // any exception replaces the whole result with an error.
      PlatformTracer tracer = newTracer("getMetricDataAndDTBulk");
      MetricDataAndDTBulkResult result = new MetricDataAndDTBulkResult();
      
      try {
         IMetricKeyDataService metricKeyDataService =
               ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
         
         MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

         DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
         DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
         
         for (Map.Entry<Integer, ResourceKeyUuid> entry : resources.entrySet()) {
            Integer resId = entry.getKey();
            ResourceKeyUuid resourceKeyUuid = entry.getValue();
            // resId is the map key, so only a null key reaches the else branch.
            if (resId != null) {
               Map<MetricKey, DataPointList> dataPoints = new TreeMap<MetricKey, DataPointList>();
               Map<MetricKey, DataPointList> predictiveDTs = new TreeMap<MetricKey, DataPointList>();
               for (MetricKey metricKey : param.metricKeys) {
                  Integer attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
                  if (attrKeyId != null) {
                     Pair<DataPointList, DataPointList> dpl = metricDataRetriever.getMetricDataAndDT(
                           CommonUtils.convertToMetricId(resId, attrKeyId), param.startTime,
                           param.endTime, param.dtEnabled, dtWrapper, dtProperties, param.dtInterval,
                           param.smooth, param.smoothPrecision, param.historicalMode,
                           param.dtType, tracer);
                     dataPoints.put(metricKey, dpl.getfirst());
                     predictiveDTs.put(metricKey, dpl.getsecond());
                  } else {
                     String msg = "Failed to get attributeKeyId for " + metricKey;
                     result.addError(new PlatformError(msg));
                     logger.error(msg);
                  }
               }
               result.addDataPoints(resourceKeyUuid.resourceUuid, dataPoints);
               result.addPredictiveDTs(resourceKeyUuid.resourceUuid, predictiveDTs);
               // The tracer is attached inside the loop, so a call where no resource has a
               // non-null id returns a result without a tracer.
               result.setTracer(tracer);
            } else {
               String msg = "Failed to get resource's internal id for " + resourceKeyUuid.resourceKey;
               result.addError(new PlatformError(msg));
               logger.error(msg);
            }
         }
      } catch (Exception e) {
         result = new MetricDataAndDTBulkResult(e.getMessage(), tracer);
         logger.error(e.getMessage(), e);
      }

      tracer.end();
      return result;
   }



    
    /**
     * Gets bulk data and DT first; for the max-transform-threshold filter it also fetches the
     * capacity metric values of the same resources. DTProcessUtil turns both into transformed DT
     * points per ResourceKey and MetricKey, starting at dtParam.startTime. Other filter types pass
     * a null capacity result.
     */
    public TransformedDTBulkResult getTransformedDTBulk(Map<Integer, ResourceKeyUuid> resources,
                                                        MetricDataAndDTBulkParam dtParam, DTTransformParam dtTransformParam) {
    	
        PlatformTracer tracer = newTracer("getTransformedDTBulk");
        TransformedDTBulkResult result = new TransformedDTBulkResult();
        try {
            // This nested call builds and ends its own tracer, and its errors stay inside dtResult
            // instead of throwing.
            MetricDataAndDTBulkResult dtResult = getMetricDataAndDTBulk(resources, dtParam);
            // need to get capacity metric values for DT transform
            MetricValuesResult capacityValueResult = null;
            if (DTTransformFilterType.MAX_TRANSFORM_THRESHOLD_FILTER.getName().equals(
                        dtTransformParam.getDtTransformFilterTypeName())) {
                Map<Integer, UUID> resourceUuidMap = convertResourceKeyMapToUuidMap(resources);
                MetricValuesParam metricValuesParam = new MetricValuesParam();
                metricValuesParam.resourceUuids = new HashSet<UUID>(resourceUuidMap.values());
                metricValuesParam.metricKeys = dtTransformParam.getCapacityMetricKeys();
                // getMetricValues needs an id-to-UUID map, hence the conversion; param's own
                // resourceUuids is replaced there by the map's UUIDs.
                capacityValueResult = this.getMetricValues(resourceUuidMap,
                                      metricValuesParam);
            }
            IResourceDataCachingService resourceDataCachingService =
                AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            Map<ResourceKey, Map<MetricKey, List<DataPoint>>> transformedDTMap = DTProcessUtil.processDTResults(
                        resourceDataCachingService, dtResult, capacityValueResult,
                        dtTransformParam, dtParam.startTime);
            result.setTransformedDTMap(transformedDTMap);
            result.setTracer(tracer);
        } catch (Exception e) {
            result = new TransformedDTBulkResult(e.getMessage(), tracer);
            logger.error(e.getMessage(), e);
        }
        tracer.end();
        return result;
    }

    /**
     * Keeps the internal id keys and swaps each ResourceKeyUuid for its resourceUuid; null or
     * empty input gives a new empty map.
     */
    private Map<Integer, UUID> convertResourceKeyMapToUuidMap(Map<Integer, ResourceKeyUuid> resourceKeyMap) {

        if (resourceKeyMap == null || resourceKeyMap.isEmpty()) {
            return new HashMap<Integer, UUID>();
        }
        Map<Integer, UUID> resourceUuidMap = new HashMap<Integer, UUID>();
        for (Map.Entry<Integer, ResourceKeyUuid> resourceKeyEntry : resourceKeyMap.entrySet()) {
            resourceUuidMap.put(resourceKeyEntry.getKey(), resourceKeyEntry.getValue().resourceUuid);
        }
        return resourceUuidMap;
    }

    /**
     * Delegates to SparklinesRetriever and nests the retriever's tracer under this one before
     * ending it.
     */
    public SparkLineResult getSparkLines(Map<Integer, UUID> resourcesIdtoUuid, SparkLineParam param) {
        PlatformTracer tracer = newTracer("getSparkLines");
        SparkLineResult result = null;
        try {
            SparklinesRetriever retriever = new SparklinesRetriever(resourcesIdtoUuid, param);
            result = retriever.retrieve();
            tracer.add(result.getTracer());
            result.setTracer(tracer.end());
        } catch (Exception e) {
            result = new SparkLineResult(e.getMessage(), tracer);
        }
        return result;
    }

    /**
     * Starts from a result with a null list, so a null series from MetricDataDistributorUtil still
     * returns success with no points. totalAlarms and normalize are passed through unchanged.
     */
    public DataPointListResult getTotalOrNewAlarmsMetricDataForResource(ResourceKeyUuid resourceKeyUuid,
                                                                        long startTime, long endTime, boolean totalAlarms, boolean normalize) {
        PlatformTracer tracer = newTracer("getTotalOrNewAlarmsMetricDataForResource");
        DataPointListResult result = new DataPointListResult(null);
        try {
            Integer resId;
            resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceKeyUuid);

            if (resId != null) {
                DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
                DTProperties dtProperties = AnalyticsMain.analytics.getAnalyticsConfiguration().getDTProperties();
                DataPointList dpl = MetricDataDistributorUtil.getTotalOrNewAlarmsMetricDataForResource(dtWrapper, dtProperties, 
                                                           resId, startTime, endTime, totalAlarms, normalize);
                if (dpl != null) {
                    result = new DataPointListResult(dpl);
                }
                result.setTracer(tracer);
            } else {
                result = new DataPointListResult("Failed to get resource's internal id", tracer);
            }
        } catch (final Exception e) {
            result = new DataPointListResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }


    /**
     * Converts metric keys to ids and builds the reverse map, so the retriever works on ids while
     * the result is keyed by MetricKey. The resource key is resolved to a UUID and then to an
     * internal id through the local cache.
     */
    public ResourceMetricsAndProjectionBaseLineResult getResourceMetricsAndProjectionBaseLine(ResourceKeyUuid resourceKeyUuid, Collection<MetricKey> metricKeys, 
                                                                                              long startTime, long endTime, int predictionDays, boolean predictionBaseLine, DTType dtType, String bestPluginKey) {
        assert (resourceKeyUuid != null && metricKeys != null);
        PlatformTracer tracer = newTracer("getResourceMetricsAndProjectionBaseLine");
        ResourceMetricsAndProjectionBaseLineResult result = new ResourceMetricsAndProjectionBaseLineResult();
        try {
            IMetricKeyDataService metricKeyDataService = ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
            //convert metricKeys from Collection<MetricKey> to Collection<Integer>
            Map<MetricKey, Integer> metricKeyToIdMap = metricKeyDataService.getMetricKeyToIdMap(metricKeys);
           
            Set<Integer> setInt = new HashSet<Integer>();
            setInt.addAll(metricKeyToIdMap.values());
            Map<Integer, MetricKey> metricIdToStringMap = metricKeyDataService.getMetricIdToKeyMap(setInt);
            
            //Convert resourceKey to resourceKeyId (Integer)
            Integer resId;
            UUID resourceUuid = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(resourceKeyUuid);
            resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);
        
            if (resId != null) {
            	MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
            	DTWrapper dtWrapper = AnalyticsMain.analytics.getDTWrapper();
            	Map<Integer, Pair<DataPointList, DataPointList>> rmpbl = metricDataRetriever.getResourceMetricsAndProjectionBaseLine(dtWrapper, resId, metricKeyToIdMap.values(), startTime, endTime, predictionDays, predictionBaseLine, dtType, bestPluginKey);               
            	
            	//normalize Map<Integer, Pair<DataPointList, DataPointList>> to Map<MetricKey, Pair<DataPointList, DataPointList>>
            	Map<MetricKey, Pair<DataPointList, DataPointList>> rmpblConv = new HashMap<MetricKey, Pair<DataPointList, DataPointList>>();
            	
            	// When the retriever returns null, the empty result created earlier is returned as
            	// a success.
            	if (rmpbl != null) {
            		result = new ResourceMetricsAndProjectionBaseLineResult();
            		for (Map.Entry<Integer, Pair<DataPointList, DataPointList>> el : rmpbl.entrySet()) {
            			// Example: a series the retriever returns for id 17 is stored under the
            			// MetricKey that metricIdToStringMap maps 17 to.
            			rmpblConv.put(metricIdToStringMap.get(el.getKey()), el.getValue());
            		}
                    result.addMetricsAndProjectionBaseLines(resourceUuid, rmpblConv);  
            	}
            	result.setTracer(tracer);
            } else {
                result = new ResourceMetricsAndProjectionBaseLineResult("Failed to get resource's internal id", tracer);
            }
        } catch (final Exception e) {
            result = new ResourceMetricsAndProjectionBaseLineResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }


    /**
     * Delegates to the symptom definition cache singleton; exceptions are logged and become an
     * error result carrying the message.
     */
    public SymptomDefinitionResult querySymptomDef(SymptomDefQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("querySymptomDef");
        SymptomDefinitionResult result;
        try {
            SymptomDefinitionCache sdc = SymptomDefinitionCache.getInstance();
            result = sdc.querySymptomDef(querySpec);
        } catch (final Exception e) {
            logger.error("Error in querying symptom definitions: " + e.getMessage(), e);
            result = new SymptomDefinitionResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Reads data intervals for the requested metric keys from the local cache of
     * param.resourceUuid. A resource without a local cache throws NullPointerException, which is
     * caught and returned as an error.
     */
    public DataIntervalResult getDataIntervals(DataIntervalParam param) {
        PlatformTracer tracer = newTracer("getDataIntervals");
        DataIntervalResult result = null;
        try {
            result = new DataIntervalResult();
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(param.resourceUuid);
            result.addIntervals(param.resourceUuid, resourceCache.getDataIntervals(param.metricKeys));
        } catch (final Exception e) {
            logger.error("Error in querying data intervals: " + e.getMessage(), e);
            result = new DataIntervalResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }


    /**
     * Asks the symptom definition cache which of the given badge symptom definitions are
     * overridden, returned as a map of definition ids to the overriding ids.
     */
    public MapResult<String, String> getOverridingBadgeSymptomDefinitions(Collection<String> allAllBadgeSymptoms) {
        PlatformTracer tracer = newTracer("getOverridingBadgeSymptomDefinitions");
        MapResult<String, String> result = null;
        try {
            SymptomDefinitionCache sdc = SymptomDefinitionCache.getInstance();
            Map<String, String> resultMap = sdc.getOverridingBadgeSymptomDefinitions(allAllBadgeSymptoms);
            result = new MapResult<String, String>(resultMap);
        } catch (final Exception e) {
            logger.error("Error in getting overriding badge symptom definitions: " + e.getMessage(), e);
            result = new MapResult<String, String>(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Delegates to the alert definition cache singleton; exceptions are logged and become an error
     * result.
     */
    public AlertDefinitionResult queryAlertDef(AlertDefQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("queryAlertDef");
        AlertDefinitionResult result;
        try {
            AlertDefinitionCache adc = AlertDefinitionCache.getInstance();
            result = adc.queryAlertDef(querySpec);
        } catch (final Exception e) {
            logger.error("Error in querying alert definitions: " + e.getMessage(), e);
            result = new AlertDefinitionResult(e.getMessage(), tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Delegates to the recommendation cache singleton; the tracer is attached on both paths.
     */
    public RecommendationResult queryRecommendations(RecommendationQuerySpec querySpec) {
        PlatformTracer tracer = newTracer("queryRecommendations");
        RecommendationResult result;
        try {
            result = RecommendationCache.getInstance().queryRecommendations(querySpec);
        } catch (Exception e) {
            result = new RecommendationResult(e.getMessage(), tracer);
            logger.error("Error in querying recommendation definitions: " + e.getMessage(), e);
        }
        result.setTracer(tracer);
        return result;
    }

    /**
     * Reads only the resources listed under this node's home LDU id. For each, fetches the health
     * metric over [startTime, endTime] and keeps the last value of the series; resources without
     * an internal id add an error and mark the result partial.
     */
    public HealthResult getLastHealthsFromFSDB(Map<LDUID, List<ResourceKeyUuid>> lduidToResourceMap, long startTime,
                                               long endTime, int sleepTime) {
        // If the map has no entry for the home LDU, resourceKeys is null and the loop's
        // NullPointerException becomes an error result.
        Collection<ResourceKeyUuid> resourceKeys = lduidToResourceMap.get(getHomeLDUId());
        PlatformTracer tracer = newTracer("getLastHealthsFromFSDB");
        HealthResult result = new HealthResult();
        Date start = new Date();
        try {
            Integer healthMetricId32 = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.HEALTH.getKey());
            for (ResourceKeyUuid rk : resourceKeys) {
                UUID resourceUuid = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(rk);
                Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);

                if (resId != null) {
                    long metricId = CommonUtils.convertToMetricId(resId, healthMetricId32);
                    DataPointList dpList = AnalyticsMain.analytics.getMetricDataRetriever().getDataPointList(metricId, startTime, endTime);
                    if (dpList != null) {
                        double[] values = dpList.getValues();
                        // An empty series adds no health value for that resource, and no error is
                        // added either.
                        if (values.length > 0) {
                            Double healthValue = Double.valueOf(values[values.length - 1]);
                            result.addHealth(resourceUuid, healthValue);
                        }
                    }
                    // Pause between resource reads for sleepTime milliseconds.
                    if (sleepTime > 0) {
                        // The call lasts at least resolved resources times sleepTime; for example,
                        // 200 resources at 50 ms spend 10 s asleep. An interrupt throws out of
                        // sleep and turns the whole result into an error.
                        Thread.sleep(sleepTime);
                    }
                } else {
                    result.merge(new HealthResult("Failed to get internal id for resource: " + rk, tracer));
                    result.setSucceededPartially(true);
                }
            }

            if (logger.isInfoEnabled()) {
                Date end = new Date();
                logger.info("Read Health data for " + resourceKeys.size() + " resources. " +
                            "Total read time = " + (end.getTime() - start.getTime()) + ". Sleep = " + sleepTime +
                            " millis.");
            }

            result.setTracer(tracer);
        } catch (final Exception e) {
            result = new HealthResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Copies the selection fields of param into a new parameter whose resource set is the UUIDs in
     * resources, so param.resourceUuids is ignored. No try block is used, so retriever exceptions
     * reach the caller.
     */
    public MetricValuesResult getMetricValues(Map<Integer, UUID> resources,
                                              MetricValuesParam param) {
        assert (resources != null && !resources.isEmpty());
        assert (param != null);
        PlatformTracer tracer = newTracer("getMetricValues");
        Set<UUID> resUuids = new HashSet<UUID>(resources.values());

        MetricValuesParam paramFiltered = new MetricValuesParam();
        paramFiltered.resourceUuids = resUuids;
        paramFiltered.metricKeys = param.metricKeys;
        paramFiltered.attrKeys = param.attrKeys;
        paramFiltered.retrieveDetails = param.retrieveDetails;
        paramFiltered.outdatedCycleCount = param.outdatedCycleCount;
        paramFiltered.fillStringValues = param.fillStringValues;
        paramFiltered.fillLocalizedNames = param.fillLocalizedNames;
        assert (!paramFiltered.isEmptySelection());

        MetricLastValuesRetriever retriever = new MetricLastValuesRetriever(paramFiltered);
        MetricValuesResult result = retriever.retrieve();
        tracer.add(result.getTracer());
        result.setTracer(tracer.end());

        return result;
    }

    /**
     * Maps each non-null double to its string value from the engine; values without a string
     * mapping are left out of the map. A null param or empty doubleValues gives a localized error
     * with a fixed code.
     */
    public MetricStringValuesResult getMetricStringValues(MetricStringValuesParam param) {
        PlatformTracer tracer = newTracer("getMetricStringValues");
        MetricStringValuesResult result;
        if (param != null) {
            if (param.doubleValues != null && !param.doubleValues.isEmpty()) {
                Map<Double, String> values = new HashMap<Double, String>(param.doubleValues.size());
                for (Double doubleValue : param.doubleValues) {
                    if (doubleValue == null) {
                        continue;
                    }
                    String stringValue = AnalyticsEngine.getStringValue(doubleValue);
                    if (stringValue != null) {
                        values.put(doubleValue, stringValue);
                    }
                }
                result = new MetricStringValuesResult(values);
            } else {
                PlatformError error = new PlatformError(LocalizedMsg._tr("%1 is null or empty",
                            new Object[]{"MetricsStringValuesParam.doubleValues"}),
                            Integer.valueOf(100));
                result = new MetricStringValuesResult(error, tracer);
            }
        } else {
            PlatformError error = new PlatformError(LocalizedMsg._tr("%1 is null",
                        new Object[]{"MetricsStringValuesParam"}),
                        Integer.valueOf(100));
            result = new MetricStringValuesResult(error, tracer);
        }
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Collects (internal resource id, attribute key id) pairs for every resource and metric key;
     * unknown resources add errors and mark the result partial. When at least one pair exists, a
     * DataDecomposer built from the analytics configuration computes the decomposition, and a
     * non-null answer replaces the result along with the errors gathered so far.
     */
    public MetricDataDecompositionResult getDecompositionObject(Map<UUID,Collection<MetricKey>> resourceToMetricKeys, Long startDate,
                                                                Long endDate, double hardThreshold, boolean isUpper ,DataDecomposerParameters parameters) {
        PlatformTracer tracer = newTracer("getDecompositionObject");
        MetricDataDecompositionResult result = new MetricDataDecompositionResult();
        try {
            IMetricKeyDataService metricKeyDataService = ControllerMain.controller.getDataServiceContainer().getMetricKeyDataService();
            List<Pair<Integer, Integer>> metricIds = new ArrayList<Pair<Integer, Integer>>();
            for (Map.Entry<UUID, Collection<MetricKey>> entry : resourceToMetricKeys.entrySet()) {
                for (MetricKey mk : entry.getValue()) {
                    UUID resourceUuid = entry.getKey();
                    Integer resId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resourceUuid);
                    if (resId != null) {
                        Integer attrKeyId = metricKeyDataService.getMetricIdByKey(mk);
                        assert(attrKeyId != null);
                        metricIds.add(new Pair<Integer, Integer>(resId, attrKeyId));
                    } else {
                        // A HealthResult carries the message and is merged in; this happens once
                        // per metric key of the unknown resource.
                        result.merge(new HealthResult("Failed to get internal id for resource: " + resourceUuid, tracer));
                        result.setSucceededPartially(true);
                    }
                }
            }

            if (metricIds.size() > 0) {
                DataDecomposerConfig ddConfig = DataDecomposerConfig.fromAnalyticsConfiguration(AnalyticsMain.analytics.getAnalyticsConfiguration());
                DataDecomposer dd = new DataDecomposer(ddConfig);
                MetricDataDecompositionResult metricDataDecompositionObject = dd.getMetricDataDecompositionObject(metricIds, startDate, endDate, hardThreshold, isUpper ,parameters);
                if (metricDataDecompositionObject != null) {
                    result = metricDataDecompositionObject;
                }
            }
            result.setTracer(tracer);
        } catch (final Exception e) {
            result = new MetricDataDecompositionResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }




	/**
	 * Works only on resources whose cache is local and primary; other ids are skipped silently.
	 * Each metric entry records whether alarms are active, whether the policy marks the attribute
	 * as KPI, and whether its DT subtype is multinomial or sparse.
	 */
	public MetricDetailsResult getMetricDetails(Map<Integer, Set<MetricKey>> resIdsMetricKeys) {
		PlatformTracer tracer = newTracer("getMetricDetails");
		MetricDetailsResult result = new MetricDetailsResult();

    	try {
    		if(resIdsMetricKeys != null && !resIdsMetricKeys.isEmpty()) {

    			Map<Integer , ResourceCache> resIdToResCache = AnalyticsEngine.getLocalPrimaryResourceCachesWithIds();

    			// Resource kind attributes are fetched once for all local primary caches and all
    			// requested keys, not per resource.
    			ResourceKindAttrInfos resKndAttrInfos = getResourceKindAttrInfos(resIdToResCache.values(),
    					resIdsMetricKeys.values());


				for(Map.Entry<Integer, Set<MetricKey>> oneResIdsMetricKeys : resIdsMetricKeys.entrySet()) {
					Integer resourceId = oneResIdsMetricKeys.getKey();

					ResourceCache resourceCache = resIdToResCache.get(resourceId);

					if(resourceCache == null) {
						continue;// not found
					}

					UUID resourceUuid = resourceCache.getResourceUuid();

					PolicyAttributePackageService policyAttributePackageService =
							AnalyticsEngine.getPolicyAttributePackageService();

					UUID policyId = policyAttributePackageService.getResourcePolicyId(resourceUuid);

					// A missing policy or attribute package skips the resource and marks the
					// result partial instead of failing the call.
					if(policyId == null) {
						result.merge(new MetricDetailsResult("Policy attribute package id is null for resource id = " + resourceId, tracer));
						result.setSucceededPartially(true);
						continue;
					}

					ResourceKindKey resKndKey = resourceCache.getResourceKindKey();

					PolicyAttributePackage attributePackage =
							policyAttributePackageService.getPolicyAttributePackage(policyId, resKndKey);

					if(attributePackage == null) {
						result.merge(new MetricDetailsResult("PolicyAttributePackage is null for policy id = " + policyId +
								" and resource kind key = " + resKndKey, tracer));

						result.setSucceededPartially(true);

						continue;
					}

					Set<MetricKey> metricKeys = oneResIdsMetricKeys.getValue();

					for(MetricKey metricKey : metricKeys) {

						CommonDataCache dataCache;

						// Properties and metrics sit in different caches of the resource, chosen
						// by isProperty; a key missing from its cache is skipped.
						if(metricKey.isProperty()) {
							dataCache = resourceCache.getPropertyCache(metricKey);
						} else {
							dataCache = resourceCache.getAttributeCache(metricKey);
						}

						if(dataCache == null)
							continue;

						boolean isKpi = attributePackage.isKpi(metricKey.getAttribute());

						AttributeKey attrKey = new AttributeKey(dataCache.getMetricKey());

						ResourceKindAttrInfos.ResourceKindAttrInfo resKndAttrInfo = resKndAttrInfos.getRKAttributeInfo(resourceCache.getResourceKindKey());

						DTSubtype dtPluginSubtype = null;

						if(resKndAttrInfo != null) {

							ResourceKindAttrInfos.ResourceKindAttribute resKndAttr = resKndAttrInfo.getResourceKindAttribute(attrKey);

							dtPluginSubtype = resKndAttr == null ? null : resKndAttr.dtSubtype;
						}

						// Multimodal is true only for those two subtypes; an unknown attribute or
						// subtype gives false.
						boolean isMultimodal = dtPluginSubtype != null &&
								(dtPluginSubtype == DTSubtype.multinomial ||
								dtPluginSubtype == DTSubtype.sparse);

						MetricShortInfo metricShortInfo = new MetricShortInfo(resourceUuid,
								dataCache.getMetricKey(),
								dataCache.hasActiveAlarms(),
								isKpi,
								isMultimodal);

						result.addMetricDetails(resourceUuid, dataCache.getMetricKey(), metricShortInfo);


					}
				}
    		}

    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new MetricDetailsResult(e.getMessage(), tracer);
   	   }

       tracer.end();

       return result;
	}

	/**
	 * Builds the attribute key set from all requested metric keys and the adapter kind and
	 * resource kind sets from the given caches, then runs one ResourceKindAttributeRetriever query
	 * over them.
	 */
	private ResourceKindAttrInfos getResourceKindAttrInfos(Collection<ResourceCache> resCaches, Collection<Set<MetricKey>> metricKeysCollection) {

		Set<AttributeKey> attrKeys = new HashSet<AttributeKey>();

		for(Set<MetricKey> metricKeys : metricKeysCollection) {
			for(MetricKey metricKey : metricKeys) {
				attrKeys.add(new AttributeKey(metricKey));
			}
		}

		Set<String> adapterKinds = new HashSet<String>();
		Set<String> resourceKinds = new HashSet<String>();

		for(ResourceCache resCache : resCaches) {
			adapterKinds.add(resCache.getAdapterKind());
			resourceKinds.add(resCache.getResourceKind());
		}

		ResourceKindAttributeRetriever resKndAttrRetriever = new ResourceKindAttributeRetriever(adapterKinds,
				resourceKinds, attrKeys, null, false);

		// indicate not to retrieve localized names and units for the attributes
		resKndAttrRetriever.retrieveLocalizedNames = false;
		resKndAttrRetriever.retrieveUnits = false;

		return resKndAttrRetriever.retrieve();
	}

	public ResourcesBreachTimeResult getResourcesBreachTime(Map<Integer, ResourceKeyUuid> resources) {
		PlatformTracer tracer = newTracer("getResourcesBreachTime");
       	ResourcesBreachTimeResult result = new ResourcesBreachTimeResult();

       	try {
    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new ResourcesBreachTimeResult(e.getMessage(), tracer);
   	   }

       tracer.end();
       return result;
	}

	public WorkloadBreachTimeResult getWorkloadBreachTime(ResourceKeyUuid resourceKeyUuid) {
        PlatformTracer tracer = newTracer("getWorkloadBreachTime");
       	WorkloadBreachTimeResult result = new WorkloadBreachTimeResult();

       	try {
    		result.setTracer(tracer);

   	   } catch(Exception e) {
   		   result = new WorkloadBreachTimeResult(e.getMessage(), tracer);
   	   }

       tracer.end();

       return result;
	}

	/**
	 * Method to get the current Workload from memory.
	 */
	public HealthResult getCurrentWorkloadsFromMemory(Map<Integer, UUID> resources) {
	    // Reads the workload badge metric from each resource's local cache and stores it as a
	    // health value under the resource UUID. Resources without a local cache are left out; null
	    // ids add an error message without failing the call.
	    PlatformTracer tracer = newTracer("getCurrentWorkloadsFromMemory");
	    HealthResult result = new HealthResult();

	    try {
	        if (resources != null && !resources.isEmpty()) {
	            for (Map.Entry<Integer, UUID> entry : resources.entrySet()) {
	                Integer resId = entry.getKey();
	                if (resId != null) {
	                    UUID resourceUuid = entry.getValue();
	                    // get the Workload from memory.
	                    ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resId);
	                    if (resourceCache != null) {
	                        Double value = resourceCache.getMetricValue(VMConstants.BadgeMetricEnum.WORKLOAD.getMetricKey(), true);
	                        result.addHealth(resourceUuid, value);
	                    }
	                } else {
	                    result.addErrorMessage(LocalizedMsg._tr("Invalid argument: resource id cannot be null"));
	                }
	            }
	        }
	        result.setTracer(tracer);
	    } catch (Exception e) {
	        result = new HealthResult(e.getMessage(), tracer);
	    }

	    tracer.end();
	    return result;
	}

	/**
	 * Handles only the entries under this node's home LDU id. For each metric of each resource,
	 * resolves the metric key to its id, combines it with the resource's internal id and files the
	 * stored time range under resource UUID and MetricKey. Empty input and missing document ids
	 * mark the result partial; an unresolved metric key only adds a message.
	 */
	public ResourceTimeRangeResult getAvailableTimerange(Map<LDUID, Collection<ResourceMetricKeyInfos.ResourceMetricKeyInfo>> lduidToMetricMap) {
		PlatformTracer tracer = newTracer("getAvailableTimerange");
		ResourceTimeRangeResult result = new ResourceTimeRangeResult();

		if(lduidToMetricMap != null) {
			   MetricDataRetriever metricDataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();

			   Collection<ResourceMetricKeyInfos.ResourceMetricKeyInfo> resourceMetricKeyInfos = lduidToMetricMap.get(getHomeLDUId());

			   if(resourceMetricKeyInfos != null) {
				   for(ResourceMetricKeyInfos.ResourceMetricKeyInfo info : resourceMetricKeyInfos) {
					   if(info.metricKeyInfos == null || info.metricKeyInfos.isEmpty() || info.resourceKeyUuid == null) {
						   result.setSucceededPartially(true);
						   LocalizedMsg lmsg = LocalizedMsg._tr("Parameter ResourceKeyUuid or MetricKeyInfo is empty or null");
						   result.addErrorMessage(lmsg);
						   logger.warn(lmsg);
						   continue;
					   }
					   for(ResourceMetricKeyInfos.MetricKeyInfo metricKeyInfo : info.metricKeyInfos) {
						   MetricKey metricKey = metricKeyInfo.metricKey;
						   Set<Integer> metricIds= null;
						   if(metricKey!=null) {
							   metricIds = getMetricIDsFromMetricKeys(Collections.singleton(metricKey));
						   }

						   if(metricIds == null || metricIds.isEmpty()) {
								LocalizedMsg lmsg = LocalizedMsg._tr("Can not retrieve metric ID from MetricKey: %1",new Object[]{metricKey});
								result.addErrorMessage(lmsg);
								logger.warn(lmsg);
								continue;
						   }

						   // getMetricIDsFromMetricKeys receives a single key, so the set holds at
						   // most one id, which is taken here.
						   Integer metricID = metricIds.iterator().next();

						   XDBDocumentID resourceDocId = ResourceKeyIdCacheUtil.getXDBDocIdFromLocalCache(info.resourceKeyUuid);

						   if(resourceDocId != null) {
							   Integer resourceId = resourceDocId.getInternalId();

							   long metricId64 = CommonUtils.convertToMetricId(resourceId, metricID);

							   TimeRange timeRange = metricDataRetriever.getAvailableTimeRange(metricId64);

							   String resourceUuidStr = resourceDocId.getUUID();

							   UUID resourceUuid = UUID.fromString(resourceUuidStr);

							   result.addTimeRange(resourceUuid, metricKey, timeRange);
						   } else {
							   result.setSucceededPartially(true);
							   LocalizedMsg lmsg = LocalizedMsg._tr("Resource document id is null");
							   result.addErrorMessage(lmsg);
							   logger.warn(lmsg);
						   }
					   }
				   }
			   }
		}
       result.setTracer(tracer.end());
       return result;
	}

	/**
	 * Reports for the home LDU whether the engine has reached its resource limit; no try block is
	 * used.
	 */
	public OverLimitResult isOverLimit() {
		PlatformTracer tracer = newTracer("isOverLimit");
		OverLimitResult result = new OverLimitResult();
		boolean resourceLimitReached = AnalyticsEngine.isResourceLimitReached();
		LDUID lduid = getHomeLDUId();
		result.addOverLimit(lduid, resourceLimitReached);
		result.setTracer(tracer.end());

		return result;
	}

	/**
	 * Resolves metric keys to ids through the metric key service; null input returns null, which
	 * the caller handles the same way as an empty set.
	 */
	private static Set<Integer> getMetricIDsFromMetricKeys(Set<MetricKey> metricKeys) {
		Set<Integer> metricIds = null;

		if(metricKeys != null) {
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();

			IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();

			Map<MetricKey, Integer> metricStringToIdMap = metricKeyDataService.getMetricKeyToIdMap(metricKeys);

			metricIds = new HashSet<Integer>(metricStringToIdMap.values());
		}

		return metricIds;
	}

	/**
	 * Collects the slice's analytics statistics and adds Gemfire metrics when gemfireStats is set,
	 * initializing it on first use. If the metric-key cleanup task exists on this executor and has
	 * an update time, it adds a separate cluster slice holding the total metric key count stamped
	 * at that time.
	 */
	@Override
	public InternalMetricData collectInternalMetricData() {

		PlatformTracer tracer = newTracer("collectInternalMetricData");

		InternalMetricData result = new InternalMetricData();

		AnalyticsStatistics analyticsStatistics = new AnalyticsStatistics();

		SliceMetricData sliceMetricData = analyticsStatistics.collectValues();

		if(gemfireStats != null) {
			if(!gemfireStats.isInitialized()) {
				gemfireStats.init(AnalyticsMain.analytics.getInitParam().gemfireCache);
			}

			gemfireStats.collectGemfireMetrics(sliceMetricData);

		}

		try{
			DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
	        DistributedTask abstractTask = taskExecutor.getTask(DistributedTaskCleanupMetricKeys.class.getSimpleName());
	        if (abstractTask != null) {
	        	DistributedTaskCleanupMetricKeys task = (DistributedTaskCleanupMetricKeys) abstractTask;
	        	long lastUpdateTime = task.getLastUpdateTime();
	        	// A non-positive update time adds no slice for the metric key count.
	        	if ( lastUpdateTime > 0 ) {
	        		double totalNumberOfMetrics = task.getTotalNumberOfMetrics();
	        		SliceMetricData smd = new SliceMetricData(
	        				CommonConstants.ALIVE_ADAPTER_CLUSTER_RESOURCE_NAME,
	        				"vC-Ops-Cluster", "vCenter Operations Adapter");

	        		smd.add(new MetricKey(new String[]{"numberOfMetricKeysInDB"}),
	        				new SliceMetricData.MetricPoints(new long[]{lastUpdateTime}, new double[] {totalNumberOfMetrics}));
	        		result.addSliceMetricData(smd);
	        	}
	        }
		}
		catch(Exception e){
			logger.error("Failed to collect NumberOfMetricKeysInDB metric");
		}

		// The analytics slice is added after the optional metric key count slice.
		result.addSliceMetricData(sliceMetricData);

		result.setTracer(tracer.end());

		return result;
	}

	/**
	 * Returns this process's instance id with the analytics resource id; the assert on a non-empty
	 * id runs only with -ea.
	 */
	public AnalyticsInstances getAnalyticsInstances() {
		PlatformTracer tracer = newTracer("getAnalyticsInstances");

		AnalyticsInstances result = null;

		String processInstanceId = PlatformEnvironment.getProcessInstanceId();
		assert ((processInstanceId != null) && (!processInstanceId.isEmpty()));

		Integer analyticsResourceId = AnalyticsMain.analytics.getAnalyticsResourceId();
		result = new AnalyticsInstances(new AnalyticsInstances.AnalyticsInstance(processInstanceId, analyticsResourceId));
		result.setTracer(tracer);

		tracer.end();

		return result;
	}

	/**
	 * Wraps getDtThresholds; on success the helper's result is returned as built, keyed by
	 * internal resource id and then attribute key id.
	 */
	public DTThresholds getDTThresholds(Map<UUID, Map<MetricKey, Long>> metricInfoMap) {

		PlatformTracer tracer = newTracer("getDTThresholds");
		DTThresholds result = null;
		try {
			result = getDtThresholds(metricInfoMap);
		}
		catch (Exception e) {
			String errorMessage = "Can not retrieve DT thresholds";
			result = new DTThresholds("Can not retrieve DT thresholds", tracer);
			logger.error("Can not retrieve DT thresholds", e);
		}

		return result;
	}

	/**
	 * Translates resource UUIDs to internal ids and metric keys to attribute key ids, then reads
	 * each DT object's threshold at the requested timestamp. Resources without a document id are
	 * logged and left out, and so are resources with a null metric map; a resource whose metrics
	 * have no threshold gets an empty map.
	 */
	private DTThresholds getDtThresholds(Map<UUID, Map<MetricKey, Long>> metricInfoMap) {

		DTThresholds dtThresholds = new DTThresholds();

		if(metricInfoMap != null ){
			//retrieve dt objects
			for(Map.Entry<UUID, Map<MetricKey, Long>> entry: metricInfoMap.entrySet()){
				UUID resourceUuid = entry.getKey();

				XDBDocumentID docId = ResourceKeyIdCacheUtil.getXDBDocIdFromLocalCache(resourceUuid);

				if(docId != null) {
					Integer resourceId = docId.getInternalId();

					Map<MetricKey, Long> value = entry.getValue();

					if(value != null){
						//get attrkeyId map
						Map<Integer, Long> attrkeyIdMap = new HashMap<Integer, Long>();

						for(Map.Entry<MetricKey, Long> metricKeyEntry : value.entrySet()){
							IMetricKeyDataService metricKeyDataService = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
							// An unknown metric key maps to null; all such keys fall on the one
							// null entry of the HashMap, and the last timestamp written wins.
							Integer integer = metricKeyDataService.getMetricIdByKey(metricKeyEntry.getKey());
							attrkeyIdMap.put(integer, metricKeyEntry.getValue());
						}

						//from dt object get thresholds
						Map<Integer, Threshold> m = new HashMap<Integer, Threshold>();

						for(Map.Entry<Integer, Long> entry2 : attrkeyIdMap.entrySet()) {
							Integer attrkeyId = entry2.getKey();
							Long timestamp = entry2.getValue();

							DTObject dtObject = AnalyticsEngine.retrieveDTObject(resourceId, attrkeyId, DTType.dt);
							if(dtObject != null) {
								Threshold threshold = dtObject.getThreshold(timestamp);
								if(threshold != null){
									m.put(attrkeyId, threshold);
								}
							}
						}
						dtThresholds.put(resourceId, m);
					}
				}
				else {
					String errMsg = "Can not retrieve document Id for resource" + resourceUuid;
					logger.error(errMsg);
				}
			}
		}
		return dtThresholds;
	}

	/**
	 * Same lookup as getDtThresholds, but the caller already supplies internal resource ids and
	 * attribute key ids, so no translation is needed; any exception replaces the whole result with
	 * an error.
	 */
	public DTThresholds getDTThresholdsInternal(Map<Integer, Map<Integer, Long>> metricInfoMap) {

		PlatformTracer tracer = newTracer("getDTThresholdsInternal");
		DTThresholds result = new DTThresholds();
		try {
			if(metricInfoMap != null ){
				//retrieve dt objects
				for(Map.Entry<Integer, Map<Integer, Long>> entry: metricInfoMap.entrySet()){
					Integer resourceId = entry.getKey();

					Map<Integer, Long> attrkeyIdMap = entry.getValue();
					if(attrkeyIdMap != null){
						//from dt object get thresholds
						Map<Integer, Threshold> m = new HashMap<Integer, Threshold>();

						for(Map.Entry<Integer, Long> entry2 : attrkeyIdMap.entrySet()) {
							Integer attrkeyId = entry2.getKey();
							Long timestamp = entry2.getValue();

							DTObject dtObject = AnalyticsEngine.retrieveDTObject(resourceId, attrkeyId, DTType.dt);
							if(dtObject != null) {
								Threshold threshold = dtObject.getThreshold(timestamp);
								if(threshold != null){
									m.put(attrkeyId, threshold);
								}
							}
						}
						result.put(resourceId, m);
					}
				}
			}
		}
		catch (Exception e) {
			String errorMessage = "Can not retrieve DT thresholds: " + e.getMessage();
			result = new DTThresholds(errorMessage, tracer);
			logger.error(errorMessage, e);
		}

		return result;
	}



    /**
     * Forwards the start of a parent-resource processing cycle to the metric data receiver. Before
     * the receiver exists, an error saying analytics is not initialized is returned.
     */
    @Override
	public ProcessParentResourcesResult startProcessingParentResources(int cycleNumber) {
		String functionName = "startProcessingParentResources";
		PlatformTracer tracer = newTracer(functionName);
		
		ProcessParentResourcesResult result = null;
		try {
			MetricDataReceiver metricDataReceiver = AnalyticsMain.analytics.getMetricDataReceiver();
			if (metricDataReceiver != null) {
				result = metricDataReceiver.startProcessingParentResources(cycleNumber);
				result.setTracer(tracer);
			}
			else
				result = new ProcessParentResourcesResult("Analytics is not initialized yet", tracer);
		}
		catch (Exception e) {
			String errorMessage = functionName + " failed: " + e.getMessage();
			result = new ProcessParentResourcesResult(errorMessage, tracer);
			logger.error(errorMessage, e);
		}
		tracer.end();
		
		return result;
	}
	
	/**
	 * Forwards one level of parent-resource processing for the cycle to the metric data receiver,
	 * with the same not-initialized check as startProcessingParentResources.
	 */
	@Override
	public PlatformResult processParentResources(int cycleNumber, int level) {
		String functionName = "processParentResources";
		PlatformTracer tracer = newTracer(functionName);
		
		PlatformResult result = null;
		try {
			MetricDataReceiver metricDataReceiver = AnalyticsMain.analytics.getMetricDataReceiver();
			if (metricDataReceiver != null) {
				result = metricDataReceiver.processParentResources(cycleNumber, level);
				result.setTracer(tracer);
			}
			else
				result = new PlatformResult(LocalizedMsg._tr("Analytics is not initialized yet"), tracer);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());

			result = new PlatformResult(lmsg, tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	/**
	 * Forwards the end of the cycle to the metric data receiver; failures become a localized
	 * error.
	 */
	@Override
	public PlatformResult finishProcessingParentResources(int cycleNumber) {
		String functionName = "finishProcessingParentResources";
		PlatformTracer tracer = newTracer(functionName);
		
		PlatformResult result = null;
		try {
			MetricDataReceiver metricDataReceiver = AnalyticsMain.analytics.getMetricDataReceiver();
			if (metricDataReceiver != null) {
				result = metricDataReceiver.finishProcessingParentResources(cycleNumber);
				result.setTracer(tracer);
			}
			else
				result = new PlatformResult(LocalizedMsg._tr("Analytics is not initialized yet"), tracer);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());

			result = new PlatformResult(lmsg, tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	/**
	 * Runs the operation in this process on exactly the ids given and nests the operation's
	 * tracer. An exception becomes an error result of resultType built by
	 * PlatformResult.createErrorResult.
	 */
	public <T extends PlatformResult> T performOperationOnResourceCaches(Map<Integer, UUID> resourceIds, 
  			final ResourceCacheOperation<T> operation, final Class<T> resultType) {
		final String functionName = "performOperationOnResourceCaches";
		final PlatformTracer tracer = newTracer(functionName);

		T result = null;
		try {
			assert resourceIds != null;
			result = operation.process(resourceIds);
			tracer.add(result.getTracer());
			result.setTracer(tracer);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());
			result = PlatformResult.createErrorResult(resultType, new PlatformError(lmsg), tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	/**
	 * Builds an id-to-UUID map of this member's local primary caches and runs the operation on it,
	 * so non-primary local copies are not processed here.
	 */
	@Override
	public <T extends PlatformResult> T performOperationOnAllResources(final ResourceCacheOperation<T> operation, final Class<T> resultType) {
		final String functionName = "performOperationOnAllResources";
		final PlatformTracer tracer = newTracer(functionName);
		
		T result = null;
		try {
			Region<Integer, ResourceCache> resourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();
			Map<Integer, UUID> resourceIds = new HashMap<Integer, UUID>(resourceCaches.size());
			for (ResourceCache cache: resourceCaches.values())
				resourceIds.put(cache.getResourceId(), cache.getResourceUuid());
			
			result = operation.process(resourceIds);
			tracer.add(result.getTracer());
			result.setTracer(tracer);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());
			result = PlatformResult.createErrorResult(resultType, new PlatformError(lmsg), tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	/**
	 * Forces a resource cache rebalance where the rebalance task's executor runs: locally by
	 * triggering it, otherwise by forwarding to that executor through the AnalyticsClient. No
	 * task, or no executor name yet, returns a localized "retry later" error.
	 */
	@Override
	public PlatformResult rebalanceResourceCaches() {
		final String functionName = "rebalanceResourceCaches";
		final PlatformTracer tracer = newTracer(functionName);

		PlatformResult result = null;
		try {
			DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
			// The cast assumes the task registered under this class's simple name is a
			// DistributedTaskRebalanceResourceCache.
			DistributedTaskRebalanceResourceCache distributedTaskRebalance = (DistributedTaskRebalanceResourceCache)taskExecutor
			.getTask(DistributedTaskRebalanceResourceCache.class.getSimpleName());
			if (distributedTaskRebalance != null) {
				String executorName = distributedTaskRebalance.getState().getExecutorName();
				if (executorName != null) {
					if (!executorName.equals(taskExecutor.getExecutorName())) {
						// the rebalance task runs on another node, so forward the request there
						result = AnalyticsMain.analytics.getInitParam().analyticsClient.rebalanceResourceCaches(executorName);
						tracer.add(result.getTracer());
						result.setTracer(tracer);
						
					}
					else {
						distributedTaskRebalance.triggerForceRebalance();
						result = new PlatformResult(tracer);
					}
				}
				else {
					LocalizedMsg lmsg = LocalizedMsg._tr("Platform has not finished initialization, please retry later");
					String errorMsg = "Did not found any executor for " + DistributedTaskRebalanceResourceCache.class.getSimpleName() + ".";
					result = new PlatformResult(errorMsg, lmsg, tracer);
					logger.info("Did not found any executor for " + DistributedTaskRebalanceResourceCache.class.getSimpleName() + ".");
				}
			}
			else {
				LocalizedMsg lmsg = LocalizedMsg._tr("Platform has not finished initialization, please retry later");
				String errorMsg = DistributedTaskRebalanceResourceCache.class.getSimpleName() + " task is null.";
				result = new PlatformResult(errorMsg, lmsg, tracer);
				logger.info(DistributedTaskRebalanceResourceCache.class.getSimpleName() + " task is null.");
			}
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());

			result = new PlatformResult(lmsg, tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}

	@Override
	public LoadCacheResult loadResourceCaches(Map<Integer, PlatformConstants.ResourceCacheAction> resources) {
		String functionName = "loadResourceCaches";
		PlatformTracer tracer = newTracer(functionName);

		LoadCacheResult result = null;
		try {
			long startTime = System.currentTimeMillis();
			LoadCacheStatistics statistics = new LoadCacheStatistics();
			statistics.tracer = tracer;
			
			Set<Integer> resourceIds = new HashSet<Integer>(resources.size());
			for (Map.Entry<Integer, PlatformConstants.ResourceCacheAction> entry : resources.entrySet()) {
				// LOAD only loads caches that are not present locally yet, FORCE_LOAD always reloads
				if (entry.getValue() == PlatformConstants.ResourceCacheAction.LOAD) {
					Integer resourceId = entry.getKey();
					if (AnalyticsEngine.getLocalResourceCache(resourceId) == null)
						resourceIds.add(resourceId);					
				}
				else if (entry.getValue() == PlatformConstants.ResourceCacheAction.FORCE_LOAD) {
					resourceIds.add(entry.getKey());
				}
				else {
					assert(false);
				}
			}
			// failedLoadResources stays null when nothing needed loading, and LoadCacheResult
			// receives that null.
			Set<Integer> failedLoadResources = null;
			if (resourceIds.size() > 0)
				failedLoadResources = AnalyticsEngine.loadResourceCaches(resourceIds, statistics);
			
			// All requested ids, whether loaded or skipped, are removed from the to-load region; a
			// LOAD skipped because the cache already existed is cleared too.
			Set<Integer> resourceIdsToRemove = new HashSet<Integer>(resources.keySet());
			AnalyticsMain.analytics.getGemfireCommunicator().removeResourcesFromToLoadRegion(resourceIdsToRemove);
			
			// The duration covers the id selection, the load and the region cleanup.
			statistics.duration = System.currentTimeMillis() - startTime;
			result = new LoadCacheResult(statistics, failedLoadResources, tracer);
		}
		catch (Exception e) {
			String errorMessage = functionName + " failed: " + e.getMessage();
			result = new LoadCacheResult(errorMessage, tracer);
			logger.error(errorMessage, e);
		}
		tracer.end();
		
		return result;
	}

	/**
	 * Reports whether the initial cache load has completed, as recorded by AnalyticsMain; failures
	 * become an error result.
	 */
	@Override
	public GenericResult<Boolean> isInitialAnalyticsCacheLoadCompleted() {
		final String functionName = "isInitialAnalyticsCacheLoadCompleted";
		PlatformTracer tracer = newTracer(functionName);
		
		GenericResult<Boolean> result;
		try {
			Boolean loadedStatus = AnalyticsMain.analytics.isInitialAnalyticsCacheLoadCompleted();
			result = new GenericResult<Boolean>(loadedStatus);
			result.setTracer(tracer);
		}
		catch (Exception e) {
			String errMsg = functionName + " failed: " + e.getMessage();
			logger.error(errMsg, e);
			result = new GenericResult<Boolean>(errMsg, tracer);
		}
		tracer.end();
		
		return result;
	}

	/**
	 * A resource with no local cache counts as inactive, so the result cannot tell "not loaded
	 * here" from "inactive".
	 */
	@Override
	public Result<Boolean> isResourceActive(Integer resourceId) {
		String functionName = "isResourceActive";
		PlatformTracer tracer = newTracer(functionName);
		
		Result<Boolean> result = null;
		try {
			Boolean active = Boolean.FALSE;
			ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
			if (resourceCache != null)
				active = resourceCache.isActive();
			
			result = Result.success(active);
			result.setTracer(tracer);
		}
		catch (Exception e) {
			String errorMessage = functionName + " failed: " + e.getMessage();
			result = new Result<Boolean>(errorMessage, tracer);
			logger.error(errorMessage, e);
		}
		tracer.end();
		
		return result;
	}

	/**
	 * Returns -1 when no local cache exists, and no tracer is created. On exception the -1 success
	 * result is kept and an error message is added to it.
	 */
	@Override
	public Result<Long> getLastTimestamp(Integer resourceId) {
		String functionName = "getLastTimestamp";
		
		Result<Long> result = Result.success(-1L);
		try {
			ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
			if (resourceCache != null)
				result = Result.success(resourceCache.getLastTimestamp());
		}
		catch (Exception e) 
		{
			String errorMessage = functionName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			result.addErrorMessage(errorMessage);
		}
		
		return result;
	}
	
	
	/**
	 * Computes a balancing scheme from the currently running distributed tasks with a fresh
	 * DistributedTaskBalancer.
	 */
	@Override
	public DistrubutedTaskBalancingSchemeResult getDistributedTaskBalancingScheme() {
		String funcName = "getDistributedTaskBalancingScheme";
		PlatformTracer tracer = newTracer(funcName);
		DistrubutedTaskBalancingSchemeResult result = null;
		
		try{
			DistributedTasksResult taskResult = AnalyticsMain.analytics.getTaskExecutor().getRunningDistributedTasks();
			DistributedTaskBalancer balancer = new DistributedTaskBalancer();
			
			DistributedTaskBalancingScheme scheme = balancer.getBalancingScheme(taskResult.getTasks());
			result = new DistrubutedTaskBalancingSchemeResult(scheme);
			result.setTracer(tracer);

		}catch(Exception e){
			String msg = "getDistributedTaskBalancingScheme failed: " + e.getMessage();
			result = new DistrubutedTaskBalancingSchemeResult(msg,tracer);
		}
		
		tracer.end();
		return result;
	}

	/**
	 * Applies the given scheme through a new DistributedTaskBalancer; failures become a localized
	 * error.
	 */
	@Override
	public PlatformResult rebalanceDistributedTasks(DistributedTaskBalancingScheme balancingScheme) {
		PlatformTracer tracer = newTracer("rebalanceDistributedTasks");
		
		PlatformResult result = null;
		try{
			DistributedTaskBalancer balancer = new DistributedTaskBalancer();
			balancer.rebalance(balancingScheme);
			result = new PlatformResult(tracer);
		}catch(Exception e){
			LocalizedMsg lmsg = LocalizedMsg._tr("Failed to rebalance DistributedTasks: %1", e.getMessage());
			result = new PlatformResult(lmsg,tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	
	/**
	 * Stops the named tasks on this executor; executeTasksForRebalance below starts tasks by name
	 * on the same executor.
	 */
	@Override
	public PlatformResult stopTasksForRebalance(Collection<String> tasks ){
		String funcName = "stopTasksForRebalance";
		PlatformTracer tracer = newTracer(funcName);

		PlatformResult result = null;
		try{
			AnalyticsMain.analytics.getTaskExecutor().stopTasksForRebalance(tasks);
			result = new PlatformResult(tracer);
		}catch(Exception e){
			LocalizedMsg lmsg = LocalizedMsg._tr("Failed to stop DistributedTasks: %1", e.getMessage());
			result = new PlatformResult(lmsg,tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		return result;
	}
	
	@Override
	public PlatformResult executeTasksForRebalance(Collection<String> tasks ){
		String funcName = "executeTasksForRebalance";
		PlatformTracer tracer = newTracer(funcName);

		PlatformResult result = null;
		try{
			AnalyticsMain.analytics.getTaskExecutor().executeTasksForRebalance(tasks);
			result = new PlatformResult(tracer);
		}catch(Exception e){
			LocalizedMsg lmsg = LocalizedMsg._tr("Failed to execute DistributedTasks: %1", e.getMessage());
			result = new PlatformResult(lmsg,tracer);
			logger.error(lmsg, e);
		}
		
		tracer.end();
		return result;
	}
	
	/**
	 * Delegates to TopNAnalysisRetriever and nests its tracer; a null param returns an error
	 * without running the retriever.
	 */
	@Override
	public TopNAnalysisResult getTopNAnalysis(TopNAnalysisParam param) 
	{
		String funcName = "getTopNAnalysis";
		PlatformTracer tracer = newTracer(funcName);
		TopNAnalysisResult result = null;
		if (param != null)
		{
			try 
			{
				TopNAnalysisRetriever topNRetriever = new TopNAnalysisRetriever(param);
				result = topNRetriever.retrieve();
				assert(result != null);
	    		tracer.add(result.getTracer());
				result.setTracer(tracer);
			}
			catch (Exception e) 
			{
				String errMsg = funcName + " failed: " + e.getMessage();
				logger.error(errMsg, e);
				result = new TopNAnalysisResult(e.getMessage(), tracer);
			}
		}
		else
		{
			result = new TopNAnalysisResult("param is null.", tracer);
		}
		tracer.end();

		return result;
	}
	
	/**
	 * Ranks resources by the fresh value of one attribute in their local cache, using
	 * param.outdatedCycleCount for freshness; TopNDataContainer applies the param's ranking.
	 * Resources without a local cache, without that attribute or without a fresh value are left
	 * out.
	 */
	public TopNAnalysisResult getTopNAnalysisOnLatestValue(Map<Integer, ResourceKeyUuid> resources, Integer metricId, TopNAnalysisParam param) 
	{
		String funcName = "getTopNAnalysisOnLatestValue";
		PlatformTracer tracer = newTracer(funcName);
		TopNAnalysisResult result = null;
		if (param != null)
		{
			try 
			{
				TopNDataContainer dataContainer = new TopNDataContainer(param);
				for (Map.Entry<Integer, ResourceKeyUuid> resource : resources.entrySet())
				{
					Integer resourceId = resource.getKey();
					ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
					if (resourceCache != null)
					{
						AttributeCacheMap attributeCacheMap = resourceCache.getAttributeCacheMap();
						// The Integer metricId is used directly as the AttributeCacheMap key.
						AttributeCache attributeCache = attributeCacheMap.get(metricId);
						if (attributeCache != null)
						{
							Double value = attributeCache.getFreshValue(param.outdatedCycleCount);
							if (value != null)
							{
								TopNAnalysisResult.AnalysisValue analysisValue = new TopNAnalysisResult.AnalysisValue(resource.getValue(), value);
								dataContainer.addAnalysisResult(analysisValue);
							}
						}
					}
				}
				// The container builds the result with this tracer, which is then ended below.
				result = dataContainer.getTopNResult(tracer);
				assert(result != null);
			}
			catch (Exception e) 
			{
				String errMsg = funcName + " failed: " + ExceptionUtils.getMessage(e);
				logger.error(errMsg, e);
				result = new TopNAnalysisResult(errMsg, tracer);
			}
		}
		else
		{
			result = new TopNAnalysisResult("param is null.", tracer);
		}
		tracer.end();

		return result;
	}
	
	/**
	 * Delegates to TopNAnalysisAlertRetriever; if the retriever returns no tracer, the result is
	 * left without one instead of getting this method's tracer.
	 */
	@Override
	public TopNAnalysisResult getTopNAnalysisResourceViolation(TopNAnalysisParamForAlert param) 
	{	
		String funcName = "getTopNAnalysisResourceViolation";
		PlatformTracer tracer = newTracer(funcName);
		TopNAnalysisResult result = null;
		if (param != null)
		{
			try 
			{
				TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
				result = topNRetriever.getTopNAnalysisResourceViolation();
				assert(result != null);
				PlatformTracer tracer2 = result.getTracer();
				if (tracer2 != null) {
					tracer.add(tracer2);
					result.setTracer(tracer);
				}
			}
			catch (Exception e) 
			{
				String errMsg = funcName + " failed: " + e.getMessage();
				logger.error(errMsg, e);
				result = new TopNAnalysisResult(e.getMessage(), tracer);
			}
		}
		else
		{
			result = new TopNAnalysisResult("param is null.", tracer);
		}
		tracer.end();

		return result;
	}
	
	/**
	 * Same shape as getTopNAnalysisResourceViolation, calling the abnormal-states query of the
	 * alert retriever.
	 */
	@Override
	public TopNAnalysisResult getTopNAnalysisMetricAbnormalStates(TopNAnalysisParamForAlert param)
	{
		String funcName = "getTopNAnalysisMetricAbnormalStates";
		PlatformTracer tracer = newTracer(funcName);
		TopNAnalysisResult result = null;
		if (param != null)
		{
			try 
			{
				TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
				result = topNRetriever.getTopNAnalysisMetricAbnormalStates();
				assert(result != null);
				PlatformTracer tracer2 = result.getTracer();
				if (tracer2 != null) {
					tracer.add(tracer2);
					result.setTracer(tracer);
				}
			}
			catch (Exception e) 
			{
				String errMsg = funcName + " failed: " + e.getMessage();
				logger.error(errMsg, e);
				result = new TopNAnalysisResult(e.getMessage(), tracer);
			}
		}
		else
		{
			result = new TopNAnalysisResult("param is null.", tracer);
		}
		tracer.end();

		return result;
	}


    /**
     * Same shape as the other alert TopN calls but returns a root-cause metric result type.
     */
    public TopNAnalysisRootCauseMetricResult getTopNRootCauseMetric(TopNAnalysisParamForAlert param) {
        String funcName = "getTopNRootCauseMetric";
        PlatformTracer tracer = newTracer(funcName);
        TopNAnalysisRootCauseMetricResult result = null;
        if (param != null) {
            try {
                TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
                result = topNRetriever.getTopNRootCauseMetric();
                assert result != null;
                PlatformTracer tracer2 = result.getTracer();
                if (tracer2 != null) {
                    tracer.add(tracer2);
                    result.setTracer(tracer);
                }
            }
            catch (Exception e) {
                String errMsg = funcName + " failed: " + e.getMessage();
                logger.error(errMsg, e);
                result = new TopNAnalysisRootCauseMetricResult(e.getMessage(), tracer);
            }
        }
        else {
            result = new TopNAnalysisRootCauseMetricResult("param is null.", tracer);
        }
        tracer.end();

        return result;
    }

    /**
     * Same shape as getTopNRootCauseMetric, returning the root-cause resources as a
     * TopNAnalysisResult.
     */
    public TopNAnalysisResult getTopNRootCauseResources(TopNAnalysisParamForAlert param) {
        String funcName = "getTopNRootCauseResources";
        PlatformTracer tracer = newTracer(funcName);
        TopNAnalysisResult result = null;
        if (param != null) {
            try {
                TopNAnalysisAlertRetriever topNRetriever = new TopNAnalysisAlertRetriever(param);
                result = topNRetriever.getTopNRootCauseResources();
                assert result != null;
                PlatformTracer tracer2 = result.getTracer();
                if (tracer2 != null) {
                    tracer.add(tracer2);
                    result.setTracer(tracer);
                }
            }
            catch (Exception e) {
                String errMsg = funcName + " failed: " + e.getMessage();
                logger.error(errMsg, e);
                result = new TopNAnalysisResult(e.getMessage(), tracer);
            }
        }
        else {
            result = new TopNAnalysisResult("param is null.", tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Starts from color NONE and merges in a VcopsHealth built from each resource's active
     * administrative alerts; resources without a local cache or without such alerts leave it
     * unchanged. Its tracer name lacks the LDU prefix that newTracer adds.
     */
    private static class VcopsHealthOperation implements ResourceCacheOperation<VcopsHealth> {

        /**
         * Fixes the Java serialization version of this operation class.
         */
        private static final long serialVersionUID = -4090279834455400050L;

        @Override
        public VcopsHealth process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".VcopsHealthOperation.process");
            VcopsHealth result = new VcopsHealth(VcopsHealth.InternalColor.NONE);
            for (Map.Entry<Integer, UUID> entry : resourceIds.entrySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(entry.getKey());
                if (resCache != null) {
                    List<AlertBase> alerts = resCache.getAllActiveAdministrativeAlerts();
                    if (!alerts.isEmpty()) {
                        VcopsHealth resourceHealth = new VcopsHealth(alerts);
                        result.merge(resourceHealth);
                    }
                }
            }
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * For each allowed resource with a local cache, walks the alarms attached to its active alerts
     * and groups alarm UUIDs under the resource that raised each alarm, which may differ from the
     * alerting resource.
     */
    private static class GetContributingAlarmsOperation implements ResourceCacheOperation<ResourceContribAlarmResult> {

        private static final long serialVersionUID = -483352989254244266L;

        public GetContributingAlarmsOperation() {
        }

        @Override
        public ResourceContribAlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".GetContributingAlarmsOperation.process");
            ResourceContribAlarmResult result = new ResourceContribAlarmResult();
            Map<Integer, Set<UUID>> resToAlarms = new HashMap<Integer, Set<UUID>>();
            Set<Integer> resourceIdSet = new HashSet<Integer>(resourceIds.keySet());
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            if (allowedResources != null) {
                resourceIdSet.retainAll(allowedResources);
            }
            for (Integer rid : resourceIdSet) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache != null) {
                    List<AlertBase> alerts = resCache.getAllActiveAlerts();
                    if ((alerts != null) && !alerts.isEmpty()) {
                        for (AlertBase ab : alerts) {
                            if (ab.getAlarms() == null) {
                                continue;
                            }

                            for (AlertBase.AlarmSymptomDef alarm : ab.getAlarms()) {
                                Integer resId = alarm.getResourceId();
                                // Alarms without a resource id cannot be grouped and are skipped.
                                if (resId == null) {
                                    continue;
                                }

                                UUID alarmId = UUID.fromString(alarm.getAlarmId().getUUID());
                                Set<UUID> alarmIdSet = resToAlarms.get(resId);
                                if (alarmIdSet == null) {
                                    alarmIdSet = new HashSet<UUID>();
                                    resToAlarms.put(resId, alarmIdSet);
                                }
                                alarmIdSet.add(alarmId);
                            }
                        }
                    }
                }
            }

            // The first filter covered only alerting resources; this second one drops
            // alarm-raising resources the session may not see.
            if (allowedResources != null) {
                resToAlarms.keySet().retainAll(allowedResources);
            }
            result.setResContribAlarms(resToAlarms);
            result.setTracer(tracer.end());

            return result;
        }
    }

    /**
     * Collects the active alerts matching the state and impact filters from each local cache and
     * converts them with convertAlerts.
     */
    private static class GetActiveAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = 3692488424037358083L;

        /**
         * Filter sets travel with the operation; impacts already arrive as name strings.
         */
        private Set<CommonConstants.AlertStateEnum> states;

        private Set<String> impacts;

        public GetActiveAlertsOperation(Set<CommonConstants.AlertStateEnum> states, Set<String> impacts) {
            this.states = states;
            this.impacts = impacts;
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".GetActiveAlertsOperation.process");
            AlertResult result = new AlertResult();
            List<AlertBase> alertBases = new ArrayList<AlertBase>();
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache != null) {
                    alertBases.addAll(resCache.getActiveAlerts(states, impacts));
                }
            }
            result.setAlerts(convertAlerts(alertBases));
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Converts engine alerts to API Alert objects: resource UUID from the local resource data
     * cache, criticality and status from their numeric codes, cancel time 0 when unset, and a
     * localized problem name per alert definition id. Owner is set to null. An offline cluster
     * throws.
     */
    private static List<Alert> convertAlerts(List<AlertBase> alertBases) {
        List<Alert> result = new ArrayList<Alert>(alertBases.size());
        
        DataServiceContainer dataServiceContainer =  AnalyticsMain.analytics.getDataServiceContainer();
        if (dataServiceContainer == null)
        {
            throw new RuntimeException("Cluster is offline");
        }
        IResourceDataCachingService resourceDataCache =
            dataServiceContainer.getLocalResourceDataCachingService();
        Map<String, String> probNames = new HashMap<String, String>();
        for (AlertBase alertBase : alertBases) {
            UUID resUuid = null;
            XDBDocumentID resXdbId =
                resourceDataCache.getIdByIntegerId(alertBase.getResourceId());
            // resUuid stays null when the integer id is unknown, and getResourceKeyFromDocId below
            // then receives a null document id.
            if (resXdbId != null)
                resUuid = UUID.fromString(resXdbId.getUUID());
            Alert alert = new Alert(UUID.fromString(alertBase.getAlertID().getUUID()),
                                    resUuid,
                                    alertBase.getStartDate(),
                                    alertBase.getUpdateDate(),
                                    EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alertBase.getCriticality()),
                                    alertBase.getType());
            if (alertBase.getCancelDate() != null) {
                alert.setCancelTimeUtc(alertBase.getCancelDate());
            }
            else {
                alert.setCancelTimeUtc(0L);
            }
            alert.setSubType(alertBase.getSubtype());
            String alertDefId = alertBase.getAlertDefinitionId();
            alert.setAlertDefinitionId(alertDefId);
            if (alertDefId != null) {
                String probName = null;
                // containsKey is used instead of a null check, so a null problem name is cached
                // too and each definition id is looked up once per call.
                if (probNames.containsKey(alertDefId)) {
                    probName = probNames.get(alertDefId);
                }
                else {
                    probName = AlarmAlertUtil.getLocalizedProblemNameById(alertDefId);
                    probNames.put(alertDefId, probName);
                }
                alert.setProblemName(probName);
            }
            alert.setImpact(Alert.AlertImpact.fromName(alertBase.getImpact()));
            alert.setStatus(EventConstants.AlertStatusEnum.getAlertStatusByValue(alertBase.getStatus()));
            alert.setControlState(alertBase.getControlState());
            alert.setSuspendUntilUTC(alertBase.getSuspendUntilUTC());
            alert.setOwnerId(null);
            com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey =
                resourceDataCache.getResourceCache().getResourceKeyFromDocId(resXdbId, false);
            if (resourceKey != null)
                alert.setResourceKey(ResourceDataConversionUtil.convertToResourceKeyConf(resourceKey));
            result.add(alert);
        }

        return result;
    }

    /**
     * Cancels all alerts of each resource the session may cancel on, skipping ids without a local
     * cache; the result reports no alert ids.
     */
    private static class CancelAllAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = -483352989254244266L;

        public CancelAllAlertsOperation() {
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
                                                               ".CancelAllAlertsOperation.process");
            AlertResult result = new AlertResult();
            Set<Integer> resourceIdSet = new HashSet<Integer>(resourceIds.keySet());
            // The "alerts.cancel" argument selects the resources allowed for that action; null
            // means no restriction is applied.
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources("alerts.cancel");
            if (allowedResources != null) {
                resourceIdSet.retainAll(allowedResources);
            }
            for (Integer rid : resourceIdSet) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if(resCache != null){
                    AnalyticsEngine.cancelAllAlerts(rid);
                }
            }
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * For each targeted resource with a local cache, cancels the alert UUIDs listed for it and
     * collects the UUID-to-cancel-time pairs the engine returns.
     */
    private static class CancelAlertsOperation implements ResourceCacheOperation<AlertResult> {

        private static final long serialVersionUID = -4090279834455400050L;

        private Map<Integer, Set<UUID>> resourceToAlerts;

        public CancelAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
            this.resourceToAlerts = resourceToAlerts;
        }

        @Override
        public AlertResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".CancelAlertsOperation.process");
            AlertResult result = new AlertResult();
            Map<UUID, Long> cancelledAlerts = new HashMap<UUID, Long>();
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache == null) {
                    Set<UUID> alertIds = resourceToAlerts.get(rid);
                    // A missing cache is logged with the count and ids of the alerts that stay
                    // uncancelled, then skipped.
                    logger.warn("cancel alerts: failed to get resource cache for rid: "+rid+", alerts not canceled: "
                                        + (alertIds == null ? "null" : (alertIds.size() + " - " + alertIds)));
                    continue;
                }
                Set<UUID> alertIds = resourceToAlerts.get(rid);
                if ((alertIds != null) && !alertIds.isEmpty()) {
                    cancelledAlerts.putAll(AnalyticsEngine.cancelAlerts(alertIds, rid));
                }
            }

            result.setIdCancelTimeMap(cancelledAlerts);
            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Rejects a null map at construction so process can look up ids without a null check on the
     * map. Cancelled alarms are not reported in the result.
     */
    private static class CancelAlarmsOperation implements ResourceCacheOperation<AlarmResult> {
        private Map<Integer, Set<UUID>> resourceToAlarms;

        public CancelAlarmsOperation(final Map<Integer, Set<UUID>> resourceToAlarms) {
            super();
            if (resourceToAlarms == null) {
                throw new IllegalArgumentException("resourceToAlarms must not be null");
            }
            this.resourceToAlarms = resourceToAlarms;
        }

        @Override
        public AlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer = new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() +
                                                               ".CancelAlarmsOperation.process");
            AlarmResult result = new AlarmResult();
            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache == null) {
                    continue;
                }
                Set<UUID> alarmIds = resourceToAlarms.get(rid);
                if ((alarmIds != null) && !alarmIds.isEmpty()) {
                    AnalyticsEngine.cancelAlarms(alarmIds, rid);
                }
            }

            result.setTracer(tracer.end());
            return result;
        }
    }

    /**
     * Cancels three kinds of event alarms per resource: faults by stamping a cancel date on
     * matching active FaultEvents and handing them back through addFaultEvents, resource-level
     * events through cancelEvents, and value events through cancelValueEvents. Each cancelled
     * alarm becomes a (resource, alarm) tuple used to read the alarms back for the result.
     */
    private static class CancelEventAlarmsOperation implements ResourceCacheOperation<AlarmResult> {
        private static final long serialVersionUID = -4090279834455400050L;

        private Map<Integer, EventAlarmInfo> resourceToAlarms;

        public CancelEventAlarmsOperation(Map<Integer, EventAlarmInfo> resourceToAlarms) {
            this.resourceToAlarms = resourceToAlarms;
        }

        @Override
        public AlarmResult process(Map<Integer, UUID> resourceIds) {
            PlatformTracer tracer =
            new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()+
            ".CancelEventAlarmsOperation.process");
            AlarmResult result = new AlarmResult();
            List<AlarmResourceTuple> alarmResourceTuples = new ArrayList<AlarmResourceTuple>();

            DataServiceContainer dataServiceContainer =
                AnalyticsMain.analytics.getDataServiceContainer();
            if (dataServiceContainer == null) {
                throw new RuntimeException("Cluster is offline");
            }
            IAlarmDataService alarmDataService =
                dataServiceContainer.getAlarmShardingClient();

            for (Integer rid : resourceIds.keySet()) {
                ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);
                if (resCache == null) {
                    continue;
                }
                EventAlarmInfo eventAlarmInfo = resourceToAlarms.get(rid);
                if (eventAlarmInfo == null) {
                    continue;
                }
                // this is Fault Event
                Set<UUID> alarmIds = eventAlarmInfo.getFaultEventIds();
                if ((alarmIds != null) && !alarmIds.isEmpty()) {
                    Set<FaultEvent> faultEvents = new HashSet<FaultEvent>();
                    // Only FaultEvent instances whose alarm UUID was requested are cancelled, each
                    // with its own currentTimeMillis reading.
                    for (EventBase eventBase : resCache.getActiveFaultAlarms()) {
                        if (!(eventBase instanceof FaultEvent)) {
                            continue;
                        }

                        FaultEvent faultEvent = (FaultEvent) eventBase;
                        UUID alarmUuid = UUID.fromString(faultEvent.getxAlarmID().getUUID());
                        if (alarmIds.contains(alarmUuid)) {
                            faultEvent.setCancelDate(System.currentTimeMillis());
                            faultEvents.add(faultEvent);
                            AlarmResourceTuple alarmResourceTuple =
                                new AlarmResourceTuple(rid,
                                                       UUID.fromString(faultEvent.getxAlarmID().getUUID()));
                            alarmResourceTuples.add(alarmResourceTuple);
                        }
                    }

                    if (!faultEvents.isEmpty()) {
                        AnalyticsEngine.addFaultEvents(faultEvents, rid);
                        logger.info("fault events to cancel: " + faultEvents.size());
                    }
                }

                // resource level events
                alarmIds = eventAlarmInfo.getResourceEventIds();
                if((alarmIds != null) && !alarmIds.isEmpty()){
                    // Only ids the engine reports as cancelled become tuples.
                    for(UUID aUUID : AnalyticsEngine.cancelEvents(alarmIds, rid)){
                        AlarmResourceTuple alarmResourceTuple =
                            new AlarmResourceTuple(rid, aUUID);
                        alarmResourceTuples.add(alarmResourceTuple);
                    }
                    logger.info("resource level events to cancel: " + alarmIds);
                }

                // attribute level events
                Map<Integer, Set<UUID>> valueEventIds = eventAlarmInfo.getValueEventIds();
                if((valueEventIds != null) && !valueEventIds.isEmpty()){
                    for(UUID aUUID : AnalyticsEngine.cancelValueEvents(valueEventIds, rid)){
                        AlarmResourceTuple alarmResourceTuple =
                            new AlarmResourceTuple(rid, aUUID);
                        alarmResourceTuples.add(alarmResourceTuple);
                    }
                    logger.info("attribute level events to cancel: ");
                    for(Integer resId : valueEventIds.keySet()){
                        logger.info(resId + " : " + valueEventIds.get(resId));
                    }
                }
            }
            List<AlarmData> alarmDataList = null;
            try {
                // Fetches the stored alarms of all targeted resources, limited to the collected
                // tuples. A failure drops them from the reply but does not undo the in-memory
                // cancellations already made.
                alarmDataList =
                        alarmDataService.getAlarmsByResourceIDs(resourceIds.keySet(),
                                                                alarmResourceTuples);
            } catch (Exception e) {
                return new AlarmResult(e.toString(), tracer.end());
            }
            AlarmService alarmSrv = new AlarmService();
            result.setAlarms(alarmSrv.createAlarms(alarmDataList));
            result.setTracer(tracer.end());
            return result;
        }
    }



   /**
    * Suspends the listed alerts of each resource with a local cache for the given minutes. Changed
    * alerts are converted together at the end, and errors from all resources are collected in one
    * set.
    */
   private static class SuspendAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      private int minutes;

      public SuspendAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts, int minutes) {
         this.resourceToAlerts = resourceToAlerts;
         this.minutes = minutes;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() + ".SuspendAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {

            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult =
                  AnalyticsEngine.suspendAlerts(alertIds, minutes, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Takes ownership of the listed alerts per resource with a local cache; same
    * collect-then-convert shape as SuspendAlertsOperation.
    */
   private static class TakeOwnershipAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public TakeOwnershipAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".TakeOwnershipAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {

            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult = AnalyticsEngine.takeOwnershipAlerts(alertIds, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Releases ownership of the listed alerts per resource with a local cache; same shape as
    * TakeOwnershipAlertsOperation.
    */
   private static class ReleaseOwnershipAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public ReleaseOwnershipAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".ReleaseOwnershipAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult = AnalyticsEngine.releaseOwnershipAlerts(alertIds, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Asks the engine to update expired suspensions for each resource's listed alerts; unlike the
    * other alert operations, nothing changed is reported back.
    */
   private static class UpdateExpiredSuspendedAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public UpdateExpiredSuspendedAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".UpdateExpiredSuspendedAlertsOperation.process");

         AlertResult result = new AlertResult();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AnalyticsEngine.updateExpiredSuspendedAlerts(alertIds, rid);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Queries the alarm store for uncancelled alarms (cancel time 0) of one fixed alarm type on the
    * resource and turns each into a detail row from its FaultAlarmInfo and the descriptions of its
    * fault devices. Null entries and alarms without info are skipped; with no alarms an empty
    * result is returned. No try block is used.
    */
   @Override
   public FaultsDetailResult getFaultsDetail(ResourceKeyUuid resourceKeyUUID) {
      PlatformTracer tracer = newTracer("getFaultsDetail");

      FaultsDetailResult result = null;
      UUID resourceUUID = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(resourceKeyUUID);

      if(logger.isInfoEnabled()) {
         logger.info("getFaultsDetail for resource " + resourceUUID);
      }

      IAlarmDataService alarmClient = ControllerMain.controller.getAlarmShardingClient();

      AlarmQuerySpec spec = AlarmQuerySpec.builder()
            .setFilter(
                  AlarmFilterGroup.builder()
                  .setCompoundOperator(FilterGroup.CompoundOperator.AND)
                  .addFilter(
                        Filter.createFilter(AlarmField.resourceId).setValues(new UUID[]{resourceUUID}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .addFilter(
                        Filter.createFilter(AlarmField.cancel_time).setValues(new Long[]{Long.valueOf(0)}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .addFilter(
                        Filter.createFilter(AlarmField.alarm_type).setValues(new Integer[]{12}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .build()
            )
            .build();

      AlarmSearchResult alarmsResult = alarmClient.queryAlarms(spec);

      if(alarmsResult != null) {
         List<AlarmData> alarms = alarmsResult.alarms;
         List<FaultsDetailResult.FaultDetailResult> detailResults = new LinkedList<FaultsDetailResult.FaultDetailResult>();

         if(alarms != null) {
            for(AlarmData alarmData : alarms) {

               if(alarmData == null) {
                  continue;
               }

               // The cast assumes these alarms carry a FaultAlarmInfo; another type throws
               // ClassCastException out of the method.
               FaultAlarmInfo info = (FaultAlarmInfo) alarmData.getAlarmInfo();
               Set<FaultAlarmDevice> devices = alarmData.getFaultDevices();

               if(info == null) {
                  logger.error("Encountered a fault alarm with no info for alarm + " + alarmData.getId() + ", resource " + resourceUUID);
                  // This is an invalid entry -> skip
                  continue;
               }

               List<String> deviceDescriptions = new LinkedList<String>();

               if(devices != null && !devices.isEmpty()) {

                  for(FaultAlarmDevice device : devices) {

                     // Devices without a description are left out, so a row can have fewer
                     // descriptions than devices.
                     if(device != null && device.getDeviceDescription() != null){
                        deviceDescriptions.add(device.getDeviceDescription());
                     }
                  }
               }

               UUID alarmUUID = UUID.fromString(alarmData.getId().getUUID());

               FaultsDetailResult.FaultDetailResult faultDetailResult = new FaultsDetailResult.FaultDetailResult(
                     alarmUUID,
                     info.getEventSource(),
                     alarmData.getStartTimeUTC(),
                     info.getEventObjectName(),
                     info.getEventName(),
                     info.getEventStatus(),
                     info.getRollup(),
                     deviceDescriptions
                  );

               detailResults.add(faultDetailResult);
            }

            result = new FaultsDetailResult(detailResults);
         } else {
            if(logger.isInfoEnabled()) {
               logger.info("No fault alarms are available for resource " + resourceUUID);
            }
         }
      } else {
         if(logger.isInfoEnabled()) {
            logger.info("No fault detail results are available for resource " + resourceUUID);
         }
      }

      // Always return the default (empty) result if no results were found
      if(result == null) {
         result = new FaultsDetailResult();
      }

      result.setTracer(tracer);

      return result;
   }

   /**
    * Returns the uuid's of the resources that satisfy metricValueConditions and propertyValueConditions.
    */
   public UuidsResult getResourceUuidsByMetricValues(Set<Integer> resourceIds, MetricValueConditions metricValueConditions,
      MetricValueConditions propertyValueConditions) {
      // Evaluates both condition sets over the given internal ids with a
      // MetricValueConditionEvaluator and returns the matching resource UUIDs. The evaluator's
      // time is recorded in a separate tracer nested into the method's own.
      PlatformTracer tracer = newTracer("getResourceUuidsByMetricValues");

      PlatformTracer evaluatorTracer = newTracer("MetricValueConditionEvaluator.evaluate");
      MetricValueConditionEvaluator evaluator = new MetricValueConditionEvaluator(metricValueConditions,
         propertyValueConditions, resourceIds, true);
      Set<UUID> resUuids = evaluator.evaluate();
      tracer.add(evaluatorTracer.end());

      UuidsResult result = new UuidsResult(resUuids);
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * A null map passes a null id set to the retriever; exceptions become a localized error, and
    * finally ends the tracer on both paths.
    */
   @Override
   public ResourcePowerStateResult getResourcePowerStates(Map<Integer, UUID> resourceIdUuids,
         Set<PlatformConstants.PowerStateEnum> powerStates) {
      String functionName = "getResourcePowerStates";
      PlatformTracer tracer = newTracer(functionName);
      ResourcePowerStateResult result = null;

      try {
         Set<Integer> resourceIds = (resourceIdUuids != null) ? resourceIdUuids.keySet() : null;
         ResourcePowerStateRetriever retriever = new ResourcePowerStateRetriever(resourceIds, powerStates);
         result = retriever.retrieve();
         assert (result != null);
         tracer.add(result.getTracer());
         result.setTracer(tracer);
      } catch (Exception e) {
         LocalizedMsg localizedMsg = LocalizedMsg._tr("%1 failed: %2", functionName, ExceptionUtils.getMessage(e));
         result = new ResourcePowerStateResult(new PlatformError(localizedMsg), tracer);
         logger.error(localizedMsg, e);
      } finally {
         tracer.end();
      }

      return result;
   }

   /**
    * Health per internal id from the local caches; ids without a cache are absent from the map. A
    * null id set throws out of the method.
    */
   @Override
   public ResourceHealthResult getCurrentHealthsFromMemory(Set<Integer> resourceIds) {
      String functionName = "getCurrentHealthsFromMemory";
      PlatformTracer tracer = newTracer(functionName);
      ResourceHealthResult result = new ResourceHealthResult();

      Map<Integer, Double> healthValues = new HashMap<Integer, Double>();

      for(Integer rid : resourceIds) {

         ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

         if(resCache != null) {
            healthValues.put(rid, resCache.getHealth());
         }
      }

      result.setResourceHelths(healthValues);
      result.setTracer(tracer.end());
      return result;
   }

   /**
    * Applies up to three independent filters. A filter left null also leaves its part of the
    * result null, so a null part means that filter was not requested while an empty part means it
    * matched nothing.
    */
   @Override
   public ResourcesStateStatusResult getResourcesStateStatus(Collection<Integer> resources,
         Set<CommonConstants.ResourceStatusEnum> resourceStatusFilter,
         Map<VMConstants.BadgeMetricEnum, ResourceSearchParam.BadgeStates> badgeMetricStateFilter,
         Set<PlatformConstants.PowerStateEnum> powerStateFilter) {
      String functionName = "getResourcesStateStatus";
      PlatformTracer tracer = newTracer(functionName);

      // initialize result sets
      ResourceStatusMap resultStatusMap = (resourceStatusFilter == null ? null : new ResourceStatusMap());
      Set<UUID> badgeResultUuids = (badgeMetricStateFilter == null ? null : new HashSet<UUID>());
      Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates = null;

      try {
         // get power state data
         if (powerStateFilter != null) {
            // An empty power state set is passed to the retriever as null.
            ResourcePowerStateRetriever retriever =
                  new ResourcePowerStateRetriever(resources, powerStateFilter.isEmpty() ? null
                        : powerStateFilter);
            ResourcePowerStateResult powerStateResult = retriever.retrieve();
            resourcePowerStates = powerStateResult.getResourcePowerStates();
         }

         // iterate resource cache if needed
         if (resourceStatusFilter != null || badgeMetricStateFilter != null) {
            ResourceCacheIterator resCacheIterator = new ResourceCacheIterator(resources);

            ResourceCache resourceCache = null;

            // The iterator yields the caches for the given ids and returns null when done.
            while ((resourceCache = resCacheIterator.next()) != null) {
               assert (resourceCache != null);

               if (resourceStatusFilter != null) {
                  ResourceStatusList statusList = resourceCache.getResourceStatusList(resourceStatusFilter);
                  if (statusList != null) {
                     resultStatusMap.put(resourceCache.getResourceId(), statusList);
                  }
               }

               // Only BadgeResourceCache instances are checked against the badge filter; other
               // caches never appear in badgeResultUuids.
               if (badgeMetricStateFilter != null && (resourceCache instanceof BadgeResourceCache)) {
                  BadgeResourceCache badgeResourceCache = (BadgeResourceCache) resourceCache;

                  for (Map.Entry<VMConstants.BadgeMetricEnum, ResourceSearchParam.BadgeStates> badgeMetricStatesEntry : badgeMetricStateFilter
                        .entrySet()) {
                     ResourceSearchParam.BadgeStates badgeStates = badgeMetricStatesEntry.getValue();

                     if (badgeStates == null || badgeStates.isEmpty()) {
                        continue;
                     }

                     VMConstants.BadgeMetricEnum badgeMetricEnum = badgeMetricStatesEntry.getKey();
                     BadgeAttributeCache badgeAttributeCache =
                           badgeResourceCache.getBadgeAttributeCache(badgeMetricEnum);
                     if (badgeAttributeCache != null) {
                        assert (badgeAttributeCache.getBadgeState() != null);
                        if (badgeStates.contains(badgeAttributeCache.getBadgeState())) {
                           badgeResultUuids.add(badgeResourceCache.getResourceUuid());
                           break; // resource matches one of the metrics, so quit
                        }
                     } else if (badgeStates.contains(BadgeThresholdSettings.BadgeState.UNKNOWN)) { // empty badge cache == unknown
                        badgeResultUuids.add(resourceCache.getResourceUuid());
                        break; // resource matches one of the metrics, so quit
                     }

                  }
               }
            }
         }
      } catch (Exception e) {
         String errorMessage = functionName + " failed: " + e.getMessage();
         logger.error(errorMessage, e);
         // The error path ends the tracer before building the result, as the success path below
         // does.
         tracer.end();
         return new ResourcesStateStatusResult(errorMessage, tracer);
      }

      tracer.end();
      return new ResourcesStateStatusResult(resultStatusMap, resourcePowerStates, badgeResultUuids, tracer);
   }

   /**
    * No tracer is created here; the retriever builds the whole result.
    */
   @Override
   public ActiveResourceInfoResult getActiveResourceInfo(ActiveResourceInfoParam param) {

      // Use resource retriever to get resource info

      ResourceInfoRetriever resourceRetriever = new ResourceInfoRetriever();

      return resourceRetriever.getResourceInfo(param);
   }

   /**
    * Passes only the internal ids of the map to the retriever together with the filter and request
    * options.
    */
   @Override
   public ActiveResourceInfoResult getActiveResourceInfo(Map<Integer, UUID> resourceIdUuids,
         ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter,
         ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest) {

      // Use resource retriever to get resource info

      ResourceInfoRetriever resourceRetriever = new ResourceInfoRetriever();

      return resourceRetriever.getResourceInfoForResources(resourceIdUuids.keySet(), activeResourceFilter,
            activeResourceInfoRequest);
   }

	
	/**
	 * Updates each resource's statuses under its per-resource lock, then passes the changed cache
	 * to AnalyticsEngine.updateExistingResourceCache while still holding the lock. A lock that
	 * cannot be acquired skips that resource with a warning, and the result still reports success.
	 */
	@Override
	public PlatformResult updateResourceStatuses(final Set<Integer> resourceIds,final ResourceStatusParam resourceStatusParam) {
	    final String functionName = "updateResourceStatuses";
        PlatformTracer tracer = newTracer(functionName);
	    PlatformResult result = new PlatformResult(tracer);
	    try {
	        for (Integer resourceId : resourceIds) {
	            Lock<Integer> lock = LockManager.lockResource(resourceId);
	            if (lock != null) {
	                try {
	                    ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
	                    if (resourceCache != null) {
	                        resourceCache.updateResourceStatuses(resourceStatusParam);
	                        AnalyticsEngine.updateExistingResourceCache(resourceCache);
	                    }
	                }
	                finally {
	                    // finally releases the lock even when the update throws; the exception
	                    // then ends the loop, so the remaining resources are not updated.
	                    LockManager.unlockResource(lock);
	                }
	            } else {
	                logger.warn("unable to acquire resource lock for resource id = " + resourceId);
	            }
	        }
	    }
	    catch(Exception e) {
	        String errorMessage = functionName + " failed: " + e.getMessage();
	        result = new PlatformResult(errorMessage, tracer);
	        logger.error(errorMessage, e);
	    }
	    tracer.end();
	    return result;
	}

	/**
	 * Flattens the nested map into one UUID set and one metric key set, so the retriever returns
	 * every requested key for every listed resource, not only the pairs in the map. Example:
	 * {1:{u1:{a}, u2:{b}}} asks for a and b on both u1 and u2. No try block is used.
	 */
	@Override
	public MetricValuesResult getMetricValuesFromMemory(Map<Integer, Map<UUID, Set<MetricKey>>> resourceToMetricIds, int outdatedCycleCount, boolean fillLocalizedNames) {
	    final String functionName = "getMetricValuesFromMemory";
        PlatformTracer tracer = newTracer(functionName);
	    MetricValuesResult result;
	    if (resourceToMetricIds != null) {
    	    MetricValuesParam param = new MetricValuesParam();
    	    param.resourceUuids = new HashSet<UUID>(resourceToMetricIds.size());
    	    param.metricKeys = new HashSet<MetricKey>();
    	    param.retrieveDetails = false;
    	    param.outdatedCycleCount = outdatedCycleCount;
    	    param.fillLocalizedNames = fillLocalizedNames;
    
    	    // flatten structure for retriever
    	    for (Map<UUID, Set<MetricKey>> metricsMap : resourceToMetricIds.values()) {
    	        for (Map.Entry<UUID, Set<MetricKey>> metricsMapEntry : metricsMap.entrySet()) {
    	            param.resourceUuids.add(metricsMapEntry.getKey());
                    param.metricKeys.addAll(metricsMapEntry.getValue());
    	        }
    	    }
    
    	    if (!param.isEmptySelection()) {
    	        final MetricLastValuesRetriever retriever = new MetricLastValuesRetriever(param);
    	        result = retriever.retrieve();
                tracer.add(result.getTracer());
    	        result.setTracer(tracer);
    	    } else {
    	        result = new MetricValuesResult("getMetricValuesFromMemory failed: " + "argument is empty", tracer);
    	    }
	    }
	    else {
	        result = new MetricValuesResult("getMetricValuesFromMemory failed: " + "argument is null", tracer);
	    }
	    tracer.end();
	    return result;
    }
	
	/**
	 * Returns the analytics resource id from AnalyticsMain; failures become an error result.
	 */
	@Override
    public GenericResult<Integer> getAnalyticsResourceId() {
        final String funcName = "getAnalyticsResourceId";
        PlatformTracer tracer = newTracer(funcName);
        GenericResult<Integer> result;
        try {
            Integer resourceId = AnalyticsMain.analytics.getAnalyticsResourceId();
            result = new GenericResult<Integer>(resourceId);
            result.setTracer(tracer);
            
        } catch (Exception e) {
            final String errMsg = funcName + " failed: " + e.getMessage();
            logger.error(errMsg, e);
            result = new GenericResult<Integer>(errMsg, tracer);
        }
        tracer.end();
        return result;
    }

	/**
	 * Only the event is passed to the engine; resourceId appears only in messages. A false return
	 * keeps the success result but adds an error to it.
	 */
	@Override
	public PlatformResult addEvent(Integer resourceId, EventBase event) {
	    final String funcName = "addEvent";
        PlatformTracer tracer = newTracer(funcName);
        PlatformResult result;
		try {
		    boolean isEventAdded = AnalyticsEngine.addEvent(event);
			result = new PlatformResult(tracer);
			if (!isEventAdded) {
			    result.addError(new PlatformError("Unable to add an event for resource id: " + resourceId.toString()));
			    logger.info("Unable to add an event for resource id: " + resourceId.toString());
			}
		} catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, e.getMessage() });
			logger.error(lmsg, e);
			result = new PlatformResult(lmsg, tracer);
		}
		tracer.end();
		return result;
	}
	
    /**
     * The engine returns the resource ids it could not cache; any such id turns the result into an
     * error whose message lists them through getStringContentForCollection with a limit argument
     * of 10000.
     */
    @Override
    public PlatformResult cacheDTObjects(final Map<Integer, DTObjectList> dTObjects) {
        final String funcName = "cacheDTObjects";
        PlatformTracer tracer = newTracer(funcName);
        PlatformResult result = null;
        try {
            final Set<Integer> failedResIds = AnalyticsEngine.cacheDTObjects(dTObjects);

            if (failedResIds == null || failedResIds.size() == 0) {
                result = new PlatformResult(tracer);
            } else {
                StringBuilder failedResMessage = new StringBuilder("Unable to get ");
                failedResMessage.append("cache DT objects for resourceIds - ");
                failedResMessage.append(CommonUtils.getStringContentForCollection(failedResIds, 10000));
                logger.error(failedResMessage.toString());
                result = new PlatformResult(failedResMessage.toString(), tracer);
            }
        } catch (Exception ex) {
            LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
            logger.error(lmsg, ex);
            result = new PlatformResult(lmsg, tracer);
        }
        tracer.end();
        return result;
    }
    
    /**
     * Returns the DT object itself, not just a threshold, for the resource, attribute and DT type;
     * a missing object gives a success result holding null.
     */
    @Override
    public GenericResult <DTObject> retrieveThresholds(Integer resourceId, Integer attributeID,DTType dtType) {
        final String funcName = "retrieveThresholds";
        PlatformTracer tracer = newTracer(funcName);
        GenericResult<DTObject> result;      
        try {
            DTObject thresholdObject = AnalyticsEngine.retrieveDTObject(resourceId, attributeID, dtType);
            result = new GenericResult<DTObject>(thresholdObject);
            result.setTracer(tracer);
            
        } catch (Exception e) {
            final String errMsg = funcName + " failed: " + e.getMessage();
            logger.error(errMsg, e);
            result = new GenericResult<DTObject>(errMsg, tracer);
        }
        tracer.end();
        return result;
    }
	
	/**
	 * No try block is used, so exceptions from ResolveHelper reach the caller.
	 */
	@Override
    public GroupsMembershipResolveResult resolveGroupMembers(GroupMembershipResolveInfos infos) {
		final String funcName = "resolveGroupMembers";
		PlatformTracer tracer = newTracer(funcName);
		GroupsMembershipResolveResult result = ResolveHelper.resolveMembers(infos);
		tracer.end();
		return result;
	}

	/**
	 * Hands the group policy infos straight to the engine; no result and no tracer.
	 */
	@Override
	public void computeEffectivePolicy(Map<UUID, GroupPolicyInfo> groupPolicyInfos) {
		AnalyticsEngine.computeEffectivePolicy(groupPolicyInfos);
	}
	
	  /**
	   * A missing PolicyAttributePackageService is turned into an exception so that it is reported
	   * like any other failure of the lookup.
	   */
	  @Override
	    public UuidResult getResourcePolicyId(ResourceKeyUuid resourceId) {
	        final String funcName = "getResourcePolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        UuidResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            UUID policyId = service.getResourcePolicyId(resourceId.resourceUuid);
	            result = new UuidResult(policyId);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new UuidResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	  /**
	   * Looks up the attribute package of a policy for one resource kind; a missing service is
	   * reported as an error, like the other policy calls.
	   */
	  @Override
	    public PolicyAttributePackageResult getPolicyAttributePackage(UUID policyId, ResourceKindKey resourceKindKey) {
	        final String funcName = "getPolicyAttributePackage";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final PolicyAttributePackage attributePackage = service.getPolicyAttributePackage(policyId, resourceKindKey);
	            result = new PolicyAttributePackageResult(attributePackage);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new PolicyAttributePackageResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	  /**
	   * Returns the super metric package of the policy wrapped in the same result type used for
	   * attribute packages.
	   */
	  @Override
	    public PolicyAttributePackageResult getPolicySuperMetricPackage(UUID policyId) {
	        final String funcName = "getPolicySuperMetricPackage";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();

	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final PolicySuperMetricPackage superMetricPackage = service.getPolicySuperMetricPackage(policyId);
	            result = new PolicyAttributePackageResult(superMetricPackage);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new PolicyAttributePackageResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    /**
	     * Returns the id of the default policy from the policy service.
	     */
	    @Override
	    public UuidResult getDefaultPolicyId() {
	        final String funcName = "getDefaultPolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        UuidResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final UUID policyId = service.getDefaultPolicyId();
	            result = new UuidResult(policyId);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new UuidResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    /**
	     * Asks the policy service whether the id names a known policy.
	     */
	    @Override
	    public BooleanResult isValidPolicyId(UUID policyId) {
	        final String funcName = "isValidPolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        BooleanResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            boolean isValid = service.isValidPolicyId(policyId);
	            result = new BooleanResult(isValid);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new BooleanResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    /**
	     * Returns package info for each requested policy and resource kind pair.
	     */
	    @Override
	    public PolicyAttributePackageInfosResult getAttributePackagesInfo(Collection<PolicyResourceKindKey> policyKeys) {
	        final String funcName = "getAttributePackagesInfo";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageInfosResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
                    throw new RuntimeException("PolicyAttributePackageService is not initialized");
                }
	            Collection<PolicyAttributePackageInfo> attributePackagesInfos =service.getAttributePackagesInfo(policyKeys);
	            result = new PolicyAttributePackageInfosResult(attributePackagesInfos);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            result = new PolicyAttributePackageInfosResult("getAttributePackagesInfo failed: " + e.getMessage(), tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    /**
	     * Only the UUIDs of the map are sent to the policy service; the internal ids are not used
	     * for the lookup.
	     */
	    @Override
        public ResourcePolicyMapResult getResourcesPolicyIds(Map<Integer, UUID> resIdToUuid) {
            final String funcName = "getResourcesPolicyIds";
            PlatformTracer tracer = newTracer(funcName);
            ResourcePolicyMapResult result = null;
            try {
                PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
                if (service == null) {
                    throw new RuntimeException("PolicyAttributePackageService is not initialized");
                }
                ResourcePolicyMap resourcePolicyMap = service.getResourcesPolicyIds(resIdToUuid.values());
                result = new ResourcePolicyMapResult(resourcePolicyMap);
                result.setTracer(tracer);
            } catch (Exception e) {
                String msg = funcName + " failed: " + e.getMessage();
                result = new ResourcePolicyMapResult(msg, tracer);
            }
            tracer.end();
            return result;
        }

        /**
         * Registers the per-resource-kind formulas as computed metrics. A null param or an empty
         * formula map gives a localized error; a null formula map throws and is caught as an
         * error.
         */
        @Override
        public PlatformResult registerFormulas(RegisterFormulasParam param) {
            String funcName = "registerFormulas";
            PlatformTracer tracer = newTracer(funcName);
            PlatformResult result = null;
            try {
                if (param != null) {
                    if (!param.resKndFormulas.isEmpty()) {
                        ComputedMetricRegistrator.registerComputedMetrics(param.resKndFormulas);
                        result = new PlatformResult(tracer);
                    } else {
                        result = new PlatformResult(LocalizedMsg._tr("RegisterFormulasParam.resKndFormulas should not be empty."), tracer);
                    }
                } else {
                    result = new PlatformResult(LocalizedMsg._tr("RegisterFormulasParam should not be null."), tracer);
                }
            } catch (Exception ex) {
                LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
                result = new PlatformResult(lmsg, tracer);
            }
            tracer.end();
            return result;
        }
        
        /**
         * Unregisters computed metrics with the same checks as registerFormulas.
         */
        @Override
        public PlatformResult unregisterFormulas(UnregisterFormulasParam param) {
            String funcName = "unregisterFormulas";
            PlatformTracer tracer = newTracer(funcName);
            PlatformResult result = null;
            try {
                if (param != null) {
                    if (!param.resKndFormulas.isEmpty()) {
                        ComputedMetricRegistrator.unregisterComputedMetrics(param.resKndFormulas);
                        result = new PlatformResult(tracer);
                    } else {
                        result = new PlatformResult(LocalizedMsg._tr("UnregisterFormulasParam.resKndFormulas should not be empty."), tracer);
                    }
                } else {
                    result = new PlatformResult(LocalizedMsg._tr("UnregisterFormulasParam should not be null."), tracer);
                }
            } catch (Exception ex) {
                LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
                result = new PlatformResult(lmsg, tracer);
            }
            tracer.end();
            return result;
        }

        /**
         * Finds the relatives that findResourceRelativeMap returns for (resource UUID, true, 10),
         * grouped by resource kind, then drops each kind whose impacted kinds, read from the
         * capacity definition data, include this resource's kind. No try block is used.
         */
        @Override
        public RelativeRscsResult getRelativeResources(ResourceKeyUuid rskUuid) {
            RelativeRscsResult result = null;
            Map<ResourceKindKey, Set<UUID>> relativeAscendants=
                    AnalyticsEngine.getRelationshipCache().findResourceRelativeMap(rskUuid.resourceUuid,true,10);
            //filter out ascendant resource kinds that have an 'impacted by' relationship with the given resource's kind
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(rskUuid.resourceUuid);
            if (resourceCache != null) {
                ResourceKindKey rscKindKey = resourceCache.getResourceKindKey();
                Set<ResourceKindKey> rscKindKeytoRemove = new HashSet<ResourceKindKey>();
                Set<ResourceKindKey> byConsumerRscKindKeys;

                for (ResourceKindKey ascendantRscKindKey : relativeAscendants.keySet()) {
                    byConsumerRscKindKeys =
                                       AnalyticsMain.analytics.getCapacityDefinitionData().
                                       getImpactedResourceKinds(ascendantRscKindKey,true);
                    if (byConsumerRscKindKeys != null && byConsumerRscKindKeys.contains(rscKindKey)) {
                        rscKindKeytoRemove.add(ascendantRscKindKey);
                    }
                }

                // Removal runs after the scan so the key set is not changed while it is being
                // iterated.
                for (ResourceKindKey rscKindKeyToRemove : rscKindKeytoRemove) {
                    relativeAscendants.remove(rscKindKeyToRemove);
                }

                result = new RelativeRscsResult(relativeAscendants);
            } else {
                String errMsg = "Resource cache is null for resource " + rskUuid.toString()
                        + "\nCan't find relative resources";
                logger.error(errMsg);
                result = new RelativeRscsResult();
                result.addErrorMessage(errMsg);
            }
            return result;
        }

        /**
         * Copies the keys of this member's primary data of the named region; a missing region
         * gives an error result. The unchecked cast relies on the caller's T matching the region's
         * key type.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> SetResult<T> getRegionKeySet(String regionName) {
            final Region<T, ?> region = CacheFactory.getAnyInstance().getRegion(regionName);
            if (region != null) {
                final Set<?> set = PartitionRegionHelper.getLocalPrimaryData(region).keySet();
                if (set != null) {
                    return new SetResult<T>(new HashSet<T>((Collection<? extends T>) set));
                }
                return new SetResult<T>(null);
            }
            return new SetResult<T>(regionName + " region was not found.", null);
        }




    /**
     * @param resourceMetricValues ; key=resourceID , value=set of metric values, all
     *        values must be double
     */
    public BadgeStateResult getResourceBadgeStates(
            Map<UUID, Set<Double>> resourceMetricValues, Badge badge) {
    	final String funcName = "getResourceBadgeStates";
    	PlatformTracer tracer = newTracer("getResourceBadgeStates");
        // Null or empty input returns an empty BadgeStateResult with a warning, not an error.
        if (resourceMetricValues == null || resourceMetricValues.isEmpty() || badge == null) {
            logger.warn("Empty/null list of values passed to getResourceBadgeStates");
            List<BadgeState> emptyResults = Collections.<BadgeState>emptyList();
            
            return new BadgeStateResult(emptyResults, tracer.end());
        }

        Map<UUID, Map<Double, BadgeState>> resourceBadgeStates =
                new HashMap<UUID, Map<Double, BadgeState>>(resourceMetricValues.size());
        BadgeStateResult result = new BadgeStateResult(resourceBadgeStates);
        Map<UUID, ResourceKindKey> resourceKindKeys = new HashMap<UUID, ResourceKindKey>();
        DataServiceContainer dataServiceContainer =
                ControllerMain.controller.getDataServiceContainer();
        IResourceDataCachingService resourceDataCachingService =
                dataServiceContainer.getLocalResourceDataCachingService();
        Map<UUID, UUID> policyIds =
                AnalyticsEngine.getEffectivePolicyIds(resourceMetricValues.keySet());
        Map<UUID, Set<ResourceKindKey>> policyKindMapping =
                new HashMap<UUID, Set<ResourceKindKey>>();
        // The first pass maps each resource to its resource kind and groups kinds per effective
        // policy; resources the data cache cannot find mark the result partial.
        for (Entry<UUID, UUID> resourcePolicyEntry : policyIds.entrySet()) {
            com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey =
                    resourceDataCachingService.getResourceKeyByUUID(resourcePolicyEntry.getKey()
                            .toString());
            if (resourceKey != null) {
                ResourceKindKey resourceKindkey =
                        new ResourceKindKey(resourceKey.getAdapterKind(),
                                resourceKey.getResourceKind());
                resourceKindKeys.put(resourcePolicyEntry.getKey(), resourceKindkey);

                Set<ResourceKindKey> resourceKinds =
                        policyKindMapping.get(resourcePolicyEntry.getValue());
                if (resourceKinds == null) {
                    resourceKinds = new HashSet<ResourceKindKey>();
                    policyKindMapping.put(resourcePolicyEntry.getValue(), resourceKinds);
                }
                resourceKinds.add(resourceKindkey);
            }
            else {
                logger.error("Resource not found: " + resourcePolicyEntry.getKey());
                result.addErrorMessage(LocalizedMsg._tr("Resource not found: "
                        + resourcePolicyEntry.getKey()));
                result.setSucceededPartially(true);
            }
        }
        Map<UUID, Map<ResourceKindKey, BadgeThresholdSettings>> policyBadgeSettings = new HashMap<UUID, Map<ResourceKindKey, BadgeThresholdSettings>>();
        // The second pass fetches badge threshold settings per policy and kind from the local
        // cache; missing settings mark the result partial and leave that pair out.
        for (Entry<UUID, Set<ResourceKindKey>> policyResourceKinds : policyKindMapping.entrySet()) {
            for (ResourceKindKey resourceKindKey : policyResourceKinds.getValue()) {
                BadgeThresholdSettingsWrapper wrapper =
                        PolicyBadgeSettingLocalCache.getInstance().getBadgeThresholdSetting(policyResourceKinds.getKey(),
                                resourceKindKey.adapterKind, resourceKindKey.resourceKind);
                if (wrapper == null || wrapper.getBadgeThresholdSetting() == null) {
                    logger.error("Unable to retrieve the badge settings for badge: "
                            + badge.getName() + ", policy: " + policyResourceKinds.getKey());
                    result.addErrorMessage(LocalizedMsg._tr("Unable to retrieve the badge settings for badge: "
                            + badge.getName() + ", policy: " + policyResourceKinds.getKey()));
                    result.setSucceededPartially(true);
                }
                else {
                    Map<ResourceKindKey, BadgeThresholdSettings> resourceKindSettings = policyBadgeSettings.get(policyResourceKinds.getKey());
                    if (resourceKindSettings == null) {
                        resourceKindSettings = new HashMap<ResourceKindKey, BadgeThresholdSettings>();
                        policyBadgeSettings.put(policyResourceKinds.getKey(), resourceKindSettings);
                    }
                    resourceKindSettings.put(resourceKindKey, wrapper.getBadgeThresholdSetting());
                }
            }
        }
        // The third pass computes states. A resource with a policy but no settings for its kind is
        // skipped here without another message, since the second pass already reported it.
        for (Entry<UUID, Set<Double>> resourceMetricValue : resourceMetricValues.entrySet()) {
            UUID policyId = policyIds.get(resourceMetricValue.getKey());
            if (policyId != null) {
                Map<ResourceKindKey, BadgeThresholdSettings> kindSettings =
                        policyBadgeSettings.get(policyId);
                if (kindSettings != null) {
                    ResourceKindKey resourceKindKey =
                            resourceKindKeys.get(resourceMetricValue.getKey());
                    if (resourceKindKey != null) {
                        BadgeThresholdSettings badgeSettings = kindSettings.get(resourceKindKey);
                        if (badgeSettings != null) {
                            Map<Double, BadgeState> valueStateMap =
                                    resourceBadgeStates.get(resourceMetricValue.getKey());
                            if (valueStateMap == null) {
                                valueStateMap = new HashMap<Double, BadgeState>();
                                resourceBadgeStates.put(resourceMetricValue.getKey(), valueStateMap);
                            }

                            for (Double value : resourceMetricValue.getValue()) {
                                BadgeState state = valueStateMap.get(value);
                                if (state == null) {
                                    // Example: values {20.0, 85.0} give two entries, each holding
                                    // badgeSettings.getBadgeState(badge, value).
                                    valueStateMap.put(value, badgeSettings.getBadgeState(badge, value));
                                }
                            }
                        }
                    }
                }
            }
            else {
                logger.error("Resource does not have an effective policy: "
                        + resourceMetricValue.getKey());
                result.addErrorMessage(LocalizedMsg._tr("Resource does not have an effective policy: "
                        + resourceMetricValue.getKey()));
                result.setSucceededPartially(true);
            }
        }

        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Returns the badge states of a single resource for the given metric values.
     * 
     * @see AnalyticsInterface#getBadgeState(java.util.UUID, com.vmware.vcops.alerts.badges.Badge, java.util.List)
     */
    public BadgeStateResult getBadgeState(UUID resourceId, Badge badge, List<Double> metricValues) {
        // Duplicate values in the list collapse in the set, so each value gets one state.
        Set<Double> metricValuesSet = null;
        if (metricValues != null) {
            //convert list of Double values to set of Double values
            metricValuesSet = new HashSet<Double>(metricValues);
        }
        return getResourceBadgeStates(Collections.singletonMap(resourceId, metricValuesSet),
                                      badge);
    }

    public AuthorizationChecker getAuthChecker() {
        return authChecker;
    }

    public void setAuthChecker(AuthorizationChecker authChecker) {
        this.authChecker = authChecker;
    }
    
    /**
     * Gets the resource capacity computation state by resource uuid
     */
    public CapacityComputationInfo getResourceCapacityComputationState(UUID resourceUuid) {
    	// Resolves the UUID to an internal id and runs the capacity function named
    	// "CapacityService.getResourceCapacityComputationState" on the server owning that resource
    	// through the sharding function executor. The cast assumes that function returns
    	// CapacityComputationInfo. A null id map gives the UNKNOWN state.
    	final String funcName = "getResourceCapacityComputationState";
        PlatformTracer tracer = newTracer("getResourceCapacityComputationState");
        CapacityComputationInfo result = null;
        try {
        	IResourceDataCachingService resourceDataCache = 
        			AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
            Map<UUID, Integer> uuidToIntId = resourceDataCache.getUuidIntIds(Collections.singleton(resourceUuid));

            if (uuidToIntId != null) {
            	Integer intId = uuidToIntId.get(resourceUuid);

            	result = (CapacityComputationInfo)ShardingGemfireFunctionExecutor.
            			getGemfireFunctionExecutor().
            			executeForResourceOnServer(
            					CapacityService.class.getSimpleName() + "." + funcName,
            					intId, new Object[] { resourceUuid });

            } else {
            	logger.warn("No internal is retrieved for resource " + resourceUuid);
            	
            	result = new CapacityComputationInfo(null,
            			CapacityComputationInfo.ComputationState.UNKNOWN);
            }
            
            result.setTracer(tracer);
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new CapacityComputationInfo(msg, tracer);
			logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    public CapacityDefinitionPerInstanceResult getCapacityDefinitionPerInstanceByMaxWorkLoad(ResourceKeyUuid resourceId,
			CapacityDefinitionPerInstanceSearchParam workloadAttributeList){
		final String methodName = "getCapacityDefinitionPerInstanceByMaxWorkLoad";
		PlatformTracer tracer = newTracer(methodName);
		// The result is created first with the search param's UUID and kind key, so even a failure
		// returns those identifiers along with the error message; finally ends the tracer on both
		// returns.
		CapacityDefinitionPerInstanceResult result = new CapacityDefinitionPerInstanceResult(tracer,workloadAttributeList.resourceUUid,workloadAttributeList.rscKindKey);
		
		try {
			if(workloadAttributeList.rscKindKey==null)
				throw new Exception("Resource Kind Key is not present for Resource UUID : " + workloadAttributeList.resourceUUid);
			
			result.dimensions.addAll(GenericContainerUtils.getCapacityDefinitionPerInstanceByMaxWorkLoad(workloadAttributeList));
		} catch (Exception ex) {
			String errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg,ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}

		return result;
	}
    
    /**
     * Reads the last capacity pre-computation time for the resource from the resource data
     * service; failures are logged as warnings and returned as errors.
     */
    public CapacityPreComputationInfo getResourcePreComputationInfo(UUID resourceUuid) {
    	final String funcName = "getResourcePreComputationInfo";
        PlatformTracer tracer = newTracer("getResourcePreComputationInfo");
        CapacityPreComputationInfo result = null;
        try {
            Long lastPreComputationTime = AnalyticsMain.analytics.
        			getDataServiceContainer().getResourceDataService().
        			getLastCapacityPreComputationTrueTime(resourceUuid.toString());
            
            result = new CapacityPreComputationInfo(lastPreComputationTime);
            
            result.setTracer(tracer);
            
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new CapacityPreComputationInfo(msg, tracer);
			logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    /**
     * Runs the five-minute capacity function on the server owning the resource, passing all query
     * arguments; a null id map gives an empty result.
     */
    public FiveMinCapacityMetricsResult getFiveMinCapacityDataPoints(UUID resourceUUID, ResourceKindKey resourceKindKey, 
    		List<MetricKey> metricKeys, Date startDate, Date endDate){
    	final String funcName = "getFiveMinCapacityDataPoints";
        PlatformTracer tracer = newTracer("getFiveMinCapacityDataPoints");
        
        FiveMinCapacityMetricsResult result = null;
        try {
        	IResourceDataCachingService resourceDataCache =	AnalyticsMain.analytics.
    					getDataServiceContainer().getLocalResourceDataCachingService();
            Map<UUID, Integer> uuidToIntId = resourceDataCache.getUuidIntIds(Collections.singleton(resourceUUID));
            if (uuidToIntId != null) {
            	Integer intId = uuidToIntId.get(resourceUUID);

            	result = (FiveMinCapacityMetricsResult) ShardingGemfireFunctionExecutor.
        			getGemfireFunctionExecutor().
        			executeForResourceOnServer(
        					CapacityService.class.getSimpleName() + "." + funcName,
        					intId, new Object[] { resourceUUID, resourceKindKey, metricKeys, startDate, endDate });

            	result.setTracer(tracer);
            } else {
            		logger.warn("No internal is retrieved for resource " + resourceUUID);
            		
            		result = new FiveMinCapacityMetricsResult(null);
            
            }
        } catch (Exception e) {
			String msg = funcName + " failed: " + e.getMessage();
			result = new FiveMinCapacityMetricsResult(msg, tracer);
			logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    /**
     * Considers only triggered alarms in local caches and, for each requested alarm UUID, collects
     * the symptom definition ids. Resources without a local cache contribute nothing, and the
     * result is always a success.
     */
    public Result<Map<UUID, Set<String>>> getSymptomDefIdsForAlarms(Map<Integer, Set<UUID>> resAlarms) {
    	final String funcName = "getSymptomDefIdsForAlarms";
        PlatformTracer tracer = newTracer("getSymptomDefIdsForAlarms");
        Map<UUID, Set<String>> result = new HashMap<UUID, Set<String>>();
        
        for (Entry<Integer, Set<UUID>> entry : resAlarms.entrySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(entry.getKey());
            if (resCache != null) {
                List<IProblemSymptomInfo> activeAlarms = resCache.getAllActiveAlarms(null);
                for (IProblemSymptomInfo peInfo : activeAlarms) {
                    if(!peInfo.isTriggered()) {
                        continue;
                    }
                    
                    // The cast assumes triggered alarm infos are ProblemEventInfo objects.
                    ProblemEventInfo alarm = (ProblemEventInfo)peInfo;
                    UUID alarmUuid = UUID.fromString(alarm.getAlarmID().getUUID());
                    if (entry.getValue().contains(alarmUuid)) {
                        Set<String> symptomDefIds = result.get(alarmUuid);
                        if (symptomDefIds == null) {
                            symptomDefIds = new HashSet<String>();
                            result.put(alarmUuid, symptomDefIds);
                        }
                        symptomDefIds.addAll(alarm.getSymptomDefIds());
                    }
                }
            }
        }
        
        tracer.end();
        return Result.success(result);
    }

    /**
     * No try block is used, so a failure in the licensing check reaches the caller before the
     * second log line.
     */
    public PlatformResult checkLicensing() {
        logger.info("Starting the licensing check.");
        String funcName = "checkLicensing";
        PlatformTracer tracer = newTracer("checkLicensing");
        final LicensingAnalyticsService licensingService =
                AnalyticsMain.analytics.getLicensingService();

        licensingService.checkLicensing();

        logger.info("Finished the licensing check.");
        PlatformResult result = new PlatformResult(tracer);
        tracer.end();
        return result;
    }
    
    /**
     * Reloads one symptom definition into the cache; failures are logged as warnings and returned
     * as errors.
     */
    public PlatformResult updateSymptomDefinitionInCache(String symDefId) {
    	final String funcName = "updateSymptomDefinitionInCache";
        PlatformTracer tracer = newTracer("updateSymptomDefinitionInCache");
        
        PlatformResult result = new PlatformResult();
        try {
        	SymptomDefinitionCache.getInstance().loadSymptomDefinitionToCache(symDefId);
            
        	result.setTracer(tracer);
        } catch (Exception e) {
	        String msg = funcName + " failed: " + e.getMessage();
	        result = new PlatformResult(msg, tracer);
	        logger.warn(msg);
        }
        tracer.end();
        return result;
    }
    
    /**
     * Reloads one alert definition into the cache in the same way.
     */
    public PlatformResult updateAlertDefinitionInCache(String alertDefId) {
    	final String funcName = "updateAlertDefinitionInCache";
        PlatformTracer tracer = newTracer("updateAlertDefinitionInCache");
        
        PlatformResult result = new PlatformResult();
        try {
        	AlertDefinitionCache.getInstance().loadAlertDefinitionToCache(alertDefId);
            
        	result.setTracer(tracer);
        } catch (Exception e) {
	        String msg = funcName + " failed: " + e.getMessage();
	        result = new PlatformResult(msg, tracer);
	        logger.warn(msg);
        }
        tracer.end();
        return result;
    }

    /**
     * The collector fills the result passed in, which was created with the tracer before the
     * tracer ends.
     */
    @Override
    public AnalyticsDataCountsResult getDataCounts(Collection<Integer> resourceIds,
            boolean fetchDTHistoryInfo, Set<DataTypeEnum> dataTypes) {
        String funcName = "getDataCounts";
        PlatformTracer tracer = newTracer("getDataCounts");
        AnalyticsDataCountsResult result = new AnalyticsDataCountsResult(tracer);
        AnalyticsDataCountsCollector collector = new AnalyticsDataCountsCollector();
        collector.collect(result, tracer, resourceIds, fetchDTHistoryInfo, dataTypes);
        tracer.end();
        return result;
    }

    /**
     * Disables adapter instance rebalance before taking analytics offline. A failure in either
     * step is logged, printed to stdout and returned as an error. The tracer is built directly, so
     * its name has no LDU prefix.
     */
    @Override
    public PlatformResult prepareClusterServicesForShutdown() {
        String funcName = "prepareClusterServicesForShutdown";
        PlatformTracer tracer = new PlatformTracer("prepareClusterServicesForShutdown");
        System.out.println(">>> Preparing cluster services for shut down...");
        PlatformResult result;
        try {
            logger.log(CustomLogLevel.information, "disabling adapter instance rebalance");
            ControllerMain.controller.getProperties().setEnableAdapterRebalance(false);
            logger.log(CustomLogLevel.information, "adapter instance rebalance is disabled");

            AnalyticsMain.analytics.takeOffline(true);
            
            result = new PlatformResult(tracer.end());
            System.out.println(">>> Finished preparing cluster service for shut down.");
        } catch (Exception e) {
            String msg = funcName + " failed: " + e.getMessage();
            logger.error(msg, e);
            result = new PlatformResult(msg, tracer.end());
            System.out.println(">>> Failed to prepare cluster service for shut down: " +
                    ExceptionUtils.getMessage(e));
        }

        return result;
    }

    /**
     * Returns the executor's result as built; only the error path creates a result that carries
     * this tracer.
     */
    @Override
    public DistributedTasksResult getRunningDistributedTasks() {
        String funcName = "getRunningDistributedTasks";
        PlatformTracer tracer = newTracer("getRunningDistributedTasks");
        DistributedTasksResult result;
        try {
            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            result = taskExecutor.getRunningDistributedTasks();
        } catch (Exception e) {
            String msg = funcName +  " failed: " + ExceptionUtils.getMessage(e);
            logger.error(msg, e);
            result = new DistributedTasksResult(msg, tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Fetches capacity self-monitoring data through
     * getAndClearCapacitySelfMonitoringDataIfFinished. The error path returns a result with an
     * empty CapacitySelfMonitoringInfo, and finally ends the tracer on all three returns.
     */
    @Override
    public CapacityComputationInfoResult getCapacityComputationInfo() {
        String methodName = "getCapacityComputationInfo";
        PlatformTracer tracer = newTracer(methodName);
        CapacityComputationInfoResult result = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Attempt to get Capacity Computation Info"));
            }
            
            result = new CapacityComputationInfoResult(tracer, 
                    CapacityComputationSelfMonitoringUtil.instance.getAndClearCapacitySelfMonitoringDataIfFinished());
            
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Got Capacity self monitoring information: %s", 
                    result.capacityComputationInfo));
            }
            
        } catch (Exception ex) {
            String errMsg = methodName + " failed:" + ex.getMessage();
            logger.error(errMsg,ex);
            if (result != null) {
                result.addErrorMessage(errMsg);
                
                return result;
            }
            
            result = new CapacityComputationInfoResult(errMsg, tracer, new CapacitySelfMonitoringInfo());
            
            return result;
        } finally {
            tracer.end();
        }

        return result;
    }



	/**
	 * Adds the list of no data receiving events on the specified adapter instance.
	 * @param airId adapter instance resource id
	 * @param noDataReceivingEvents
	 */
	public PlatformResult addNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents) {
		// An exception leaves isSucceded false, so the exception path carries both its own message
		// and the generic failure message; a false return from the handler adds only the generic
		// one.
		final String methodName = "addNoDataReceivingEvents";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		boolean isSucceded = false;
		try {
			isSucceded = AnalyticsEngine.getNoDataReceivingEventsHandler().addNoDataReceivingResourceIdOnAir(airId, noDataReceivingEvents);
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
			String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}

		if (!isSucceded) {
			result.addErrorMessage("Failed to add NDR events on adapter instance.");
		}
		tracer.end();
		return result;
	}

	/**
	 * Removes the list of no data receiving events on the specified adapter instance.
	 * @param airId adapter instance resource id
	 * @param noDataReceivingEvents
	 */
	public PlatformResult removeNoDataReceivingEvents(Integer airId, Set<Integer> noDataReceivingEvents)
	{
		// Same error handling as addNoDataReceivingEvents, using the handler's remove method.
		final String methodName = "removeNoDataReceivingEvents";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		boolean isSucceded = false;
		try {
			isSucceded = AnalyticsEngine.getNoDataReceivingEventsHandler().removeNoDataReceivingResourceIdOnAir(airId, noDataReceivingEvents);
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}

		if (!isSucceded) {
			result.addErrorMessage("Failed to remove NDR events on adapter instance.");
		}
		tracer.end();
		return result;
	}

    /**
     * Removes the NDR resources of the adapter instance when the adapter stops.
     * @param exceptAdInterInstanceId
     * @param airId adapter instance resource id
     */
    public PlatformResult removeNDREventsOnAdapterStop(Integer exceptAdInterInstanceId, Integer airId) {
        // Passes both ids to the handler; only an exception produces an error.
        final String methodName = "removeNDREventsOnAdapterStop";
        PlatformTracer tracer = newTracer(methodName);
        PlatformResult result = null;

        try {
            AnalyticsEngine.getNoDataReceivingEventsHandler().removeNoDataReceivingResourceIdsOnAdapterStop(exceptAdInterInstanceId, airId);
            result = new PlatformResult(tracer);
        } catch (Exception ex) {
            String errMsg = methodName + " failed: " + ex.getMessage();
            logger.error(errMsg, ex);
            if (result != null) {
                result.addErrorMessage(errMsg);
            } else {
                result = new PlatformResult(errMsg, tracer);
            }
        }
        tracer.end();
        return result;
    }

	/**
	 * Queues each (execution id, change) pair of every resource map on the controller's listener
	 * event queue. Queueing stops at the first exception, and events queued before it stay queued.
	 */
	public PlatformResult sendControllerListenerResourceChangeEvent(Map<Integer, Map<ResourceChangeParam, String>> resourcesEvents) {
		final String methodName = "sendControllerListenerResourceChangeEvent";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		try {
			
			ControllerListenerEventQueueThread controllerListenerEventQueue = ControllerMain.controller.getControllerListenerEventQueue();
			if (controllerListenerEventQueue == null) {
				throw new RuntimeException("Failed to create instance of ControllerListenerEventQueueThread needed for resource change event processing");
			}
			for (Map<ResourceChangeParam, String> resourceEvents : resourcesEvents.values()) {
				for (Map.Entry<ResourceChangeParam, String> resourceEvent : resourceEvents.entrySet()) {
					String executionId = resourceEvent.getValue();
					ResourceChangeParam resourceChangeParam = resourceEvent.getKey();
					controllerListenerEventQueue.addNewEvent(executionId, resourceChangeParam);
				}
			}
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}
		tracer.end();
		return result;
	}

	/**
	 * Same as the resource-change variant but for action changes on the action event queue.
	 */
	public PlatformResult sendControllerListenerActionChangeEvent(Map<Integer, Map<ActionChangeParam, String>> actionsEvents) {
		final String methodName = "sendControllerListenerActionChangeEvent";
		PlatformTracer tracer = newTracer(methodName);
		PlatformResult result = null;

		try {
			
			ControllerListenerActionEventQueueThread controllerListenerActionEventQueue = ControllerMain.controller.getControllerListenerActionEventQueue();
			if (controllerListenerActionEventQueue == null) {
				throw new RuntimeException("Failed to create instance of ControllerListenerEventQueueThread needed for action change event processing");
			}
			for (Map<ActionChangeParam, String> actionEvents : actionsEvents.values()) {
				for (Map.Entry<ActionChangeParam, String> actionEvent : actionEvents.entrySet()) {
					String executionId = actionEvent.getValue();
					ActionChangeParam actionChangeParam = actionEvent.getKey();
					controllerListenerActionEventQueue.addNewEvent(executionId, actionChangeParam);
				}
			}
			result = new PlatformResult(tracer);
		} catch (Exception ex) {
		    String errMsg = methodName + " failed: " + ex.getMessage();
			logger.error(errMsg, ex);
			if (result != null) { 
				result.addErrorMessage(errMsg); 
			} else {
				result = new PlatformResult(errMsg, tracer);
			}
		}
		tracer.end();
		return result;
	}

	/**
	 * Returns true without checking any state; reaching the call is the only signal.
	 */
	public GenericResult<Boolean> isMemberAvailable()
	{
		String funcName = "isMemberAvailable";
		PlatformTracer tracer = newTracer(funcName);
		GenericResult<Boolean> result = new GenericResult<Boolean>(true);
		tracer.end();
		return result;
	}

	/**
	 * Scans all local primary caches and keeps those whose id was requested, copying the loaded
	 * attribute ids into an int array. index starts at -1 and is incremented before each store, so
	 * the first id lands at position 0. Requested ids without a local primary cache are absent.
	 */
	@Override
	public LoadedMetricIdsResult getLoadedMetricIds(Set<Integer> resourceIds) {
		String funcName = "getLoadedMetricIds";
		PlatformTracer tracer = newTracer(funcName);
		LoadedMetricIdsResult result;
		try {
			GemfireCommunicator gemComm = AnalyticsMain.analytics.getGemfireCommunicator();
			Region<Integer, ResourceCache> primResCaches = gemComm.getLocalPrimaryResourceCaches();
			Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceToMetricIds = new HashMap<Integer, ResourceMetricsResult.ResourceMetrics>(resourceIds.size());
			for (Map.Entry<Integer, ResourceCache> resCacheEntry : primResCaches.entrySet()) {
				ResourceCache resCache = resCacheEntry.getValue();

				if (resCache != null && resourceIds.contains(resCache.getResourceId())) {
					AttributeCacheMap attributeCacheMap = resCache.getAttributeCacheMap();
					Collection<Integer> loadedMetricIds = attributeCacheMap.getLoadedMetricIds();
					int[] metricIds = new int[loadedMetricIds.size()];
					int index = -1;
					for (Integer attrId : loadedMetricIds) {
						index ++;
						metricIds[index] = attrId;
					}
					resourceToMetricIds.put(resCache.getResourceId(), new ResourceMetricsResult.ResourceMetrics(metricIds));
				}
			}
			result = new LoadedMetricIdsResult(resourceToMetricIds, tracer);
		} catch (Exception e) {
			result = new LoadedMetricIdsResult("Exception occurred when getting loaded metric ids"
					+ ExceptionUtils.getMessage(e), tracer);
		}
		tracer.end();
		return result;
	}

	/**
	 * Counts, per status, how many local primary resources have at least one status entry of that
	 * status. Example: entries [A, A, B] on one resource add 1 to A and 1 to B. With a null or
	 * empty filter every enum value is reported, otherwise only the requested ones. No tracer is
	 * created.
	 */
	@Override
	public CountsResult<CommonConstants.ResourceStatusEnum> getCountsByStatuses(
			Set<CommonConstants.ResourceStatusEnum> resourceStatuses) {

		Collection<ResourceCache> localPrimaryResourceCaches = AnalyticsEngine.getLocalPrimaryResourceCaches();

		CommonConstants.ResourceStatusEnum[] allStatuses = CommonConstants.ResourceStatusEnum.values();
		int[] statusCounts = new int[allStatuses.length];

		for (ResourceCache resourceCache : localPrimaryResourceCaches)
		{
			ResourceStatusList resourceStatusList = resourceCache.getResourceStatusList(resourceStatuses);
			if(resourceStatusList != null && !resourceStatusList.isEmpty())
			{
				// bit mask of statuses already counted for this resource
				int statusAdded = 0;
				for (ResourceStatus status : resourceStatusList)
				{
					int ordinal = status.getStatus().ordinal();
					// The mask assumes fewer than 32 statuses, since Java keeps only the low 5
					// bits of an int shift distance.
					if((statusAdded & (1 << ordinal)) == 0)
					{
						statusCounts[ordinal]++;
						statusAdded |= 1 << status.getStatus().ordinal();
					}
				}
			}
		}

		boolean isAllStatuses = resourceStatuses == null || resourceStatuses.isEmpty();
		Map<CommonConstants.ResourceStatusEnum, Integer> countResultMap = new HashMap<CommonConstants.ResourceStatusEnum, Integer>(isAllStatuses ? allStatuses.length : resourceStatuses.size());

		if (isAllStatuses)
		{
			for (int i = 0; i < allStatuses.length; i++)
			{
				countResultMap.put(allStatuses[i], statusCounts[i]);
			}
		}
		else
		{
			for (CommonConstants.ResourceStatusEnum resourceStatus : resourceStatuses)
			{
				countResultMap.put(resourceStatus, statusCounts[resourceStatus.ordinal()]);
			}
		}

		CountsResult<CommonConstants.ResourceStatusEnum> result = new CountsResult<CommonConstants.ResourceStatusEnum>(countResultMap);
		return result;
	}

	@Override
	public PlatformResult registerPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password, boolean force)
	{

		String funcName = "registerPDRSProvider";
		PlatformTracer tracer = newTracer("registerPDRSProvider");
		PlatformResult result;
		try		
		{
			// Exactly one adapter instance is expected; any other count throws and, like other
			// failures, is returned as an error result.
			if(adapterIdMap.size() != 1 )
			{
				throw new IllegalArgumentException("Unexpected adapter instance count");
			}
			StatsProviderManager statsProviderManager = new StatsProviderManagerImpl(AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService());
			// The UUID of the single entry identifies the adapter for the stats provider manager.
			UUID adapterId = adapterIdMap.entrySet().iterator().next().getValue();
			result = statsProviderManager.registerPDRSProvider(adapterId, username, password, force);
		} 
		catch (Exception e)
		{
			result = new PlatformResult("Exception occurred when register PDRS Provider" + e.getMessage(), tracer);
		}
		tracer.end();
		return result;
	}
	
	@Override
	public PlatformResult unRegisterPDRSProvider(Map<Integer, UUID> adapterIdMap, String username, String password)
	{

		String funcName = "unRegisterPDRSProvider";
		PlatformTracer tracer = newTracer("unRegisterPDRSProvider");
		PlatformResult result;
		try		
		{
			// Same single-adapter check as registerPDRSProvider.
			if(adapterIdMap.size() != 1 )
			{
				throw new IllegalArgumentException("Unexpected adapter instance count");
			}
			StatsProviderManager statsProviderManager = new StatsProviderManagerImpl(AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService());
			UUID adapterId = adapterIdMap.entrySet().iterator().next().getValue();
			result = statsProviderManager.unRegisterPDRSProvider(adapterId, username, password);
		} 
		catch (Exception e)
		{
			result = new PlatformResult("Exception occurred when un-register PDRS Provider" + e.getMessage(), tracer);
		}
		tracer.end();
		return result;
	}

	/**
	 * Reads this node's provider details through StatsProviderDataUtil; no error handling is
	 * applied.
	 */
	@Override
	public Result<ProviderDetails> getSelfPDRSProviderDetails()
	{
		String funcName = "getSelfPDRSProviderDetails";
		PlatformTracer tracer = newTracer("getSelfPDRSProviderDetails");
		ProviderDetails providerDetails = StatsProviderDataUtil.getProviderDetails();
		tracer.end();
		return Result.success(providerDetails, tracer);
	}
	
	/**
	 * Get the corresponding Python adapter instance id for the VC adapter instance id(s)
	 * 
	 * @param vcAdapterIds VC adapter instance ids
	 * 
	 * @return Map of vc adapter UUID and Python adpater UUID(if exists)
	 */
	@Override
	public MapResult<UUID, UUID> getPythonAdapterIds(Set<UUID> vcAdapterIds) {
		// Pairs adapter resources of two adapter kinds through
		// StatsProviderDataUtil.createAdapterMap and returns, for each requested adapter UUID that
		// has a partner, the partner's UUID. Unpaired or unrequested adapters are left out.
		final String funcName = "getPythonAdapterIds";
		PlatformTracer tracer = newTracer(funcName);
		Map<UUID, UUID> vcToPythonMap = new HashMap<UUID, UUID>();
		if(vcAdapterIds != null && !vcAdapterIds.isEmpty()) {
			Resources vcAdapterResources = StatsProviderDataUtil.getAdapterResourceByAdapterKind("VMWARE");
			Resources pythonVcAdapterResources = StatsProviderDataUtil.getAdapterResourceByAdapterKind("PythonRemediationVcenterAdapter");
			Map<String, ResourcePair> adapterMap = StatsProviderDataUtil.createAdapterMap(vcAdapterResources, pythonVcAdapterResources);
			if(adapterMap != null && !adapterMap.isEmpty()) {
				for(ResourcePair resourcePair : adapterMap.values()) {
					if(resourcePair.vcAdapterResource != null && resourcePair.pythonAdapterResource != null) {
						if(vcAdapterIds.contains(resourcePair.vcAdapterResource.getKey())) {
							vcToPythonMap.put(resourcePair.vcAdapterResource.getKey(), resourcePair.pythonAdapterResource.getKey());
						}
					}
				}
			}
		} else {
			logger.info("vcAdapterIds is null or emtpy");
		}
		if(logger.isDebugEnabled()) {
			logger.debug("vcToPythonMap=" + vcToPythonMap);
		}
		tracer.end();
		MapResult<UUID, UUID> result = new MapResult<UUID, UUID>(vcToPythonMap);
		result.setTracer(tracer);
		return result;
	}
	
	/**
	 * Looks up the CapacityService through the controller callback handler and asks it for all
	 * distinct container UUIDs at once. No try block is used.
	 */
	@Override
	public MapResult<UUID, BalanceStatus> getContainerBalanceStatus(
			Map<Integer, UUID> containerUuidMap) {
		final String funcName = "getContainerBalanceStatus";
		PlatformTracer tracer = newTracer(funcName);

		CapacityService capacityService = (CapacityService) ControllerMain.controller.getControllerCallbackHandler()
				.queryInterface(CapacityService.class);
		
		Set<UUID> containerUuidSet = new HashSet<UUID>();
		containerUuidSet.addAll(containerUuidMap.values());
		
		Map<UUID, BalanceStatus> balanceStatusMap = capacityService.getContainerBalanceStatus(containerUuidSet);
		tracer.end();
		MapResult<UUID, BalanceStatus> result = new MapResult<UUID, BalanceStatus>(balanceStatusMap);
		result.setTracer(tracer);
		return result;
	}

	/**
	 * A null scheme is still set on the result, next to an error message.
	 */
	@Override
	public ShardBalancingSchemeResult getShardBalancingScheme() {
		PlatformTracer tracer = newTracer("getShardBalancingScheme");
		ShardBalancingSchemeResult result = new ShardBalancingSchemeResult();
		ShardBalancingScheme scheme = ShardingManager.getShardingManager().getShardBalancingScheme();
		result.setScheme(scheme);
		if (scheme == null) {
			result.addErrorMessage("Failed to create balancing scheme");
		}
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Only DistributedTaskException is turned into an error; other runtime exceptions reach the
	 * caller.
	 */
	@Override
	public PlatformResult rebalanceShards(ShardBalancingScheme balancingScheme) {
		PlatformTracer tracer = newTracer("rebalanceShards");
		PlatformResult result = new PlatformResult();
		try {
			ShardingManager.getShardingManager().rebalanceShards(balancingScheme);
		}
		catch (DistributedTaskException e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to rebalance shards: %1",
							new Object[] { e.getMessage()});
			result.addErrorMessage(lmsg);
			logger.error(lmsg);
		}
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Any exception from removing the shards becomes a localized error on the result.
	 */
	@Override
	public PlatformResult removeShard(Set<String> sourceShardNames) {
		PlatformTracer tracer = newTracer("removeShard");
		PlatformResult result = new PlatformResult();
		try {
			ShardingManager.getShardingManager().removeShards(sourceShardNames);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to remove shard: %1",
							new Object[] {  e.getMessage()});
			result.addErrorMessage(lmsg);
			logger.error(lmsg);
		}
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Nests the sharding manager's progress tracer under this one.
	 */
	@Override
	public RemoveShardProgressResult getShardRemoveProgress() {
		PlatformTracer tracer = newTracer("getShardMoveProgress");
		RemoveShardProgressResult result = ShardingManager.getShardingManager().getShardRemoveProgress();
		tracer.add(result.getTracer());
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Stops rebalancing and returns success; no error handling is applied.
	 */
	@Override
	public PlatformResult stopShardRebalancing() {
		PlatformTracer tracer = newTracer("stopShardRebalancing");
		PlatformResult result = new PlatformResult();
		ShardingManager.getShardingManager().stopRebalancing();
		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Synchronizes the resource's data for the given sharding module prefixes through a new
	 * ShardingManagerClient; the returned result keeps its own tracer, which this one nests.
	 */
	@Override
	public PlatformResult synchronizeResourceShards(SynchronizeResourceShardsParam param) {
		PlatformTracer tracer = newTracer("synchronizeResourceShards");
		int resourceId = param.getResourceId();
		PlatformResult result;
		try {
			ShardingManagerClient client = new ShardingManagerClient();
			result = client.synchronizeResource(resourceId, param.getShardingModulePrefixes());
			tracer.add(result.getTracer());
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg
					._tr("Failed to synchronize shard data for resource %1 : %2", new Object[] { resourceId, ExceptionUtils.getMessage(e)});
			result = new PlatformResult(lmsg, tracer);
			logger.error(lmsg);
		}
		tracer.end();
		return result;
	}

	/**
	 * Nests the sharding manager's rebalance progress tracer under this one.
	 */
	@Override
	public RebalanceProgressResult getShardRebalanceProgress()
	{
		PlatformTracer tracer = newTracer("getShardRebalancingProgress");
		RebalanceProgressResult result = ShardingManager.getShardingManager().getRebalanceProgress();
		tracer.add(result.getTracer());
		result.setTracer(tracer.end());
		return result;
	}
}
