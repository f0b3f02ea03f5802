package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.vm.VMConstants.BadgeMetricEnum;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonConstants.AlertStateEnum;
import com.galvarex.alive.common.util.CommonConstants.AlertSubtypeEnum;
import com.galvarex.alive.dbaccess.AlertDistributorServer;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AlertPlanEvaluator.EvalEnum;
import com.galvarex.analytics.plugins.alertplugins.AlertTransmissionWrapper;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.ControlStateData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.impl.UserSessionDataServiceImpl;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationOperand;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanData;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.PopulationIdentifier;
import com.vmware.vcops.analytics.alertdef.PopulationInput;
import com.vmware.vcops.analytics.alertdef.PopulationResult;
import com.vmware.vcops.analytics.alertdef.PopulationResultMap;
import com.vmware.vcops.analytics.alertdef.ProblemEvaluatorInternal;
import com.vmware.vcops.analytics.utils.AlertControlStateInfo;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgumentCollection;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * The class handling the creation, deletion, and update of all problem alerts on a resource.
 * It holds the population result of related resources' slice, and batch collects the population ids to be evaluated.
 */
public class ProblemAlertManager extends AlertManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ProblemAlertManager.class);

	private static String key = "Problem Alert Manager";	
	private HashMap<String, AlertDefinitionManager> alertDefinitionManagers = null; // hashMap to hold all the definition
	// managers
	// on this resource, each manager manages a definition.

	// <Key , AlertBase> to hold the indexing of the alert in alert data service.
	private final Map<ProblemAlertEvent, AlertBase> alertMap = new ConcurrentHashMap<ProblemAlertEvent, AlertBase>();

	// storing this just to know how many symptomsets satisfied at population level.
	private Map<Integer, PopulationResult> populationResultMap = null;
	/**
	 * This map and the two below hold per-cycle batch state keyed by population index; they are
	 * null outside manageAlerts.
	 */
	private Map<Integer, EvaluatedIdentifierInfo> evaluatedIdentifiers = null;
	private Map<PopulationIdentifier, Integer>     populationIdentifierMap = null;
	private Map<Integer, PopulationInput>           populationInputMap = null;	
	//Map holding local operand for which batch partial result is received from peer slice resource cache region.
	private Map<Integer, AlertEvaluationOperand> batchedOperands = null;
	/**
	 * Transient, so it is not serialized; it is restored lazily by getAlertDataService.
	 */
	private transient IAlertDataService alertDataService = null;

	//The number of slices for the batch collection.
	private static int sliceCount = 1;	
	private static long sliceCountTS = 0;	

	//constructor
	public ProblemAlertManager(ResourceCache resourceCache) {
		super(resourceCache);
		try {
			alertDataService = (IAlertDataService) SpringService.getInstance()
					.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT);
		} catch (Exception e) {
			logger.error("Failed to get alert data service", e);
		}
		// A missing service here is not fatal; getAlertDataService looks it up again when needed.
		if (alertDataService == null) {
			logger.error("Failed to get alert data service");
		}
		init();
	}

	public static final String getUniqueKey() {
		return key;
	}

	/**
	 * A manager is created only for definitions that have an evaluation plan. With no assigned
	 * definitions the map stays null, and manageAlerts then only cancels leftover alerts.
	 */
	private void init() {
		try {
			Set<String> alerDefIds = AlertSymptomAssignmentPartitionedCache.getInstance().getAlertDefinitions(getResourceId());
			if(alerDefIds == null) {
				return;
			}
			//for each alert definition, we will look up the full evaluation plan and create an alert definition manager to manage it.
			for(String alertDefId : alerDefIds){
				AlertEvaluationPlanData planData = AlertDefinitionCache.getInstance().getEvalPlan(alertDefId);
				if(planData == null){
					logger.error("Unable to get the alert evaluation plan for alertDefId: " + alertDefId);
					continue;
				}

				if (alertDefinitionManagers == null) {
					alertDefinitionManagers = new HashMap<String, AlertDefinitionManager>();
				}

				AlertDefinitionManager alertDefMgr = alertDefinitionManagers.get(alertDefId);
				// Definitions that allow several alerts per resource get an
				// EventAlertDefinitionManager; the others get the single-alert manager.
				if (alertDefMgr == null) {
					// creating an instance of the alert definition manager corresponding to the alert definition
					// support multiple/one
					if(planData.getAlertDefinition().isAllowMultipleAlertsPerResource()) { 
						alertDefMgr = new EventAlertDefinitionManager(planData);
					} else {
						alertDefMgr = new AlertDefinitionManager(planData);
					}
					alertDefinitionManagers.put(alertDefId, alertDefMgr);
					if(logger.isDebugEnabled())
						logger.debug("alert def managers in resource :"+this.getResourceId()+" alertDefId:"+alertDefId);
				} 
			}
		} catch (Exception e) {
			logger.error("Error creating alert definition managers in the Problem alert manager of resource : " + this.getResourceId(), e);
			throw e;
		}
	}

	/**
	 * Clear the temporarily stored variables at the manager level, for the batch collection
	 */
	private void clearMaps() {
		populationIdentifierMap = null;
		populationResultMap     = null;
		evaluatedIdentifiers    = null;	
		populationInputMap      = null;
		batchedOperands         = null;
	}

	/**
	 * populationIdentifierMap holds the index, so that the caller can refer to it.
	 * Each population of each symptom set on this resource is assigned a index,
	 * And this index is sent to the peer resource caches, along with the corresponding related resource list,
	 * for batch partial population evaluation.
	 * @param identifier
	 * @return
	 */
	int addPopulationIdentifier(PopulationIdentifier identifier) {
		if(populationIdentifierMap == null) {
			populationIdentifierMap = new HashMap<PopulationIdentifier, Integer>();
		}

		// Indexes start at 1, so 0 can mean "not registered" in getPopulationIndentifierIndex. A
		// repeated identifier keeps its earlier index and does not grow the map. For example, A
		// gets 1, B gets 2, and A again returns 1, so the next new identifier gets 3.
		int index = populationIdentifierMap.size()+1;			
		Integer curIndex = populationIdentifierMap.get(identifier);			
		if(curIndex == null) {
			populationIdentifierMap.put(identifier, index);
		} else {
			index = curIndex.intValue();
		}
		return index;
	}

	/**
	 * Look up the evaluated identifier index.
	 * @param identifier
	 * @return
	 */
	int getPopulationIndentifierIndex(PopulationIdentifier identifier) {
		if(populationIdentifierMap == null) {
			return 0;
		}
		Integer id = populationIdentifierMap.get(identifier); 
		if(id == null) {
			return 0;
		} else {
			return id.intValue();
		}			
	}

	/**
	 * Add the identifier and evaliation info of the population operand.
	 * @param identifier id local to the resource cache
	 * @param result
	 * @param alarms
	 */
	boolean addToEvaluatedIdentifiers(int identifier, EvalEnum result, Map<String, SymptomSetEvalInfo> alarms) {
		if(evaluatedIdentifiers == null) {
			evaluatedIdentifiers = new HashMap<Integer, EvaluatedIdentifierInfo>();
		}

		// The first result recorded for an index wins; later results for the same index are
		// ignored and reported by returning false.
		if(evaluatedIdentifiers.containsKey(identifier)) {
			return false;
		}

		evaluatedIdentifiers.put(identifier, new EvaluatedIdentifierInfo(result, alarms));
		if(logger.isDebugEnabled())
			logger.debug("Added to evaluated identifier for resourceId:"+this.getResourceId()+" evaluatedIdenMap:" + evaluatedIdentifiers);
		return true;
	}

	/**
	 * Look up the result for evaluation size defined by the identifier
	 * @param id - identifier for the operand
	 * @param violatingAlarms
	 * @return
	 */
	EvalEnum getEvaluatedIdentifierResult(int id, Map<String, SymptomSetEvalInfo> violatingAlarms) {
		// An index with no recorded result, for example because the remote call failed or returned
		// nothing, evaluates as FALSE rather than failing the symptom set.
		EvalEnum result = EvalEnum.FALSE;

		if(evaluatedIdentifiers == null) {
			return result;
		}

		EvaluatedIdentifierInfo info = evaluatedIdentifiers.get(id);

		if(info == null) {
			logger.error("result null for population id:"+ (populationInputMap != null && populationIdentifierMap != null ? ":" + populationIdentifierMap.get(populationInputMap.get(id)) : null));
			return result;
		}

		// The caller's map receives this population's violating alarms, keyed by symptom set UUID.
		violatingAlarms.putAll(info.getViolatingalarms());
		result = info.isSatisfied();

		return result;
	}

	/**
	 * Creates the population input to be sent to the peer slice resource caches for evaluation
	 * @param input
	 * @param operand
	 */
	void addToPopulationInputList(PopulationInput input, AlertEvaluationOperand operand) {
		if(populationInputMap == null) {
			populationInputMap = new HashMap<Integer, PopulationInput>(); 
		}

		// Both maps share the input's identifier as the key; mergeResultsAndEvaluatePopulation and
		// evaluateMergedOperand join on it and log an error for ids missing from either map.
		populationInputMap.put(input.getIdentifier(), input);

		if(batchedOperands == null) {
			batchedOperands = new HashMap<Integer, AlertEvaluationOperand>(); 
		}

		batchedOperands.put(input.getIdentifier(), operand);			
	}

	Map<Integer, PopulationResult> getPopulationResultMap() {
		return populationResultMap;
	}

	@Override
	public boolean manage() {
		return manageAlerts(false);
	}
	
	boolean manageAlerts(boolean complianceOnly) {
		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}

		if(alertDefinitionManagers == null){
			if(!alertMap.isEmpty()){
				return cancelAllAlerts();
			}
			return true;
		}

		try{       
			//pass 1 of the batched evaluation with shared evaluation values among symptomsets
			final long timestamp = resourceCache.getTimestampForAlerts();
			// Pass one only collects population inputs through addToPopulationInputList. All of
			// them are sent to the peer slices together below, so pass two can read the merged
			// results instead of making one remote call per operand.
			for(AlertDefinitionManager mgrs : alertDefinitionManagers.values()){
				if(complianceOnly) {
					AlertEvaluationPlanData plan = mgrs.getAlertEvaluationPlanData();
					if (plan != null && !plan.hasComplianceSDef()) {
						continue;
					}
				}
				
				mgrs.check(resourceCache, timestamp, Pass.ONE, this, null);
			}

			// With no population operands, no remote call is made and pass two sees no population
			// results.
			if(populationInputMap != null && !populationInputMap.isEmpty()) {
				String funcFullName = ProblemEvaluatorInternal.class.getSimpleName() + ".getPopulationResult";
				executeOnResources(funcFullName, new ArrayList<PopulationInput>(populationInputMap.values()));				
			}
			
			// Existing alerts are grouped by definition id so that each definition manager in pass
			// two is given only its own active events. A definition with none gets null.
			Map<String, List<ProblemAlertEvent>> activeAlerts = new HashMap<String, List<ProblemAlertEvent>>(alertMap.size());
			for (Iterator<ProblemAlertEvent> it = alertMap.keySet().iterator(); it.hasNext();) {
				final ProblemAlertEvent existingEvent = it.next();
				final String alertDefId = existingEvent.getAlertBase().getAlertDefinitionId();
				List<ProblemAlertEvent> alerts = activeAlerts.get(alertDefId);
				
				if(alerts == null) {
					alerts = new ArrayList<ProblemAlertEvent>(1);
				}
				
				alerts.add(existingEvent);
				activeAlerts.put(alertDefId, alerts);				
			}
			List<ProblemAlertEvent> events = new ArrayList<ProblemAlertEvent>();
			Map<String, List<ProblemAlertEvent>> alertDefEvents = new HashMap<String, List<ProblemAlertEvent>>();
			//pass 2 of the evaluation
			for (final Entry<String, AlertDefinitionManager> entry : alertDefinitionManagers.entrySet()) {
				final String alertDefId = entry.getKey();
				final AlertDefinitionManager mgrs = entry.getValue();
				final List<ProblemAlertEvent> existingEvents = activeAlerts.get(alertDefId);
				
				// In compliance mode only compliance definitions run pass two. Their list is
				// stored even when null or empty, which tells processComplianceAlerts to cancel
				// that definition's existing alerts. Alerts of other definitions are left
				// untouched.
				if(complianceOnly) {
					AlertEvaluationPlanData plan = mgrs.getAlertEvaluationPlanData();
					if (plan != null && plan.hasComplianceSDef()) {
						final List<ProblemAlertEvent> eventList = mgrs.check(resourceCache, timestamp, Pass.TWO, this, existingEvents);
						alertDefEvents.put(plan.getAlertDefinitionId(), eventList); //store it to check and process compliance alerts only
					}
					continue;
				}
				
				final List<ProblemAlertEvent> eventList = mgrs.check(resourceCache, timestamp, Pass.TWO, this, existingEvents);
				if(eventList != null) {
					events.addAll(eventList);
				}
					
			}
			
			if(complianceOnly) {
				return processComplianceAlerts(alertDefEvents);
			}
			
			return processAlerts(events);			
		} catch(Exception e) {
			logger.error("Error in problem alert manager for resource:"+this.getResourceId(), e);	
		} finally{			
			// The batch state is per cycle; clearing it in finally keeps indexes and results from
			// one cycle out of the next, including after an exception. An exception is logged and
			// the method then returns true.
			clearMaps();
		}		
		
		return true;
	}
		
	//Process the compliance alerts
	private synchronized boolean processComplianceAlerts(Map<String, List<ProblemAlertEvent>> alertDefEvents) {
		// Get the reference to the resource cache
		final ResourceCache resourceCache = this.getResourceCache();
		if(null == resourceCache){
			logger.info("resource cache reference is null");
			return false;
		}
		
		if(alertDefEvents.isEmpty()) {
			return true;
		}
		
		boolean result = true;
		HashMap<String, List<ProblemAlertEvent>> tempAlertMap = new HashMap<String, List<ProblemAlertEvent>>();
		for (Iterator<ProblemAlertEvent> it = alertMap.keySet().iterator(); it.hasNext();) {
			final ProblemAlertEvent existingEvent = it.next();
			final String existingAlertAlertDef = existingEvent.getAlertBase().getAlertDefinitionId();
			if (alertDefEvents.keySet().contains(existingAlertAlertDef)) {
				List<ProblemAlertEvent> tempAlertList = tempAlertMap.get(existingAlertAlertDef);
				if (tempAlertList == null) {
					tempAlertList = new ArrayList<ProblemAlertEvent>();
					tempAlertMap.put(existingAlertAlertDef, tempAlertList);
				}
				tempAlertList.add(existingEvent);
			}
		}
		
		List<ProblemAlertEvent> itemsToRemove = new ArrayList<ProblemAlertEvent>();
		
		for (Entry<String, List<ProblemAlertEvent>> alertDefEventsEntry : alertDefEvents.entrySet()) {
			final List<ProblemAlertEvent> newEvents = alertDefEventsEntry.getValue();
			final List<ProblemAlertEvent> existingAlertList = tempAlertMap.get(alertDefEventsEntry.getKey());
			// Only definitions evaluated this cycle appear in alertDefEvents. A null or empty
			// event list cancels that definition's open alerts. Matching against existing alerts
			// relies on ProblemAlertEvent equality.
			if (newEvents != null && !newEvents.isEmpty()) {
				for (ProblemAlertEvent newEvent : newEvents) {
					if ((existingAlertList != null) && (existingAlertList.contains(newEvent))) {
						//update alert if it contains this event, not comparing timestamp/ severity change..
						result &= updateAlert(newEvent);                 
					} else {
						result &= addAlert(newEvent);	            	
					}
				}
			} else {
				if (existingAlertList != null) { // remove alerts for the alert definition, as no new events received
					itemsToRemove.addAll(existingAlertList);
				}                
			}
		}
		
		if (!itemsToRemove.isEmpty()) {
			result &= cancelAlerts(itemsToRemove, resourceCache.getTimestampForAlerts());
		}
		
		return result;	
	}		

	/**
	 * Gather all the related resources, prepare the input, and execute it on the external resources' slices,
	 * for population operand batch evaluation
	 * @param funcName
	 * @param populationInputList
	 */
	private void executeOnResources(String funcName, List<PopulationInput> populationInputList) {
		// The union of related resources across all inputs decides which region members run the
		// function. Every member receives the full input list in a single call.
		Set<Integer> resources = new HashSet<Integer>();
		for (PopulationInput input : populationInputList) {
			resources.addAll(input.getRelatedResources());
		}

		RegionArgumentCollection<Integer> regArg = new RegionArgumentCollection<Integer>(resources);
		List<PopulationResultMap> result = null;
		try {
			result = GemfireFunctionExecutor.onRegion(funcName, "ANALYTICS_RESOURCE_CACHE_REGION", UserContextHolder.get(), regArg,
					new Object[] { populationInputList });
		} catch (Exception e) {
			String msg = funcName + " failed : " + ExceptionUtils.getMessage(e);
			logger.error(msg, e);				
		}		

		// A failed or empty remote call records no results, so every batched index reads as FALSE
		// in pass two.
		if(result == null || result.isEmpty()){
			return;
		}

		mergeResultsAndEvaluatePopulation(result);
	}

	private void mergeResultsAndEvaluatePopulation(List<PopulationResultMap> populationResult) {
		// Each slice returns partial counts for the same population index; these are summed into
		// the first result seen for that index, which is changed in place.
		populationResultMap = new HashMap<Integer, PopulationResult>();

		for (PopulationResultMap resultMap : populationResult) {
			for(Entry<Integer, PopulationResult> entry : resultMap.getPopulationResults().entrySet()) {
				Integer pId = entry.getKey();
				PopulationResult result = entry.getValue();
				PopulationResult pResult = populationResultMap.get(pId);

				if(pResult == null) {
					populationResultMap.put(pId, result);
				}
				else {
					pResult.addSatisfiedResources(result.getSatisfiedResources());
					pResult.addTotalRelatedResourcesInSlice(result.getTotalRelatedResourcesInSlice());
					pResult.addViolatingAlarms(result.getViolatingAlarms());
				}
			}
		}

		//In this pass we already have the counts of satisfied resource among different slices
		//Aggregate them and see if the individual population operand is satisfied or not
		for (Entry<Integer, PopulationResult> popResult : populationResultMap.entrySet()){
			// An index with no batched operand is still recorded, as FALSE, so pass two finds a
			// result for it.
			final int id = popResult.getKey();
			final AlertEvaluationOperand operand = batchedOperands.get(id);
			if(operand == null) {
				logger.error("Unable to find batched operand for id:" + populationIdentifierMap.get(id));
				addToEvaluatedIdentifiers(id, EvalEnum.FALSE, null);
			} else {
				evaluateMergedOperand(operand, popResult.getValue(), id);
			}
		}			
	}

	private void evaluateMergedOperand(AlertEvaluationOperand operand, PopulationResult populationResult, int id) {
		PopulationInput input = populationInputMap.get(id);
		if(input == null) {
			logger.error("Output received for no input, id:" + populationIdentifierMap.get(id));
			return;
		}

		final float count = SymptomSetEvaluator.getCount(operand.getAggregation(),
				operand.getAggrValue(), input.getRelatedResources().size()); 
		final int oper = SymptomSetEvaluator.getOperator(operand.getAggrOperator(), operand.getAggregation());		
		// The last argument is the number of related resources no slice reported on. For example,
		// 10 related resources with slice totals adding to 8 leave 2.
		EvalEnum result = SymptomSetEvaluator.checkPopulationCondition(
				oper, count, populationResult.getSatisfiedResources(), 
				(input.getRelatedResources().size()-populationResult.getTotalRelatedResourcesInSlice()));
		// The statistics record the total related resources and the count that satisfied the
		// condition, for example 10 and 4.
		SymptomSetEvalInfo symptomSetEvalInfo = new SymptomSetEvalInfo();
		symptomSetEvalInfo.addViolatingAlarms(populationResult.getViolatingAlarms());
		symptomSetEvalInfo.setEvalResult(result);
		//Create the statistics object for this evaluated population.
		symptomSetEvalInfo.setStatistics(new Statistics(input.getRelatedResources().size(), populationResult.getSatisfiedResources())); 

		addToEvaluatedIdentifiers(id, result, Collections.singletonMap(operand.getSymptomSetUuid(), symptomSetEvalInfo));			
	}

	private synchronized boolean processAlerts(List<ProblemAlertEvent> events) {
		// Get the reference to the resource cache
		final ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}
		
		// An empty event list means no definition fires on this resource any more, so every active
		// problem alert is cancelled.
		if (events.isEmpty()) {
			//no problem alert events on this level. All problem alerts have to be cancelled
			return cancelAllAlerts();
		}
		
		boolean result = true;

		for (ProblemAlertEvent newEvent : events){
			if (!alertMap.containsKey(newEvent)) {
				//alert for this event does not exist, adding to alert
				result &= addAlert(newEvent);
			} else {
				//in case an Alert is getting updated because the timestamp or severity has changed, even if
				//the number of active events remains the same.
				result &= updateAlert(newEvent);
			}
		}

		// Any active alert whose event was not produced this cycle is cancelled; event equality
		// decides the match.
		List<ProblemAlertEvent> itemsToRemove = new ArrayList<ProblemAlertEvent>();
		for (Iterator<ProblemAlertEvent> it = alertMap.keySet().iterator(); it.hasNext();) {
			ProblemAlertEvent existingEvent = it.next();
			if (!events.contains(existingEvent)) {
				itemsToRemove.add(existingEvent);
			}
		}

		if (!itemsToRemove.isEmpty()) {
			return result &= cancelAlerts(itemsToRemove, resourceCache.getTimestampForAlerts());
		}	
		
		return result;
	}

	private boolean cancelAlerts(Collection<ProblemAlertEvent> itemsToRemove, long cancelTime) {
		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("cancel alerts: resource cache reference is null");
			return false;
		}

		// Nothing to cancel counts as success.
		if (itemsToRemove == null || itemsToRemove.isEmpty()) {
			logger.debug("cancel alerts: empty list of alerts to cancel provided");
			return true;
		}
		boolean result = true;
		List<ProblemAlertEvent> cancelledAlerts = new ArrayList<ProblemAlertEvent>();
		List<UUID> alertIds = new ArrayList<UUID>();
		// An alert without an id makes the result false, but the remaining alerts are still
		// cancelled.
		for (ProblemAlertEvent event : itemsToRemove) {
			AlertBase alertBase = event.getAlertBase();
			if (alertBase == null || alertBase.getAlertID() == null) {
				logger.error("the uuid of alert " + event + " is missing");
				result = false;
			} else {
				alertIds.add(UUID.fromString(alertBase.getAlertID().getUUID()));
			}
		}
		if (alertIds.isEmpty() || !getAlertDataService().cancelAlerts(getResourceId(), alertIds, cancelTime)) {
			logger.error("Failed to cancel the alerts " + alertIds);
			result = false;
		} else {
			for (ProblemAlertEvent event : itemsToRemove) {
				AlertBase alert = alertMap.get(event);
				
				if ((alert != null) && (alert.getAlertID() != null)
						&& alertIds.contains(UUID.fromString(alert.getAlertID().getUUID()))) {
					cancelledAlerts.add(event);
					assert alert.getUpdateDate() != null;
					// cancelTime is reassigned here, so a cancel time pushed forward for one alert
					// carries over to the alerts that follow it in this loop.
					cancelTime = verifyCancelTime(alert.getAlertID().getUUID(), alert.getUpdateDate(), cancelTime);
					alert.setCancelDate(cancelTime);
					alert.setStatus(2);
					setBadges(alert);
					AlertTransmissionWrapper.getInstance().cancelAlertForAllPlugins(alert);
				} else {
					XDBDocumentID docId = alert.getAlertID(); 
					logger.error("Failed to cancel the alert uuid = " + (docId != null ? docId.getUUID(): " UUID is missig")
							+ ": AlertDefinitionId = " + alert.getAlertDefinitionId()
							+ ": resourceId = " + alert.getResourceId());
					result = false;
				}
			}
		}
		// Removal happens after the loop because cancelAllAlerts passes alertMap.keySet() itself
		// as itemsToRemove. Only events that passed the UUID check are removed; the others stay
		// active.
		alertMap.keySet().removeAll(cancelledAlerts); // remove only this resource's alerts. 
		if (!cancelledAlerts.isEmpty()) {
			resourceCache.setProblemAlertMgrChdFlag();
		}
		return result;
	}

	/**
	 * Keeps a cancel date from falling before the alert's last update. For example, with update
	 * 1000 and cancel 900, a server clock of 1200 gives 1200; a server clock of 950 gives 1000,
	 * the update time itself.
	 */
	private long verifyCancelTime(final String alertUuid, final long updateTs, final long currentCancelTime) {
	    if (updateTs <= currentCancelTime) {
	        return currentCancelTime;
	    }
	    final long serverTs = System.currentTimeMillis();
	    if (updateTs <= serverTs) {
	        return serverTs; // update is after the cancel time, use the server time instead
	    }
	    logger.warn("Cancelling alert :" + alertUuid + " with time stamp same as update timestamp");
	    return updateTs;
	}

	/**
	 * call this method to cancel all alerts which are generated till now
	 */
	public boolean cancelAllAlerts() {

		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}

		// the keys of alertMap are the alert events to be cancelled
		return cancelAlerts(alertMap.keySet(), resourceCache.getTimestampForAlerts());							
	}

	/**
	 * Cancel the alerts passed in parameters.
	 * @param alertIds
	 * @return on success this method returns map with alert uuid and full alert cancel time, failed alerts are not
	 *         included in the map
	 */
	public Map<UUID, Long> cancelAlerts(Set<UUID> alertIds) {
		if (alertIds == null || alertIds.isEmpty()) {
			logger.info("cancel alerts: empty set of alerts to cancel");
			return Collections.<UUID, Long>emptyMap();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("cancel alerts: number of alerts to cancel: " + alertIds.size());
		}

		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("cancel alerts: cannot get the resource cache");
			return Collections.<UUID, Long>emptyMap();
		}

		List<ProblemAlertEvent> itemsToRemove = new ArrayList<ProblemAlertEvent>();
		Map<UUID, Long> idsToRemove = new HashMap<UUID, Long>();
		// Cancellation requested here is stamped with the resource's last timestamp, not the alert
		// timestamp used by the evaluation cycle.
		long cancelTime = resourceCache.getLastTimestamp();
		for (Entry<ProblemAlertEvent, AlertBase> entry : alertMap.entrySet()) {
			AlertBase alertBase = entry.getValue();
			UUID alertId = UUID.fromString(alertBase.getAlertID().getUUID());
			if (alertIds.contains(alertId)) {
				itemsToRemove.add(entry.getKey());
				idsToRemove.put(alertId, cancelTime);
			}
		}
		// Ids this manager does not hold locally are cancelled directly in the data service
		// further down.
		List<UUID> notHandledUuids = null;
		if (alertIds.size() > idsToRemove.size()) {
			Set<UUID> notHandledAlerts = new HashSet<UUID>(alertIds);
			notHandledAlerts.removeAll(idsToRemove.keySet());
			notHandledUuids = new ArrayList<UUID>(notHandledAlerts);
		}
		// If the local cancel reports any failure, none of the local ids are reported as
		// cancelled, even ones that did succeed.
		if (!itemsToRemove.isEmpty() && !cancelAlerts(itemsToRemove, cancelTime)) {
			idsToRemove.clear();
		}
		// These ids are added to the returned map only if the data service accepts the cancel.
		if (notHandledUuids != null) {
			if (getAlertDataService().cancelAlerts(getResourceId(), notHandledUuids, cancelTime)) {
				for (UUID uuid : notHandledUuids) {
					idsToRemove.put(uuid, cancelTime);
				}
			}
		}
		return idsToRemove;
	}

	private void setBadges(AlertBase alert) {
		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return;
		}

		if (alert == null) {
			return;
		}
		
		resourceCache.calculateBadges();
		
		alert.setHealth(resourceCache.getHealthBadge());
		alert.setRisk(resourceCache.getRiskBadge());
		alert.setEfficiency(resourceCache.getEfficiencyBadge());
	}

	private boolean addAlert(ProblemAlertEvent alertEvent) {
		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}

		AlertBase alert = alertEvent.getAlertBase();
		if (alert != null) {
			// Type, subtype and control state come from the definition and are reset to open, not
			// suspended, before the alert is stored.
			AlertEvaluationPlanData evalPlan = AlertDefinitionCache.getInstance().getEvalPlan(alert.getAlertDefinitionId());
			alert.setType(evalPlan.getAlertDefinition().getAlertType());
			alert.setSubtype(evalPlan.getAlertDefinition().getAlertSubType()); 
			alert.setControlState(CommonConstants.AlertStateEnum.ALERT_STATE_OPEN);
			alert.setSuspendUntilUTC(0L);
			// The alert enters the local map only after the store succeeds, so a failed store
			// leaves no local trace and the event is retried as new on the next cycle.
			if (AlertDistributorServer.getInstance().storeAlert(alert) == null) {
				logger.error("Failed to add an alert. AlertDefinitionId = " + alert.getAlertDefinitionId()
						+ ": resourceId:" + alert.getResourceId());
				return false;
			}

			//add it in the local map
			alertMap.put(alertEvent, alert);
			// Badges are computed after the alert is in the local map, and the alert carries the
			// resulting badge values.
			setBadges(alert);
			//once it has been added to the alert map, send out the notification
			AlertTransmissionWrapper.getInstance().addAlertForAllPlugins(alert);			
			resourceCache.setProblemAlertMgrChdFlag();	
		}
		return true;
	}

	private boolean updateAlert(ProblemAlertEvent alertEvent) {

		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}

		// Only alerts already held locally are updated. An unknown event, or one with no change,
		// reports success.
		AlertBase activeAlert = alertMap.get(alertEvent);
		AlertBase alert = alertEvent.getAlertBase();
		if(activeAlert != null) {
			if((updateAlert(activeAlert, alert) == true)){
				// Changes are applied to the local alert before it is persisted; the stored copy
				// is the one the plugins are notified with.
				if (!AlertDistributorServer.getInstance().updateAlert(activeAlert)) {
					XDBDocumentID docId = alert.getAlertID();
					logger.error("Failed to update the alert uuid = " + (docId != null ? docId.getUUID() : " UUID is missig") 
							+ ": alertDefinitionId = " + alert.getAlertDefinitionId() + ": resourceId = " + alert.getResourceId());
					return false;
				}
				setBadges(activeAlert);
				AlertTransmissionWrapper.getInstance().updateAlertForAllPlugins(activeAlert);
			}
		}
		return true;
	}

	/**
	 * Returns true only when the alarms or the criticality changed. In that case the update date
	 * moves to the current alert timestamp and criticality, info and trigger alarm are copied from
	 * the new alert.
	 */
	protected boolean updateAlert(AlertBase oldAlert, AlertBase newAlert) {
		// Get the reference to the resource cache
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return false;
		}

		boolean alertUpdated = false;
		Map<String, AlertBase.SymptomSetAlarmSymptomDef> newEventsIds = newAlert.getAlarmsMap();
		Map<String, AlertBase.SymptomSetAlarmSymptomDef> oldEventsIds = oldAlert.getAlarmsMap();
		if (!newEventsIds.equals(oldEventsIds)) {
			alertUpdated = true;
			oldAlert.replaceActiveAlarms(newEventsIds);
		}

		if (alertUpdated) {
			oldAlert.setUpdateDate(resourceCache.getTimestampForAlerts());
		} else { //fast return when neither the alarms nor the criticality changed
			if (oldAlert.getCriticality() == newAlert.getCriticality()) {
				return alertUpdated;
			}
			oldAlert.setUpdateDate(resourceCache.getTimestampForAlerts());
		}

		oldAlert.setCriticality(newAlert.getCriticality());
		oldAlert.setInfo(newAlert.getInfo());
		oldAlert.setTriggerAlarmID(newAlert.getTriggerAlarmID());		
		return true;
	}

	/**
	 * Restores already stored alerts into the local map and hands each one to its definition
	 * manager, so evaluation continues the existing alert instead of creating a new one.
	 */
	public void addAlerts(Set<AlertBase> alerts, ResourceCache resourceCache){
		for(AlertBase alert : alerts){
			final String alertDefId = alert.getAlertDefinitionId();
			AlertEvaluationPlanData alertDef = AlertDefinitionCache.getInstance().getEvalPlan(alertDefId);                     
			// When the plan is not found, one wait cycle and one cancel cycle are used.
			int wait = 1, cancel = 1;
			if (alertDef != null) { //we should not have such scenario but, in case we are not able to get it.
				wait   = alertDef.getWaitCycles();
				cancel = alertDef.getCancelCycles();
			}	
			ProblemAlertEvent alertEvent = new ProblemAlertEvent(alert, wait, cancel);
			alertMap.put(alertEvent, alert);
            
			if(alertDefinitionManagers == null) {
				continue;
			}

			AlertDefinitionManager mgr  =  alertDefinitionManagers.get(alertDefId);
			if(mgr != null){
				mgr.setWrapperEvent(alertEvent);
			}
		}
		if (!alerts.isEmpty()) {
			resourceCache.setProblemAlertMgrChdFlag();
		}
	}

	/**
	 * updates expired suspended alerts
	 *
	 * @param alertIds
	 */
	public void updateExpiredSuspendedAlerts(Collection<UUID> alertIds) {
		if (null == alertIds || alertIds.isEmpty()) { // shortfalls
			return;
		}
		List<AlertData> alertDataList = getAlerts(alertIds);
		if (alertDataList == null || alertDataList.isEmpty()) {
			return;
		}
		IAlertDataService alertDataSrv = getAlertDataService();
		if (alertDataSrv == null) {
			return;
		}
		Map<String, AlertControlStateInfo> controlStateMap = new HashMap<String, AlertControlStateInfo>();
		long currentTime = System.currentTimeMillis();
		List<AlertBase> alertBaseList = new ArrayList<AlertBase>();
		for (AlertData alertData : alertDataList) {
			// set alert for expiration
			if (setExpiredSuspendedAlert(alertData, currentTime)) {
				// update Alert data for all selected alerts
				try {
					alertDataSrv.update(alertData);
					AlertControlStateInfo stateInfo = new AlertControlStateInfo(
							alertData.getControlState(), alertData.getSuspendUntilUTC());
					controlStateMap.put(alertData.getId().getUUID(), stateInfo);
					alertBaseList.add(AlertData.alertFromAlertData(alertData));
				} catch (Exception e) {
					// in case alert update fails, log and continue with the next alert
					logger.error("Error while updating alert data" + e.toString(), e);
				}
			}
		}
		updateControlStates(controlStateMap);
		processNotification(alertBaseList);
	}

	public static boolean setExpiredSuspendedAlert(AlertData alertData, long currentTime) {
		// check for suspended status
		CommonConstants.AlertStateEnum state = alertData.getControlState();
		// An expired suspension goes to assigned, not open, so the existing owner keeps the alert
		// and the history entry is recorded under that owner.
		if (state == AlertStateEnum.ALERT_STATE_SUSPENDED) {
			if (currentTime >= alertData.getSuspendUntilUTC()) {
				// set alert for expiration
				alertData.setControlState(AlertStateEnum.ALERT_STATE_ASSIGNED);
				alertData.setSuspendUntilUTC(0L);
				updateControlStateHistory(alertData, AlertStateEnum.ALERT_STATE_ASSIGNED,
						currentTime, alertData.getUserAccountID());
				return true;
			}
		}
		return false;
	}

	/**
	 * suspend set of alerts
	 *
	 * @param alertIds
	 * @param minutes
	 */
	public AlertActionResult suspendAlerts(Collection<UUID> alertIds, int minutes) {
		AlertActionResult result = new AlertActionResult();
		// A suspension of zero or negative minutes is a no-op.
		if (null == alertIds || alertIds.isEmpty() || minutes <= 0) { // shortfalls
			return result;
		}
		long currentTime = System.currentTimeMillis();
		// For example, 30 minutes gives suspendUntil = now + 1,800,000 ms.
		long suspendUntil = currentTime + TimeUnit.MINUTES.toMillis(minutes);
		List<AlertData> alertDataList = getAlerts(alertIds);
		if (alertDataList == null || alertDataList.isEmpty()) {
			logger.warn("suspendAlerts: did not find any of the alerts provided");
			return result;
		}
		IAlertDataService alertDataSrv = getAlertDataService();
		if (alertDataSrv == null) {
			logger.warn("suspendAlerts: alert data service returned null");
			return result;
		}
		List<AlertData> modifiedAlerts = new ArrayList<AlertData>();
		Map<String, AlertControlStateInfo> controlStateMap = new HashMap<String, AlertControlStateInfo>();
		List<AlertBase> alertBaseList = new ArrayList<AlertBase>();
		for (AlertData alertData : alertDataList) {
			// set selected alerts as suspended
			if (setAlertSuspended(alertData, suspendUntil, currentTime, result)) {
				// update Alert data for all selected alerts
				try {
					alertDataSrv.update(alertData);
					modifiedAlerts.add(alertData);
					AlertControlStateInfo state = new AlertControlStateInfo(alertData.getControlState(), alertData.getSuspendUntilUTC());
					controlStateMap.put(alertData.getId().getUUID(), state);
					alertBaseList.add(AlertData.alertFromAlertData(alertData));
				} catch (Exception e) {
					// in case alert update fails, log and continue with the next alert
					logger.error("Error while updating alert data" + e.toString(), e);
				}
			}
		}
		updateControlStates(controlStateMap);
		processNotification(alertBaseList);
		result.addAlertDatas(modifiedAlerts);
		return result;
	}

	public static boolean setAlertSuspended(AlertData alertData, long suspendUntil, long currentTime, AlertActionResult result) {
		CommonConstants.AlertStateEnum statePrev = alertData.getControlState();
		final String ownerPrev = alertData.getUserAccountID();
		String userId = getSessionUserID();
		if (userId != null) {
			// Suspending is allowed on an open or stateless alert, or on one the session user
			// already owns. The user becomes the owner either way. With no session user, false is
			// returned with no error message.
			if (statePrev == null || statePrev == AlertStateEnum.ALERT_STATE_OPEN
					|| userId.equals(ownerPrev)) {
				// set selected alerts as suspended
				alertData.setControlState(AlertStateEnum.ALERT_STATE_SUSPENDED);
				alertData.setSuspendUntilUTC(suspendUntil);
				alertData.setUserAccountID(userId);
				updateControlStateHistory(alertData, AlertStateEnum.ALERT_STATE_SUSPENDED, currentTime, userId);
				return true;
			} else {
				result.addErrorMessage(LocalizedMsg._tr("Alert is owned by another user"));
			}
		}

		return false;
	}

    /**
	 * takeownership call
	 * sets ownership of open alerts to the user of the current session
	 *         
	 * @param alertIds
	 */
	public AlertActionResult takeOwnershipAlerts(Collection<UUID> alertIds){
		AlertActionResult result = new AlertActionResult();
		if (null == alertIds || alertIds.isEmpty()) { // shortfalls
            return result;
	    }
		long currentTime = System.currentTimeMillis();
		
		List<AlertData> alertDataList = getAlerts(alertIds);
		if (alertDataList == null || alertDataList.isEmpty()) {
            logger.warn("takeOwnershipAlerts alerts: did not find any of the alerts provided");
            return result;
	    }
		IAlertDataService alertDataSrv = getAlertDataService();
		if(alertDataSrv == null){    
			logger.warn("takeOwnershipAlerts alerts: alert data service returned null");
			return result;
		}

		List<AlertData> modifiedAlerts = new ArrayList<AlertData>();
		Map<String, AlertControlStateInfo> controlStateMap = new HashMap<String, AlertControlStateInfo>();
		List<AlertBase> alertBaseList = new ArrayList<AlertBase>();		
		for(AlertData alertData: alertDataList){			
			// An alert already assigned to this user counts as modified, with no write and no new
			// history entry.
			if (isOwnedByCurrentSession(alertData)) {
				modifiedAlerts.add(alertData);
				continue;
			}
			// take ownership of the selected alerts
			if (setAlertOwnership(alertData, currentTime, result)) {                    
				// update Alert data for all selected alerts
				try {
					alertDataSrv.update(alertData);
					modifiedAlerts.add(alertData);
					AlertControlStateInfo state = new AlertControlStateInfo(alertData.getControlState(), alertData.getSuspendUntilUTC());
					controlStateMap.put(alertData.getId().getUUID(), state);
					alertBaseList.add(AlertData.alertFromAlertData(alertData));
				} catch (Exception e)
				{
					// in case alert update fails, log and continue with the next alert
					logger.error("Error while updating alert data" + e.toString(), e);
				}                  
			}
		}
		updateControlStates(controlStateMap);
		processNotification(alertBaseList);
		result.addAlertDatas(modifiedAlerts);
		return result;
	}
	
	private void processNotification(List<AlertBase> alertBaseList) {
		if (alertBaseList == null || alertBaseList.isEmpty()) {
			return;
		}
		for (AlertBase alertBase : alertBaseList) {
			try {
				//updated alert for notification
				AlertTransmissionWrapper.getInstance().updateAlertForAllPlugins(alertBase);
			} catch (Exception e) {
				// in case sending the notification fails, log and continue with the next alert
				logger.error("Error while processing alert notification.", e);
			}
		}
	}

	public static boolean isOwnedByCurrentSession(AlertData alertData) {
		String userId = getSessionUserID();
		if (userId != null) {
			AlertStateEnum statePrev = alertData.getControlState();
			final String userPrev = alertData.getUserAccountID();
			if ((statePrev == AlertStateEnum.ALERT_STATE_ASSIGNED) && userId.equals(userPrev)) {
				return true;
			}
		}
		return false;
	}

	public static boolean setAlertOwnership(AlertData alertData, long currentTime, AlertActionResult result) {
		boolean isNew = false;
		CommonConstants.AlertStateEnum statePrev = alertData.getControlState();
		String userId = getSessionUserID();
		boolean rc = false;
		if (userId != null) {
			// Only open or stateless alerts can be taken. An assigned or suspended alert gets an
			// error message, and the message differs depending on whether the session user already
			// owns it.
			if (statePrev == null || statePrev == AlertStateEnum.ALERT_STATE_OPEN) {
				alertData.setUserAccountID(userId);
				alertData.setControlState(AlertStateEnum.ALERT_STATE_ASSIGNED);
				isNew = true;
				rc = true;
			} else if (!userId.equals(alertData.getUserAccountID())) {
				result.addErrorMessage(LocalizedMsg._tr("Alert is owned by another user"));
			} else {
				result.addErrorMessage(LocalizedMsg._tr("Alert is already owned by the user"));
			}
		}
		if (isNew) { // controlState history added only if there is new operation
			updateControlStateHistory(alertData, AlertStateEnum.ALERT_STATE_ASSIGNED, currentTime, userId);
		}
		return rc;
	}

	/**
	 * releaseOwnership call
	 * releases ownership of alerts, only by the user who owns it or a admin user,
	 * the released alerts are set back to open and any suspension is cleared
	 *         
	 * @param alertIds
	 */
	public AlertActionResult releaseOwnershipAlerts(Collection<UUID> alertIds) {
		AlertActionResult result = new AlertActionResult();
		if (null == alertIds || alertIds.isEmpty()) { // shortfalls
			return result;
		}
		long currentTime = System.currentTimeMillis();
		
		List<AlertData> alertDataList = getAlerts(alertIds);
		if (alertDataList == null || alertDataList.isEmpty()) {
			logger.warn("releaseOwnershipAlerts: did not find any of the alerts provided");
			return result;
		}
		IAlertDataService alertDataSrv = getAlertDataService();
		if (alertDataSrv == null) {
			logger.warn("releaseOwnershipAlerts: alert data service returned null");
			return result;
		}

		List<AlertData> modifiedAlerts = new ArrayList<AlertData>();
		Map<String, AlertControlStateInfo> controlStateMap = new HashMap<String, AlertControlStateInfo>();
		List<AlertBase> alertBaseList = new ArrayList<AlertBase>();
		for (AlertData alertData: alertDataList) {
			if (setAlertOwnershipReleased(alertData, currentTime, result)) {
				// update Alert data for all selected alerts
				try {
					alertDataSrv.update(alertData);
					modifiedAlerts.add(alertData);
					AlertControlStateInfo state = new AlertControlStateInfo(alertData.getControlState(), alertData.getSuspendUntilUTC());
					controlStateMap.put(alertData.getId().getUUID(), state);
					alertBaseList.add(AlertData.alertFromAlertData(alertData));
				} catch (Exception e) {
					// in case alert update fails, log and continue with the next alert
					logger.error("Error while updating alert data" + e.toString(), e);
				}                  
			}
		}
		updateControlStates(controlStateMap);
		processNotification(alertBaseList);
		result.addAlertDatas(modifiedAlerts);
		return result;
	}

	public static boolean setAlertOwnershipReleased(AlertData alertData, long currentTime, AlertActionResult result) {
		boolean isNew = false;
		boolean rc = false;
		CommonConstants.AlertStateEnum statePrev = alertData.getControlState();
		final String ownerPrev = alertData.getUserAccountID();
		UserData userData = getUserData();
		String userId = getSessionUserID(userData);
		boolean isAdminUser = isAdminUser(userData);
		// Only assigned or suspended alerts can be released. An admin may release another user's
		// alert; the history entry records the user who released it.
		if (statePrev == AlertStateEnum.ALERT_STATE_ASSIGNED || statePrev == AlertStateEnum.ALERT_STATE_SUSPENDED) {
			if (userId != null && (isAdminUser || userId.equals(ownerPrev))) {
				alertData.setControlState(AlertStateEnum.ALERT_STATE_OPEN);
				alertData.setUserAccountID(null);
				alertData.setSuspendUntilUTC(0L);
				isNew = true;
				rc = true;
			} else {
				result.addErrorMessage(LocalizedMsg._tr("Alert is owned by another user"));
			}
		} else {
			result.addErrorMessage(LocalizedMsg._tr("Alert is not owned by any user"));
		}
		if (isNew) { // controlState history added only if there is new operation
			updateControlStateHistory(alertData, AlertStateEnum.ALERT_STATE_OPEN, currentTime, userId);
		}
		return rc;
	}
		
	private void publishBadges() {
		long currentCollectionTime = System.currentTimeMillis();
		List<MetricData> metricDataList = new ArrayList<MetricData>();
		// The three badge state metrics are forwarded with the value -1.0 and the current time.
		metricDataList.add(new MetricData(BadgeMetricEnum.HEALTH_STATE.getMetricKey(), currentCollectionTime, -1.0));
		metricDataList.add(new MetricData(BadgeMetricEnum.RISK_STATE.getMetricKey(), currentCollectionTime, -1.0));
		metricDataList.add(new MetricData(BadgeMetricEnum.EFFICIENCY_STATE.getMetricKey(), currentCollectionTime, -1.0));
			
		AnalyticsMain.analytics.getDataForwarder().forwardData(getResourceId(), metricDataList);
		}
		
	private void updateControlStates(Map<String, AlertControlStateInfo> controlStateMap) {
		ResourceCache resourceCache = this.getResourceCache();
		if (null == resourceCache) {
			logger.info("resource cache reference is null");
			return;
		}
		boolean changed = false;
		// The local copies mirror the stored control state by UUID string. publishBadges runs once
		// for each matching local alert.
		if (!controlStateMap.isEmpty()) {
			for (AlertBase alertBase : alertMap.values()) {
				String alertId = alertBase.getAlertID().getUUID();
				AlertControlStateInfo stateInfo = controlStateMap.get(alertId);
				if (stateInfo != null) {
					alertBase.setControlState(stateInfo.getControlState());
					alertBase.setSuspendUntilUTC(stateInfo.getSuspendUntilUTC());
					changed = true;
					publishBadges();
				}
			}
		}
		if (changed) {
			resourceCache.setProblemAlertMgrChdFlag();
		}
	}

	private List<AlertData> getAlerts(Collection<UUID> alertIds) {
		// Null is returned when the service is unavailable or the fetch throws; callers treat null
		// as "no alerts found".
		List<AlertData> alertDataList = null;
		IAlertDataService alertDataSrv = getAlertDataService();
		if (alertDataSrv == null) {
			return alertDataList;
		}
		try {
			Set<XDBDocumentID> ids = new HashSet<XDBDocumentID>(alertIds.size());
			for (UUID alertId : alertIds) {
				ids.add(PersistenceService.createXDBDocumentID(
						ObjectType.ALERT, alertId.toString()));
			}
			alertDataList = alertDataSrv.fetchByIdSet(ids);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return alertDataList;
	}

	private IAlertDataService getAlertDataService() {
		// The field is transient, so it is null after deserialization. It is also null when the
		// constructor lookup failed, so the lookup is repeated on demand.
		if(alertDataService != null) {
			return alertDataService;
		}
		try {
			alertDataService = (IAlertDataService) SpringService.getInstance()
					.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT);
		} catch (Exception e) {
			logger.error("Failed to get alert data service", e);
		}
		if (alertDataService == null) {
			logger.error("Failed to get alert data service");
		}
		return alertDataService;
	}

	private static UserData getUserData() {
		UserContext context = UserContextHolder.get();
		if (context == null) {
			return null;
		}
		return UserSessionDataServiceImpl.getSpringInstance().getUserDataBySessionId(context.getSessionId(), true, true);
	}

	private static String getSessionUserID() {
		return getSessionUserID(getUserData());
	}

	private static String getSessionUserID(UserData userData) {
		if (userData == null) {
			return null;
		}
		return userData.getCurrentUser().getUserId().toString();
	}

	private static boolean isAdminUser(UserData userData) {
		if (userData == null) {
			return false;
		}
		return userData.isCurrentUserAdmin();
	}

	private static void updateControlStateHistory(AlertData alertData, AlertStateEnum alertStateAssigned, long currentTime, String userId) {
		SortedSet<ControlStateData> csdList = alertData.getControlStateHistory();
		// Expects a null or non-empty history, since last() on an empty sorted set throws. An end
		// time of 0 marks the current open entry, which is closed at currentTime before the new
		// entry starts.
		ControlStateData csd = csdList != null ? csdList.last() : null;
		if (csd != null) {
			if (csd.getEndTimeUTC() == 0) {
				csd.setEndTimeUTC(currentTime);
			}
		}
		ControlStateData newCsd = new ControlStateData();
		newCsd.setControlState(alertStateAssigned);
		newCsd.setStartTimeUTC(currentTime);
		newCsd.setNotes("");
		newCsd.setUserID(userId);
		alertData.addControlState(newCsd);
	}


	/**
	 *  returns list of all active alerts.
	 *
	 * @return Returns list of Active Problem Alerts on this resource
	 */
	public ArrayList<AlertBase> getActiveAlerts(){
		ArrayList<AlertBase> activeAlerts = new ArrayList<AlertBase>();
		if(!alertMap.isEmpty()) {						
			for (AlertBase alert : alertMap.values()) {
				if(alert != null){
					activeAlerts.add(alert);	
				}
			}
		}
		return activeAlerts;
	}

	/**
	 *  returns active alerts matching the given control states and impacts.
	 *
	 * @return
	 */
	public List<AlertBase> getActiveAlerts(Set<CommonConstants.AlertStateEnum> states, Set<String> impacts) {
		ArrayList<AlertBase> result = new ArrayList<AlertBase>();
		if (!alertMap.isEmpty()) {						
			for (AlertBase alert : alertMap.values()) {
				// A null states or impacts set means that attribute is not filtered.
				if (alert == null
						|| states != null && !states.contains(alert.getControlState())
						|| impacts != null && !impacts.contains(alert.getImpact())) {
					continue;
				}
				result.add(alert);
			}
		}
		return result;
	}
	
	/**
	 *  returns list of all active administrative alerts.
	 *
	 * @return Returns list of Active Administrative Alerts on this resource
	 */
	public ArrayList<AlertBase> getActiveAdministrativeAlerts(){
		ArrayList<AlertBase> activeAlerts = new ArrayList<AlertBase>();
		if(!alertMap.isEmpty()) {						
			for (AlertBase alert : alertMap.values()) {
				if (alert != null && alert.getType() == 9) {
					activeAlerts.add(alert);	
				}
			}
		}
		return activeAlerts;
	}
	
	/**
	 * Returns list of all active fault alerts.
	 * 
	 * @return
	 */
	public ArrayList<AlertBase> getActiveFaultAlerts(){
		ArrayList<AlertBase> activeAlerts = new ArrayList<AlertBase>();
		if(!alertMap.isEmpty()) {						
			for (AlertBase alert : alertMap.values()) {
				if (alert != null && alert.getType() == 17 && alert.getSubtype().intValue() == 18) {
					activeAlerts.add(alert);	
				}
			}
		}
		return activeAlerts;
	}

	public static int getSlicesCount() {
		// sliceCountTS is an expiry time. Its initial value of 0 forces a lookup on the first
		// call.
		if(sliceCountTS > System.currentTimeMillis()){
			return sliceCount;
		}

		synchronized (ProblemAlertManager.class) {
			if(sliceCountTS > System.currentTimeMillis()){//second level double checking
				return sliceCount;
			}
			// The count starts at 1 for this member and adds every other member whose name
			// contains "Analytics". For example, two such peers give 3.
			int count = 1;
			int trials = 0;
			while(trials < 5) { //3. try five times before giving up, keeping the previous count on failure.
				try {
					//1. get the cache and its distributed system
					Cache c = CacheFactory.getAnyInstance();
					DistributedSystem ds = c.getDistributedSystem(); 			
					//2. get all other members and update the count
					Set<DistributedMember> members = ds.getAllOtherMembers();
					for(DistributedMember member : members) {
						if(member.getName().contains("Analytics")) {
							count = count + 1;
						}
					}						
					sliceCount = count;
					// 5*60*1000 = 300,000 ms.
					sliceCountTS = System.currentTimeMillis() + 5*60*1000; //cache it for 5 min
					if(logger.isDebugEnabled())
						logger.debug("Slice count:" + sliceCount + " valid until ts:" + sliceCountTS);
					break;
				} catch (Exception e) {
					logger.info("exception when trying to get number of slices", e);
					trials++;
				}
			}
			// After five failures the previous count is returned and the expiry is not advanced,
			// so the next call tries again.
			if(trials == 5){
				logger.error("Tried 5 times to get the number of slices, giving up. returning sliceCount:" + sliceCount);
			}
			return sliceCount;
		}				
	}

	/**
	 * ONE collects population inputs for the batch call; TWO evaluates using the merged results
	 * and produces the alert events.
	 */
	enum Pass {
		ONE,
		TWO
	}

	/**
	 * Result of one batched population index, looked up by getEvaluatedIdentifierResult.
	 */
	private static class EvaluatedIdentifierInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		EvalEnum satisfied = EvalEnum.FALSE;
		Map<String, SymptomSetEvalInfo> violatingAlarms = null;

		public EvaluatedIdentifierInfo(EvalEnum result, Map<String, SymptomSetEvalInfo> violatingalarms) {
			satisfied = result;
			violatingAlarms = violatingalarms;
		}

		public EvalEnum isSatisfied() {
			return satisfied;
		}        

		/**
		 * A null alarm map is returned as an empty map so callers can putAll without a check.
		 */
		public Map<String, SymptomSetEvalInfo> getViolatingalarms() {
			if(violatingAlarms == null) {
				return Collections.<String, SymptomSetEvalInfo>emptyMap();
			}			
			return violatingAlarms;
		}

		@Override
		public String toString() {
			return "EvaluatedIdentifierInfo [satisfied=" + satisfied + ", violatingAlarms size="
					+ (violatingAlarms == null ? 0 : violatingAlarms.size()) + "]";
		}                
	}

	public List<AlertBase> getComplianceAlerts() {
		ArrayList<AlertBase> result = new ArrayList<AlertBase>();
		if(!alertMap.isEmpty()) {						
			for (AlertBase alert : alertMap.values()) {
				if(alert != null && alert.getSubtype().intValue() == AlertSubtypeEnum.ALERT_SUBTYPE_COMPLIANCE_PROBLEM.getSubtype()){
					result.add(alert);	
				}
			}
		}
		return result;
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<AlertDefinition> getComplianceAlertDefinitions() {		
		List<AlertDefinition> alertsForResource = new ArrayList<AlertDefinition>();              
		if (this.alertDefinitionManagers == null) {
			return alertsForResource;
		}
		for (AlertDefinitionManager manager : this.alertDefinitionManagers.values()) {
			if(manager.getAlertEvaluationPlanData() != null && manager.getAlertEvaluationPlanData().getAlertDefinition() != null){
				AlertDefinitionData alertDefinition = manager.getAlertEvaluationPlanData().getAlertDefinition();
				if (alertDefinition.getAlertSubType() == AlertSubtypeEnum.ALERT_SUBTYPE_COMPLIANCE_PROBLEM.getSubtype()) {
					((List) alertsForResource).add(alertDefinition);
				}
			}
		}
		return alertsForResource;		
	}

	/**
	 * Go over the previous list of alerts, and apply the previous alert onto the new map of alerts
	 * @param prevProblemAlertManager
	 */
	public boolean applyPreviousAlerts(ProblemAlertManager prevProblemAlertManager) {
		// Carries alerts across a rebuild of this manager. Alerts whose definition is still
		// assigned move into this map; the rest are cancelled.
		boolean alertsMapChanged = false;
		if(!prevProblemAlertManager.alertMap.isEmpty()) { //look into the old alerts
			Set<UUID> alertsToCancel = null;
			for(ProblemAlertEvent event : prevProblemAlertManager.alertMap.keySet()){
				String alertDef = event.getAlertBase().getAlertDefinitionId();

				//new alert definition manager check, prior alert id not present, check if we have any new alert definition to manage
				if(alertDefinitionManagers == null || !alertDefinitionManagers.containsKey(alertDef)){
					//not present in the latest list of alert definition managers in the latest analytics calculation
					//check if there is any alert associated with the prior alert definition
					if(alertsToCancel == null){
						alertsToCancel = new HashSet<UUID>();
					}
					// The alert is cancelled through the previous manager because that manager's
					// map still holds the event.
					UUID alertId = UUID.fromString(event.getAlertBase().getAlertID().getUUID());
					alertsToCancel.add(alertId);						
					alertMap.remove(event);                    	
					alertsMapChanged = true;
				} else { //this alert definition manager is still in use, put the previous alert onto the latest set of alert
					//update the alertbase data as well
					AlertBase prevAlert = prevProblemAlertManager.alertMap.get(event);
					alertMap.put(event, prevAlert);
					AlertDefinitionManager mgr  =  alertDefinitionManagers.get(alertDef);
					if(mgr != null){
						mgr.setWrapperEvent(event);
					}						
					alertsMapChanged = true;
				}                    
			}

			//cancel off the alerts which mapped onto the older list but does not map onto any latest alert definition manager
			//alert definition is no longer assigned to this resource, cancel this alert
			if(alertsToCancel != null && !alertsToCancel.isEmpty()){
				// Uses the UUID-based cancel, which also cancels in the data service any id the
				// previous manager no longer holds.
				prevProblemAlertManager.cancelAlerts(alertsToCancel);
			}   
		}

		if(!alertMap.isEmpty()) { //look into the latest alerts
			Set<ProblemAlertEvent> eventsToRemove = null;
			//local map, for the latest alert definitions
			for(ProblemAlertEvent event : alertMap.keySet()){

				// Entries the previous manager did not hold are dropped and their definition
				// managers reset, so afterwards this map holds only carried-over alerts.
				AlertBase prevAlert = prevProblemAlertManager.alertMap.get(event);
				if(prevAlert == null) {
					//the alert does not map to the previous list of alerts, so there is a new event
					if(eventsToRemove == null){
						eventsToRemove = new HashSet<ProblemAlertEvent>();
					}
					eventsToRemove.add(event);
					String alertDef = event.getAlertBase().getAlertDefinitionId();
					AlertDefinitionManager mgr  =  alertDefinitionManagers != null ? alertDefinitionManagers.get(alertDef) : null;
					if(mgr != null){
						//reset this alert definition manager.
						mgr.removeEvent();
					}
				}
			}

			if(eventsToRemove != null && !eventsToRemove.isEmpty()){
				for(ProblemAlertEvent event : eventsToRemove) {
					alertMap.remove(event);
				}
				alertsMapChanged = true;
			}
		}
		return alertsMapChanged;
	}
}
