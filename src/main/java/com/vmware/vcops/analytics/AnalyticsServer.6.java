package com.vmware.vcops.analytics;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.AttributeCacheMap;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.datareceiver.MetricDataReceiver;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskBalancer;
import com.vmware.vcops.analytics.distributedtask.DistributedTaskRebalanceResourceCache;
import com.vmware.vcops.analytics.retriever.topn.TopNAnalysisAlertRetriever;
import com.vmware.vcops.analytics.retriever.topn.TopNAnalysisRetriever;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParam;
import com.vmware.vcops.platform.api.model.common.param.TopNAnalysisParamForAlert;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.DistrubutedTaskBalancingSchemeResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;
import com.vmware.vcops.platform.api.statistics.analytics.LoadCacheStatistics;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.result.LoadCacheResult;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.utils.ExceptionUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

/**
 * Entry point for analytics calls. Every method wraps its work in a tracer and turns any exception
 * into an error result, so callers always get a result object instead of an exception.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {
    private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

    @Override
	public ProcessParentResourcesResult startProcessingParentResources(int cycleNumber) {
		String functionName = "startProcessingParentResources";
		PlatformTracer tracer = newTracer(functionName);
		
		ProcessParentResourcesResult result = null;
		try {
			MetricDataReceiver metricDataReceiver = AnalyticsMain.analytics.getMetricDataReceiver();
			if (metricDataReceiver != null) {
				result = metricDataReceiver.startProcessingParentResources(cycleNumber);
				// The receiver's tracer is replaced rather than nested. A null return from the
				// receiver throws here and is reported as an error result.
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
		// The tracer is ended after the try/catch, so failed calls are timed too.
		tracer.end();
		
		return result;
	}
	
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
	
	public <T extends PlatformResult> T performOperationOnResourceCaches(Map<Integer, UUID> resourceIds, 
  			final ResourceCacheOperation<T> operation, final Class<T> resultType) {
		final String functionName = "performOperationOnResourceCaches";
		final PlatformTracer tracer = newTracer(functionName);

		T result = null;
		try {
			// This only checks when assertions are enabled. Without them a null map goes straight
			// to operation.process, and whatever it throws becomes an error result.
			assert resourceIds != null;
			result = operation.process(resourceIds);
			// The operation's own tracer is nested under this call's tracer before being replaced,
			// so its trace is kept. A null result throws here and is reported as an error result.
			tracer.add(result.getTracer());
			result.setTracer(tracer);
		}
		catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", functionName, e.getMessage());
			// T cannot be constructed generically, so the error result is built from the result
			// class passed in.
			result = PlatformResult.createErrorResult(resultType, new PlatformError(lmsg), tracer);
			logger.error(lmsg, e);
		}
		tracer.end();
		
		return result;
	}
	
	@Override
	public <T extends PlatformResult> T performOperationOnAllResources(final ResourceCacheOperation<T> operation, final Class<T> resultType) {
		final String functionName = "performOperationOnAllResources";
		final PlatformTracer tracer = newTracer(functionName);
		
		T result = null;
		try {
			// Only caches held as local primary are collected. If the region is empty, the
			// operation still runs, with an empty map.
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
	
	@Override
	public PlatformResult rebalanceResourceCaches() {
		final String functionName = "rebalanceResourceCaches";
		final PlatformTracer tracer = newTracer(functionName);

		PlatformResult result = null;
		try {
			DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
			// The task is looked up by its simple class name. A null lookup means it is not
			// registered yet, which is reported as "not finished initialization".
			DistributedTaskRebalanceResourceCache distributedTaskRebalance = (DistributedTaskRebalanceResourceCache)taskExecutor
			.getTask(DistributedTaskRebalanceResourceCache.class.getSimpleName());
			if (distributedTaskRebalance != null) {
				String executorName = distributedTaskRebalance.getState().getExecutorName();
				// A null executor name means no node owns the rebalance task yet.
				if (executorName != null) {
					if (!executorName.equals(taskExecutor.getExecutorName())) {
						// the rebalance task runs on another node, so forward the request there
						result = AnalyticsMain.analytics.getInitParam().analyticsClient.rebalanceResourceCaches(executorName);
						// The remote node's trace is nested into this one, as with local
						// operations.
						tracer.add(result.getTracer());
						result.setTracer(tracer);
						
					}
					else {
						// This node owns the task, so the rebalance is triggered here. The result
						// only reports that the trigger was issued.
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
					// Any other action value fails here only with assertions enabled. Otherwise
					// the entry is skipped silently, though its id is still removed from the
					// to-load region below.
					assert(false);
				}
			}
			Set<Integer> failedLoadResources = null;
			// The engine is not called when nothing needs loading. failedLoadResources then stays
			// null rather than an empty set.
			if (resourceIds.size() > 0)
				failedLoadResources = AnalyticsEngine.loadResourceCaches(resourceIds, statistics);
			
			// Every requested id is removed from the to-load region. This includes ids skipped
			// because they were already loaded and ids that failed to load. A copy is passed, not
			// the caller's key-set view.
			Set<Integer> resourceIdsToRemove = new HashSet<Integer>(resources.keySet());
			AnalyticsMain.analytics.getGemfireCommunicator().removeResourcesFromToLoadRegion(resourceIdsToRemove);
			
			// The duration covers both the load and the region cleanup.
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

	@Override
	public Result<Boolean> isResourceActive(Integer resourceId) {
		String functionName = "isResourceActive";
		PlatformTracer tracer = newTracer(functionName);
		
		Result<Boolean> result = null;
		try {
			Boolean active = Boolean.FALSE;
			// A resource with no local cache reports false, not an error.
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

	@Override
	public Result<Long> getLastTimestamp(Integer resourceId) {
		// No tracer is used here. The result starts as success(-1), so -1 is returned when the
		// cache is not local.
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
			// The error is added to the -1 result rather than replacing it.
			result.addErrorMessage(errorMessage);
		}
		
		return result;
	}
	
	
	@Override
	public DistrubutedTaskBalancingSchemeResult getDistributedTaskBalancingScheme() {
		String funcName = "getDistributedTaskBalancingScheme";
		PlatformTracer tracer = newTracer(funcName);
		DistrubutedTaskBalancingSchemeResult result = null;
		
		try{
			DistributedTasksResult taskResult = AnalyticsMain.analytics.getTaskExecutor().getRunningDistributedTasks();
			DistributedTaskBalancer balancer = new DistributedTaskBalancer();
			
			// The scheme is computed from the tasks currently running, as reported by this node's
			// executor.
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
				// With assertions disabled, a null result throws on the next line and ends up in
				// the catch block.
				assert(result != null);
	    		tracer.add(result.getTracer());
				result.setTracer(tracer);
			}
			catch (Exception e) 
			{
				String errMsg = funcName + " failed: " + e.getMessage();
				logger.error(errMsg, e);
				// The result carries the bare exception message. Only the log line carries the
				// method-name prefix.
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
	 * Only resources whose cache is local to this node are considered. A resource is skipped
	 * without error when its cache is missing, when the metric is absent, or when getFreshValue
	 * returns null for the outdatedCycleCount given. The result can therefore be empty. A null
	 * resources map throws and becomes an error result.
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
				// The container builds the result with this call's tracer directly, so nothing
				// needs nesting.
				result = dataContainer.getTopNResult(tracer);
				assert(result != null);
			}
			catch (Exception e) 
			{
				// ExceptionUtils.getMessage is used here instead of e.getMessage(). Unlike the
				// other TopN methods, the prefixed message goes into the result.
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
				// The retriever may return no tracer. In that case the result keeps its null
				// tracer and this call's trace is not attached to it.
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
				// Same as for resource violations: this call's tracer is attached only when the
				// retriever supplied one.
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
}
