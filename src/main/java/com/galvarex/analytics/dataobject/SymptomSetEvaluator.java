/*
 * Decides whether one alert operand's symptom set holds for a resource, and works out the
 * timestamp to report with that result. evaluateSymptomSet passes each resource kind in the
 * operand's correlation map to evaluateSubSet. evaluateSubSet either checks the resource itself
 * with correlateRes, checks a population of related resources with evaluatePopulation, or, in pass
 * ONE with more than one slice, queues a PopulationInput on the ProblemAlertManager.
 * evaluateForAlerts later reads back the per-identifier results that the manager stored.
 * correlateRes combines single symptom checks and, for instanced symptoms, uses the instanceMap
 * field to keep only the metric instances shared by every symptom; that field is cleared on each
 * call, so correlateRes calls on one evaluator must not overlap.
 */
package com.galvarex.analytics.dataobject;

import static com.galvarex.analytics.dataobject.AlertPlanEvaluator.evaluateEvalEnum;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.analytics.dataobject.AlertPlanEvaluator.EvalEnum;
import com.galvarex.analytics.dataobject.AlertPlanEvaluator.EvalReturnResult;
import com.galvarex.analytics.dataobject.ProblemAlertManager.Pass;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationOperand;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.CorrelationInfo;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.ResourceKind;
import com.vmware.vcops.analytics.alertdef.PopulationIdentifier;
import com.vmware.vcops.analytics.alertdef.PopulationInput;
import com.vmware.vcops.analytics.alertdef.PopulationSymptomTSICache;
import com.vmware.vcops.analytics.alertdef.SymptomRefWrapper;
import com.vmware.vcops.analytics.alertdef.TSIIdentifier;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.metric.MetricKeyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SymptomSetEvaluator {

	private static final Logger logger = Logger.getLogger(SymptomSetEvaluator.class);
	// Instances matched so far per attribute group, rebuilt on each correlateRes call
	private HashMap<String, Map<String, List<IProblemSymptomInfo>>> instanceMap = new HashMap<String, Map<String, List<IProblemSymptomInfo>>>();
	/**
	 * Static and public, so one setting covers every evaluator in the JVM. When true, the loops in
	 * evaluateSymptomSet, evaluateForAlerts, correlateRes and evaluatePopulation may stop before
	 * visiting all entries, and getChkCount returns a tighter threshold for operators 1 and 2.
	 */
	public static boolean global_early_terminate = false;
 	
	/**
	 * Evaluates one operand against the resource in resourceCache and returns the result together
	 * with an effective timestamp. As side effects, it stores one SymptomSetEvalInfo under the
	 * operand's symptom set UUID in violatingAlarms, and through evaluateSubSet it registers
	 * identifiers and results on problemAlertManager. That single SymptomSetEvalInfo collects the
	 * violating alarms of every resource kind evaluated.
	 */
	AlertPlanEvaluator.EvalReturnResult evaluateSymptomSet(AlertEvaluationOperand operand, Map<String, SymptomSetEvalInfo> violatingAlarms, 
			ResourceCache resourceCache, String alertDefId,	AlertCriticalityEnum alertStateCriticality,
			Pass pass, ProblemAlertManager problemAlertManager)
	{	
		SymptomSetEvalInfo symptomSetEvalInfo = new SymptomSetEvalInfo();
		// The starting value that per-kind results are folded into with evaluateEvalEnum: TRUE for
		// operator 13, FALSE otherwise. Under 13 the fold continues while it stays TRUE, and under
		// 14 while it stays FALSE.
		EvalEnum result = EvalEnum.FALSE;
		Integer sympOp = operand.getSympOperator();
		if (sympOp != null && sympOp == 13) {
			result = EvalEnum.TRUE;
		}
		
		for (Map.Entry<ResourceKind, CorrelationInfo> entry : operand.getCorrelationMap().entrySet()) {
			// With exactly one correlation entry, the subset result is returned as is, with no
			// fold through evaluateEvalEnum and no operator check.
			if (operand.getCorrelationMap().size() == 1) {
			    EvalEnum res = evaluateSubSet(operand, resourceCache, entry.getKey(), entry.getValue(), symptomSetEvalInfo, alertDefId, 
			    		alertStateCriticality, pass, problemAlertManager);
			    // Fallback timestamp for a non-TRUE result: Long.MIN_VALUE under operator 13,
			    // otherwise Long.MAX_VALUE. These are the opposite extremes of the max taken for
			    // 13 and the min taken for 14 in calculateEffectiveTimestamp.
			    long timestamp = Long.MAX_VALUE;
			    if (sympOp != null && sympOp == 13) {
			        timestamp = Long.MIN_VALUE;
			    }
			    if (res == EvalEnum.TRUE) {
			    	// A TRUE result with no collected alarms yields -1, not a real time. This
			    	// happens, for example, when evaluateSubSet deferred the population and
			    	// returned TRUE without adding alarms.
			    	timestamp = calculateEffectiveTimestamp(symptomSetEvalInfo.getViolatingAlarms(), sympOp);
			    }
			    symptomSetEvalInfo.setEvalResult(res);
		  		// Equivalent to one put, so any earlier entry for the same symptom set UUID is
		  		// replaced.
		  		violatingAlarms.putAll(Collections.singletonMap(operand.getSymptomSetUuid(), symptomSetEvalInfo));
			    return new EvalReturnResult(res, timestamp);
			}
			
			switch (sympOp) {
				case 13:
					result = evaluateEvalEnum(13, result, evaluateSubSet(operand, resourceCache, entry.getKey(), entry.getValue(),
							symptomSetEvalInfo, alertDefId, alertStateCriticality, pass, problemAlertManager));
					if (result == EvalEnum.TRUE) {
						continue;
					}
					break;
				case 14:
					result = evaluateEvalEnum(14, result, evaluateSubSet(operand, resourceCache, entry.getKey(), 
							entry.getValue(), symptomSetEvalInfo, alertDefId, alertStateCriticality, pass, problemAlertManager));
					if (result == EvalEnum.FALSE) {
						continue;
					}
					break;
				default:
					logger.error("Invalid operator used in correlating symptom set. operator:" + operand.getSympOperator() + " alertDefId : " + alertDefId);
					break;
			 	}
				// This is the only early exit. With global_early_terminate set, a TRUE result
				// after case 14 or the default case ends the loop. A case-13 TRUE never reaches
				// this point because of its continue, so under 13 every kind is visited.
				if (result == EvalEnum.TRUE) {
					if (global_early_terminate) {
						break;
					}
				}
		 }
		
		// Same timestamp rule as the single-entry branch, applied to the folded result.
		long timestamp = Long.MAX_VALUE;
		if (sympOp != null && sympOp == 13) {
			timestamp = Long.MIN_VALUE;
		}
		if (result == EvalEnum.TRUE) {
			timestamp = calculateEffectiveTimestamp(symptomSetEvalInfo.getViolatingAlarms(), sympOp);
	    }
		symptomSetEvalInfo.setEvalResult(result);
		violatingAlarms.putAll(Collections.singletonMap(operand.getSymptomSetUuid(), symptomSetEvalInfo));
	    return new EvalReturnResult(result, timestamp);
	}
	
	/**
	 * Rebuilds an operand's result from results already stored on problemAlertManager instead of
	 * rechecking symptoms. Each resource kind's PopulationIdentifier is mapped to its index, and
	 * getEvaluatedIdentifierResult supplies that kind's result and fills symptomSetAlarms. It
	 * therefore depends on the identifiers having been registered earlier, for example by
	 * evaluateSubSet through addPopulationIdentifier.
	 */
	AlertPlanEvaluator.EvalReturnResult evaluateForAlerts(AlertEvaluationOperand operand, Map<String, SymptomSetEvalInfo> violatingAlarms, 
			String alertDefId, AlertCriticalityEnum alertStateCriticality, ProblemAlertManager problemAlertManager)
	{	
		Map<String, SymptomSetEvalInfo> symptomSetAlarms = new HashMap<String, SymptomSetEvalInfo>();
		EvalEnum result = EvalEnum.FALSE;
		Integer sympOp = operand.getSympOperator();
		if (sympOp != null && sympOp == 13) {
			result = EvalEnum.TRUE;
		}
		
		for (Map.Entry<ResourceKind, CorrelationInfo> entry : operand.getCorrelationMap().entrySet()) {
			PopulationIdentifier identifier = new PopulationIdentifier(alertDefId, alertStateCriticality, operand.getOperandId(), entry.getKey());
			// An index of 0 marks an unregistered identifier. That kind is logged with a stack
			// trace and skipped, so it neither adds to nor removes from the folded result.
			int id = problemAlertManager.getPopulationIndentifierIndex(identifier);
			if (id == 0) {
				Exception e = new Exception( "id returned should not be 0. identifier:" + identifier + " alertDefId:" + alertDefId);
				logger.error(e.getMessage(), e);
				continue;
			}
			
			// The size check comes after the id check. A single-entry map whose identifier is
			// unregistered therefore falls through to the end and returns the starting result:
			// TRUE with timestamp -1 under 13, or FALSE with Long.MAX_VALUE under 14.
			if (operand.getCorrelationMap().size() == 1) {
			    EvalEnum res = problemAlertManager.getEvaluatedIdentifierResult(id, symptomSetAlarms);
			    long timestamp = Long.MAX_VALUE;
			    if (sympOp != null && sympOp == 13) {
			        timestamp = Long.MIN_VALUE;
			    }
			    if (res == EvalEnum.TRUE) {
			    	timestamp = calculateEffectiveTimestamp(symptomSetAlarms, sympOp);
			    }
			    // All entries gathered from the manager are copied, and every one of them fed the
			    // timestamp above.
			    violatingAlarms.putAll(symptomSetAlarms);
			    return new EvalReturnResult(res, timestamp);
			}
			
			switch (sympOp) {
				case 13:
					result = evaluateEvalEnum(13, result, problemAlertManager.getEvaluatedIdentifierResult(id, symptomSetAlarms));
					if (result == EvalEnum.TRUE) {
						continue;
					}
					break;
				case 14:
					result = evaluateEvalEnum(14, result, problemAlertManager.getEvaluatedIdentifierResult(id, symptomSetAlarms));
					if (result == EvalEnum.FALSE) {
						continue;
					}
					break;
				default:
					logger.error("Invalid operator used in correlating symptom set. operator:" + operand.getSympOperator() + " alertDefId:" + alertDefId);
					break;
			 	}
				if (result == EvalEnum.TRUE) {
					if (global_early_terminate) {
						break;
					}
				}
		 }
		
		long timestamp = Long.MAX_VALUE;
		if (sympOp != null && sympOp == 13) {
			timestamp = Long.MIN_VALUE;
		}
		if (result == EvalEnum.TRUE) {
			timestamp = calculateEffectiveTimestamp(symptomSetAlarms, sympOp);
	    }
		violatingAlarms.putAll(symptomSetAlarms);
	    return new EvalReturnResult(result, timestamp);
	}
	
	/**
	 * Flattens the violating alarms of every SymptomSetEvalInfo into one list and delegates to the
	 * list overload. A null or empty map gives -1.
	 */
	static long calculateEffectiveTimestamp(Map<String, SymptomSetEvalInfo> violatingAlarms, Integer operator) {
    	long timestamp = -1L;
		if (violatingAlarms == null || violatingAlarms.isEmpty()) {
			return timestamp; 
		}
		List<IProblemSymptomInfo> all = new ArrayList<IProblemSymptomInfo>();
		for (SymptomSetEvalInfo info : violatingAlarms.values()) {
			all.addAll(info.getViolatingAlarms());
		}
		return calculateEffectiveTimestamp(all, operator);
    }
	
	/**
	 * Returns the latest start time under operator 13, the earliest under 14, and the first
	 * alarm's start time for any other operator; a null or empty list gives -1. Example: start
	 * times 100, 250 and 180 give 250 under 13 and 100 under 14.
	 */
	private static long calculateEffectiveTimestamp(List<IProblemSymptomInfo> symptomSetAlarms, Integer sympOp) {
		
		long timestamp = -1L;
		if (symptomSetAlarms == null || symptomSetAlarms.isEmpty()) {
			return timestamp; 
		}
					
		if (sympOp != null && sympOp == 13) {
			timestamp = getMaxTimeStamp(symptomSetAlarms);
		} else if (sympOp != null && sympOp == 14) {
			timestamp = getMinTimeStamp(symptomSetAlarms);
		} else {
			timestamp = symptomSetAlarms.get(0).getStartTime();
		}
		return timestamp;
    }
	
	/**
	 * Long.MAX_VALUE only seeds the minimum; the sole caller passes a non-empty list, so the seed
	 * is never returned.
	 */
	private static long getMinTimeStamp(List<IProblemSymptomInfo> symptomSetAlarms)
    {
		long time = Long.MAX_VALUE;
		for (IProblemSymptomInfo alarms : symptomSetAlarms) {
			time = Math.min(time, alarms.getStartTime());
		}
		return time;
    }
    
	private static long getMaxTimeStamp(List<IProblemSymptomInfo> symptomSetAlarms)
    {
		long time = Long.MIN_VALUE;
	    for (IProblemSymptomInfo alarms : symptomSetAlarms) {
		    time = Math.max(time, alarms.getStartTime());
		    
        }
	    return time;
    }
	
	/**
	 * Evaluates one resource kind of an operand, and always registers its PopulationIdentifier
	 * first so evaluateForAlerts can find the index later. A SELF relation applies correlateRes to
	 * the cached resource. Other relations gather related resource ids and either evaluate the
	 * population now or defer it to the manager. Immediate evaluations store their result with
	 * addToEvaluatedIdentifiers, while a deferred one stores only a PopulationInput. A SELF kind
	 * mismatch logs an error and returns FALSE without storing any result.
	 */
	private EvalEnum evaluateSubSet(AlertEvaluationOperand operand, ResourceCache resourceCache, ResourceKind rKind, 
			CorrelationInfo corrInfo, SymptomSetEvalInfo symptomSetEvalInfo, String alertDefId, 
			AlertCriticalityEnum alertStateCriticality, Pass pass, ProblemAlertManager problemAlertManager)
	{
		List<IProblemSymptomInfo> tempSetAlarms = new ArrayList<IProblemSymptomInfo>();
		EvalEnum result = EvalEnum.FALSE;
		
 		PopulationIdentifier identifier = new PopulationIdentifier(alertDefId, alertStateCriticality, operand.getOperandId(), rKind);
		int id = problemAlertManager.addPopulationIdentifier(identifier);
		if (operand.getApplyTo() == Constants.RelationTypeEnum.SELF) {
			// Both comparisons ignore case, so "ALL" and "All" each act as a wildcard for the
			// adapter kind and for the resource kind.
			if ((rKind.getAdapterKind().equalsIgnoreCase(resourceCache.getAdapterKind()) || rKind.getAdapterKind().equalsIgnoreCase("ALL"))  && 
				(rKind.getResourceKind().equalsIgnoreCase(resourceCache.getResourceKind()) || rKind.getResourceKind().equalsIgnoreCase("All")))  {
					result = correlateRes(resourceCache.getResourceId(), operand.getSympOperator(), corrInfo.getSymptomRefs(), corrInfo.getInstanceCorrelation(), 
							tempSetAlarms, resourceCache);
					// Statistics(1,1) is recorded whatever result correlateRes returned.
					symptomSetEvalInfo.addViolatingAlarms(tempSetAlarms);
					Statistics stats = new Statistics(1,1);
					symptomSetEvalInfo.setStatistics(stats);
					problemAlertManager.addToEvaluatedIdentifiers(id, result, Collections.singletonMap(operand.getSymptomSetUuid(), symptomSetEvalInfo));
			} else {
					logger.error("Self relation can't be applied to symptom defs of other resource kinds. resource(AK,RK)=(" +
							resourceCache.getAdapterKind() + "," + resourceCache.getResourceKind() + "), alertDef(AK,RK)=(" + 
							rKind.getAdapterKind() + "," + rKind.getResourceKind() + "), alertDefId:" + alertDefId);
			}
		}
		else {
			Set<Integer> resourceIds = getResourcesToCheck(operand.getApplyTo(), resourceCache.getResourceId(), rKind.getAdapterKind(), rKind.getResourceKind(),
					operand.getTstString());
			int sliceCount = ProblemAlertManager.getSlicesCount();
			boolean doGfCall = false;
			// The population is deferred only in pass ONE, with more than one slice and at least
			// one related resource. Example: pass ONE with 4 slices and 10 related ids defers;
			// pass ONE with 1 slice, or any other pass, evaluates locally.
			if (pass == Pass.ONE) {
				if (sliceCount == 1 || resourceIds.isEmpty()) {
					doGfCall = false;
				} else {
					doGfCall = true;
				}
			}
			if (!doGfCall) {
				// With no related resources the result is FALSE with Statistics(0,0), and it is
				// still stored below so the identifier has a result.
				if (resourceIds.isEmpty()) {
					if (logger.isInfoEnabled()) {
						logger.info("No related resources to evaluate the population, so returning false. alertDef:" + alertDefId + " resId:" + resourceCache.getResourceId());
					}
					result = EvalEnum.FALSE;
					Statistics stats = new Statistics(0,0);
					symptomSetEvalInfo.setStatistics(stats);
					symptomSetEvalInfo.setEvalResult(result);
				}
				else {
					result = evaluatePopulation(rKind, corrInfo.getSymptomRefs(), corrInfo.getInstanceCorrelation(), 
							resourceCache.getResourceId(), resourceIds, operand, symptomSetEvalInfo);
				}
				problemAlertManager.addToEvaluatedIdentifiers(id, result, Collections.singletonMap(operand.getSymptomSetUuid(), symptomSetEvalInfo));
			} else {
				// Queues the population with the resource's alert timestamp and the related ids.
				// The TRUE returned is provisional, not a decision, and no violating alarms are
				// added.
				PopulationInput populationInput = new PopulationInput(id, resourceCache.getTimestampForAlerts(), corrInfo.getSymptomRefs(),corrInfo, resourceIds, operand.getSympOperator());
				problemAlertManager.addToPopulationInputList(populationInput, operand);
				result = EvalEnum.TRUE;
			}
		}
		return result;
	}

	/**
	 * Counts the related resources for which correlateRes finds the symptom refs satisfied, then
	 * compares that count with the operand's aggregation threshold. A resource whose check returns
	 * NOT_DECIDED is counted as not loaded, and checkPopulationCondition uses that count to
	 * withhold a decision that partial data could flip. Violating alarms are kept only when the
	 * final result is TRUE.
	 */
	private EvalEnum evaluatePopulation(ResourceKind adapterResoureKind, Set<SymptomRefWrapper> symptomRefs,
			Map<String, Boolean> instanceCorrMap, int resourceId, Set<Integer> relatedResourceIds, 
			AlertEvaluationOperand operand, SymptomSetEvalInfo symptomSetEvalInfo)
	{
		int operator = 0;
		int chkCount = 0;
		float count = 0;
		int satisfiedResIds = 0;
		int numOfResChecked = 0;
		int notLoadedRes = 0;
		
		Constants.AggregationTypeEnum aggregation = operand.getAggregation();
		Double value = operand.getAggrValue();
		operator = getOperator(operand.getAggrOperator(), aggregation);
		
		List<IProblemSymptomInfo> violatingAlarms = new ArrayList<IProblemSymptomInfo>();
		
		// Example: PERCENT 50 over 5 resources gives 2.5. COUNT 7 over 5 resources exceeds the
		// size and returns FALSE at once, leaving symptomSetEvalInfo's statistics and result
		// untouched.
		count = getCount(aggregation, value, relatedResourceIds.size());
		
		if (relatedResourceIds.size() < count) {
			if (logger.isInfoEnabled()) {
				logger.info("Not enough resources (num of res:" + relatedResourceIds.size() +")to match the population count " + count + ", so returning false");
			}
			return EvalEnum.FALSE;
		}
		
		// The count is rounded up for the stopping threshold, so 2.5 becomes 3.
		chkCount = getChkCount(operator, (int) Math.ceil(count), relatedResourceIds.size());
		EvalEnum result = EvalEnum.FALSE;
		for (Integer resId : relatedResourceIds) {
			// The cache may be null for a resource not loaded locally; the symptom checks then
			// return NOT_DECIDED for it.
			ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resId);
			List<IProblemSymptomInfo> alrms = new ArrayList<IProblemSymptomInfo>();
			numOfResChecked++;
			
			result = correlateRes(resId, operand.getSympOperator(), symptomRefs, 
					instanceCorrMap, alrms, resourceCache);
			
			if (result == EvalEnum.TRUE) {
				satisfiedResIds += 1;
				violatingAlarms.addAll(alrms);
			} else if (result == EvalEnum.NOT_DECIDED) {
				notLoadedRes += 1;
			}
			// Stops once enough resources are satisfied, or once even the unchecked resources
			// could not reach chkCount. Example: with chkCount 3 and 10 resources, after 9 checks
			// with 1 satisfied, 2 are needed but only 1 is left, so the loop stops.
			if (global_early_terminate) {
				if (result == EvalEnum.TRUE && satisfiedResIds >= chkCount) {
					break;
				}
				
				int numOfNeededResources = chkCount - satisfiedResIds;
				int numOfResourcesNotChecked = relatedResourceIds.size() - numOfResChecked;
				
				if (numOfNeededResources > numOfResourcesNotChecked) {
					if (logger.isInfoEnabled()) {
						logger.info("Skipping population check for resourceId: " + resourceId + " as resources left to check are " 
							+ numOfResourcesNotChecked + " and we need " + numOfNeededResources + " resources to make a decision");
					}
					break;
				}
			}
		}
		
		// The decision uses the unrounded count: under operator 2 a count of 2.5 needs 3 satisfied
		// resources.
		EvalEnum res = checkPopulationCondition(operator, count, satisfiedResIds, notLoadedRes);
		if (res == EvalEnum.TRUE) {
			symptomSetEvalInfo.addViolatingAlarms(violatingAlarms);
		}
		Statistics stats = new Statistics(relatedResourceIds.size(), satisfiedResIds);
		symptomSetEvalInfo.setStatistics(stats);
		symptomSetEvalInfo.setEvalResult(res);
		return res;
    }

	/**
	 * Combines the states of all symptom refs on one resource using operator 13 or 14, and appends
	 * the matched alarms to symptomSetAlarms. Under 13 each ref is checked with instance
	 * correlation, so instanced symptoms narrow instanceMap to the metric instances they all
	 * share. Under 14 each ref is checked on its own.
	 */
	public AlertPlanEvaluator.EvalEnum correlateRes(int resourceId, Integer sympOp, 
			Set<SymptomRefWrapper> symptomRefs, Map<String, Boolean> instanceCorrMap, List<IProblemSymptomInfo> symptomSetAlarms, ResourceCache resourceCache)
	{
		EvalEnum result = EvalEnum.FALSE;
		if (sympOp != null && sympOp == 13) {
			result = EvalEnum.TRUE;
		}
		
		List<IProblemSymptomInfo> alarms = new ArrayList<IProblemSymptomInfo>();
		// Clearing here limits instance correlation to this resource and this set of refs. Without
		// it, instances left from an earlier resource would be intersected with this one's.
		instanceMap.clear();
		for (SymptomRefWrapper symptomRef : symptomRefs) {
			// A single ref is checked directly: its alarms go straight into symptomSetAlarms, and
			// the operator is not consulted.
			if (symptomRefs.size() == 1) {
				result = checkSymptomState(resourceId, symptomRef, symptomSetAlarms, resourceCache);
				break;
			}
			switch (sympOp) {
			case 13:
				result = evaluateEvalEnum(13, result, 
						checkSymptomStateWithInstanceCorrelation(resourceId, symptomRef, alarms, instanceCorrMap, resourceCache));
				if (result == EvalEnum.TRUE) {
					continue;
				}
				break;
			case 14:
				result = evaluateEvalEnum(14, result, 
						checkSymptomState(resourceId, symptomRef, alarms, resourceCache));
				if (result == EvalEnum.FALSE) {
					continue;
				}
				break;
			default:
				logger.error("Invalid operator used in correlating symptom set. operator:" + sympOp);
				break;
		 	}
			// With early termination the loop ends after the first ref that does not hit a
			// continue, meaning the first non-TRUE under 13 or the first non-FALSE under 14;
			// otherwise every ref is checked.
			if (global_early_terminate) {
				break;
			}
		}
		// Only instances still present in instanceMap contribute alarms. These are appended
		// whatever the combined result is.
		symptomSetAlarms.addAll(alarms);
		if (!instanceMap.isEmpty()) {
			for (Map<String, List<IProblemSymptomInfo>> entry : instanceMap.values()) {
				for (List<IProblemSymptomInfo> events : entry.values()) {
					symptomSetAlarms.addAll(events);
				}
			}
		}
		return result;
	 }

	/**
	 * Returns the ids of active resources related to resourceId. CHILD and PARENT use the caching
	 * service's active children or parents, filtered by resourceKind or "All". Other relations
	 * query PopulationSymptomTSICache and keep only the active ids.
	 */
	public static Set<Integer> getResourcesToCheck(Constants.RelationTypeEnum relation, int resourceId,
    		String adapterKind, String resourceKind, String tsi) {
		
    	Set<Integer> setToReturn;
    	
    	IResourceDataCachingService resDataCachingService = (IResourceDataCachingService) SpringService.getInstance().getBean(
				SpringService.Beans.DataService.LOCAL_CACHING);
    	
	    if (relation == Constants.RelationTypeEnum.CHILD) {
	    	List<XDBDocumentID> list = resDataCachingService.getActiveChildrenByIntegerId(resourceId);
	    	
	    	setToReturn = convertResourceIds(list, resourceKind, resDataCachingService);
	    	
	    } else if (relation == Constants.RelationTypeEnum.PARENT) {
	    	List<XDBDocumentID> list = resDataCachingService.getActiveParentsByIntegerId(resourceId);
	    	
	    	setToReturn = convertResourceIds(list, resourceKind, resDataCachingService);
	    	
	    } else {
	    	TSIIdentifier tsiId;
	    	// A TST lookup is keyed by the tsi string alone; any other relation is keyed by
	    	// adapter and resource kind, with no tsi.
	    	if (relation == Constants.RelationTypeEnum.TST) {
	    		tsiId = new TSIIdentifier(relation, resourceId, null, null, tsi);
	    	} else {
	    		tsiId = new TSIIdentifier(relation, resourceId, adapterKind, resourceKind, null);
	    	}
	    	Set<Integer> RelatedResourceSet = PopulationSymptomTSICache.getInstance().getResources(tsiId);
	    	setToReturn = resDataCachingService.getActiveResourceIdsFromSet(RelatedResourceSet);
	    }
    	
        return setToReturn;
    }
    
	/**
	 * A null list gives an empty set. Documents with a null resource kind, or a kind that matches
	 * neither symResKind nor "All", are skipped, as are documents with a null internal id, which
	 * are also logged.
	 */
	private static Set<Integer> convertResourceIds(List <XDBDocumentID> xdbIds, String symResKind,
    				IResourceDataCachingService resDataCachingService) {
		if (xdbIds == null) {
			return Collections.emptySet();
		}
    	HashSet<Integer> setToReturn = new HashSet<Integer>();
		for (XDBDocumentID docId : xdbIds) {
			ResourceKey resKey = resDataCachingService.getResourceKeyByUUID(docId.getUUID());
			String resKind = resKey.getResourceKind();
			if (resKind != null && (symResKind.equalsIgnoreCase("All") || symResKind.equalsIgnoreCase(resKind))) {
				if (docId.getInternalId() == null) {
					logger.error("Internal id null in xdb doc id");
				} else {
					setToReturn.add(docId.getInternalId());
				}
			}
		}
		return setToReturn;
	}
    
    /**
     * Gathers the active alarms of one symptom on the resource and decides through the list
     * overload. A badge symptom is replaced by its per-resource-kind override only when the
     * override is assigned to the resource. Returns FALSE when the symptom is not assigned or no
     * entries exist. Returns NOT_DECIDED for a null cache, or for a negated ref whose definition
     * is missing.
     */
    private EvalEnum checkSymptomState(int resourceId, SymptomRefWrapper symptomRef, List<IProblemSymptomInfo> alarms, ResourceCache resourceCache)
    {
        if (resourceCache == null) {
            logger.info("Not decided: local resource cache is null for resourceID:" + resourceId);
            return EvalEnum.NOT_DECIDED;
        }
        
        String symptomId = symptomRef.getSymptomRef().getRef();
        if (symptomRef.isBadgeSymptom()) {
            String overridenSymptomId = SymptomDefinitionCache.getInstance().getBadgeSymptomRelation(symptomId, resourceCache.getResourceKindKey());
            if (overridenSymptomId != null) {
                if (resourceCache.getSymptomIdsAssigned().contains(overridenSymptomId)) {
                    symptomId = overridenSymptomId;
                    logger.debug("For resourceId: " + resourceId + " using overriden symptom:" + overridenSymptomId + " in the problem");
                } else {
                    logger.debug("For resourceId: " + resourceId + " overriden symptom:" + overridenSymptomId + " is not present. " +
                                 "So using " + symptomId + " in the problem");
                }
            }
        }
        List<IProblemSymptomInfo> peInfos = null;
        if (resourceCache.getSymptomIdsAssigned().contains(symptomId)) {
            peInfos = resourceCache.getAllActiveAlarms(symptomId);
             
            if (symptomRef.getSymptomRef().isNegateCondition()) {
                SymptomDefinitionData symptomData = SymptomDefinitionCache.getInstance().getSymptomDefinitionData(symptomId);
                if (symptomData == null) {
                    logger.warn("Cannot get symptom definition for symptom id " + symptomId);
                    return EvalEnum.NOT_DECIDED;
                }
                
                long currentTime = System.currentTimeMillis();
                boolean isInstanced = symptomData.isInstanced();

                // For a negated instanced symptom, each resource attribute with the definition's
                // attribute name adds a non-triggered entry, stamped with the current time, for
                // every instance group that has no active alarm. Example: with instances g1 and g2
                // and an alarm only on g1, a synthetic entry is added for g2. An alarm with no
                // metric key is grouped under "Default_Key".
                if (isInstanced) {
                    Set<String> peInfoKeys = new HashSet<String> ();
                    for (IProblemSymptomInfo peInfo : peInfos) {
                        String metricGrp = "Default_Key";
                        MetricKey key = peInfo.getMetricKey();
                        if (key != null)  {
                            metricGrp = MetricKeyUtil.getResourceGroupStr(key, false);
                            if (metricGrp == null) {
                                metricGrp = "";
                            }
                        }
                        peInfoKeys.add(metricGrp);
                    }     
                    
                    MetricKey key = symptomData.getMetricKey();
                    AttributeCacheMap attributes = resourceCache.getAttributeCacheMap();
                    Collection<AttributeCache> atributeCaches = attributes.values();
                    for (AttributeCache attribute : atributeCaches) {
                        if (attribute.getMetricKey().getAttribute().equals(key.getAttribute())) {
                            String metricGrp = MetricKeyUtil.getResourceGroupStr(attribute.getMetricKey(), false);
                            if (metricGrp == null) {
                                metricGrp = "";
                            }
                            if (!peInfoKeys.contains(metricGrp)) {
                                peInfos.add(new NonTriggeredSymptomInfo(symptomId, currentTime, attribute.getMetricKey(), resourceId));
                            }
                        }
                    }
                    
                } else {
	                // A negated non-instanced symptom gains a synthetic non-triggered entry only
	                // when no alarm is active. Otherwise the existing alarms are judged by their
	                // triggered state.
	                if (peInfos.isEmpty()) {
	                    if (symptomData.getMetricKey() == null) {
	                        peInfos.add(new NonTriggeredSymptomInfo(symptomId, currentTime, null, resourceId));
	                    } else {
	                        peInfos.add(new NonTriggeredSymptomInfo(symptomId, currentTime, symptomData.getMetricKey(), resourceId));
	                    }
	                }
                }
            }
        }
        // The negate flag passed here decides whether triggered or non-triggered entries count as
        // matches.
        if (peInfos != null && !peInfos.isEmpty()) {
            return checkSymptomState(resourceId, symptomId, symptomRef.getSymptomRef().isNegateCondition(), peInfos, alarms);
        }
        return EvalEnum.FALSE;
    }
    
    /**
     * Correlates a symptom by instance only when its metric key's attribute contains "|" and
     * instanceCorrMap maps that attribute group to true; otherwise it falls back to
     * checkSymptomState. In the instanced case, alarms are grouped by resource group string and
     * handed to correlateInstances, which records them in instanceMap rather than in the alarms
     * list.
     */
    private EvalEnum checkSymptomStateWithInstanceCorrelation(int resourceId, SymptomRefWrapper symptomRef,
			List<IProblemSymptomInfo> alarms, Map<String, Boolean> instanceCorrMap, ResourceCache resourceCache)
	{	
    	if (resourceCache == null) {
    		logger.info("Not decided: local resource cache is null for resourceID:" + resourceId);
    		return EvalEnum.NOT_DECIDED;
    	}
    	
    	String symptomId = symptomRef.getSymptomRef().getRef();
    	
    	// Whether to correlate is taken from instanceCorrMap, not from the definition's
    	// isInstanced flag; a missing definition or metric key leaves it false.
    	boolean symptomInstanced = false;
    	SymptomDefinitionData symptomData = SymptomDefinitionCache.getInstance().getSymptomDefinitionData(symptomId);
    	if (symptomData != null) {
            String attrGrpOnly = null;
            MetricKey symptomMetricKey = symptomData.getMetricKey();
    	    if ( symptomMetricKey != null) {
                attrGrpOnly = getAttributeGroupWithoutName(symptomMetricKey);
                if (instanceCorrMap != null && attrGrpOnly != null) {
                    Boolean sympInstancedFromCorrMap = instanceCorrMap.get(attrGrpOnly);
                    if (sympInstancedFromCorrMap != null) {
                        symptomInstanced = sympInstancedFromCorrMap;
                    }
                }
    	    }
    	}
    	
    	if (!symptomInstanced) {
    		return checkSymptomState(resourceId, symptomRef, alarms, resourceCache);
    	} 
    		
		if (symptomRef.isBadgeSymptom()) {
			String overridenSymptomId = SymptomDefinitionCache.getInstance().getBadgeSymptomRelation(symptomId, resourceCache.getResourceKindKey());
			if (overridenSymptomId != null) {
				if (resourceCache.getSymptomIdsAssigned().contains(overridenSymptomId)) {
					symptomId = overridenSymptomId;
					logger.debug("For resourceId: " + resourceId + " using overriden symptom:" + overridenSymptomId + " in the problem");
				} else {
					logger.debug("For resourceId: " + resourceId + " overriden symptom:" + overridenSymptomId + " is not present. " +
							 "So using " + symptomId + " in the problem");
				}
			}
		}
		// The badge override above may have changed symptomId, so assignment and alarms are looked
		// up for the overriding symptom.
		List<IProblemSymptomInfo> peInfos = null;
    	Map<String, List<IProblemSymptomInfo>> peInfoMap = null;
    	if (resourceCache.getSymptomIdsAssigned().contains(symptomId)) {
    		peInfos = resourceCache.getAllActiveAlarms(symptomId);
    		if (peInfos != null) { 
    			peInfoMap = new HashMap<String, List<IProblemSymptomInfo>> (peInfos.size());
    			for (IProblemSymptomInfo peInfo : peInfos) {
    				String metricGrp = "Default_Key";
    				MetricKey key = peInfo.getMetricKey();
    				if (key != null) {
    					metricGrp = MetricKeyUtil.getResourceGroupStr(key, false);
    					if (metricGrp == null) {
    						metricGrp = "";
    					}
    				}
    				// Example: alarms in groups g1, g1 and g2 give two keys, with g1 holding two
    				// entries. A null group string is stored under "".
    				List<IProblemSymptomInfo> peInfosFromMap = peInfoMap.get(metricGrp);
    				if (peInfosFromMap == null) {
    					peInfosFromMap = new ArrayList<IProblemSymptomInfo>(1);
    				}
    				peInfosFromMap.add(peInfo);
    				peInfoMap.put(metricGrp, peInfosFromMap);
    			}
    			
    		} else {
    			peInfoMap = new HashMap<String, List<IProblemSymptomInfo>> ();
    		}
            
    		// Synthetic non-triggered entries are added per instance group that has none,
    		// mirroring checkSymptomState but keyed in the map.
    		if (symptomRef.getSymptomRef().isNegateCondition()) {
                if (symptomData == null) {
                	logger.warn("Cannot get symptom definition for symptom id " + symptomId);
                    return EvalEnum.NOT_DECIDED;
                }
                
                long currentTime = System.currentTimeMillis();
                if (symptomData.isInstanced()) {
                    
                    MetricKey key = symptomData.getMetricKey();
                    AttributeCacheMap attributes = resourceCache.getAttributeCacheMap();
                    Collection<AttributeCache> atributeCaches = attributes.values();
                    for (AttributeCache attribute : atributeCaches) {
                        if (attribute.getMetricKey().getAttribute().equals(key.getAttribute())) {
                            String metricGrp = MetricKeyUtil.getResourceGroupStr(attribute.getMetricKey(), false);
                            if (metricGrp == null) {
                                metricGrp = "";
                            }
                            if (!peInfoMap.containsKey(metricGrp)) {
                                List<IProblemSymptomInfo> symptomInfoList = new ArrayList<IProblemSymptomInfo>(1);
                                symptomInfoList.add(new NonTriggeredSymptomInfo(symptomId, currentTime, attribute.getMetricKey(), resourceId));
                                peInfoMap.put(metricGrp, symptomInfoList);
                            }
                        }
                    }
                    
                } else {
                    if (peInfos.isEmpty()) {
                        if (symptomData.getMetricKey() == null) {
                            List<IProblemSymptomInfo> symptomInfoList = new ArrayList<IProblemSymptomInfo>(1);
                            symptomInfoList.add(new NonTriggeredSymptomInfo(symptomId, currentTime, null, resourceId));
                            
                            peInfoMap.put("Default_Key", symptomInfoList);
                        } else {
                        	String metricGrp = MetricKeyUtil.getResourceGroupStr(symptomData.getMetricKey(), false);
                        	if (metricGrp == null) {
                        		metricGrp = "";
                        	}
                            List<IProblemSymptomInfo> symptomInfoList = new ArrayList<IProblemSymptomInfo>(1);
                            symptomInfoList.add(new NonTriggeredSymptomInfo(symptomId, currentTime, symptomData.getMetricKey(), resourceId));
                            peInfoMap.put(metricGrp, symptomInfoList);
                        }
                    }
                }
            }
    	}
    	// An empty map, or a symptom not assigned to the resource, gives FALSE.
    	if (peInfoMap != null && !peInfoMap.isEmpty()) {
    		return correlateInstances(resourceId, symptomId, symptomRef.getSymptomRef().isNegateCondition(), peInfoMap);
    	}
   	 	return EvalEnum.FALSE;
    }

	/**
	 * Keeps the entries whose triggered state matches the ref: triggered for a plain ref, not
	 * triggered for a negated one. If any are kept, they are appended and the result is TRUE;
	 * otherwise nothing is appended and the result is FALSE.
	 */
	private EvalEnum checkSymptomState(int resourceId, String symptomId, boolean isNegate, List<IProblemSymptomInfo> peInfos, List<IProblemSymptomInfo> violatingAlarms)
    {
    	EvalEnum inViolation = EvalEnum.TRUE;
    	List<IProblemSymptomInfo> violations = null;
    	for (IProblemSymptomInfo peInfo : peInfos) {
    		if (isNegate && isTriggered(peInfo)) {
    			continue;
    		}
    		if (!isNegate && !isTriggered(peInfo)) {
    			continue;
    		}
    		if (violations == null) {
    			violations = new ArrayList<IProblemSymptomInfo>(1);
    		}
    		violations.add(peInfo);
    		if (logger.isDebugEnabled()) {
    			logger.debug("Symptom State for resourceId:"+ resourceId + " symptomId:" + symptomId + " is true");
    		}
    	}
    	
    	if (violations == null) {
    		inViolation = EvalEnum.FALSE;
    	} else {
    		violatingAlarms.addAll(violations);
    	}
    	return inViolation;
    }
    
    /**
     * Intersects this symptom's instances with those that earlier symptoms of the same attribute
     * group recorded in instanceMap; each group entry is judged by its first info's triggered
     * state. The first symptom of a group stores its matching instances. Later symptoms of that
     * group remove the recorded instances they do not match and append their infos to the
     * survivors. Returns FALSE when nothing matched or nothing survived.
     */
    private EvalEnum correlateInstances(int resourceId, String symptomId, boolean isNegate, Map<String, List<IProblemSymptomInfo>> peInfos) {
    	EvalEnum inViolation = EvalEnum.TRUE;
    	
    	Map<String, List<IProblemSymptomInfo>> metricGrpOnlyMap = new HashMap<String, List<IProblemSymptomInfo>>();
    	Map<String, List<IProblemSymptomInfo>> currentInstanceMap = null;
		String attrGrpOnly = null;
		for (Map.Entry<String, List<IProblemSymptomInfo>> peInfoEntry : peInfos.entrySet()) {
    		List<IProblemSymptomInfo> peInfoList = peInfoEntry.getValue();
    		if (peInfoList.isEmpty()) {
    			continue;
    		}
			if (isNegate && isTriggered(peInfoList.get(0))) {
				continue;
			}
			if (!isNegate && !isTriggered(peInfoList.get(0))) {
				continue;
			}
			MetricKey metricKey = getMetricKey(peInfoList.get(0));
			if (metricKey != null) {
				// The attribute group comes from the first matching entry's metric key only. If
				// instanceMap already holds that group, the scan stops and the recorded map is
				// narrowed instead.
				if (attrGrpOnly == null) {
					attrGrpOnly = getAttributeGroupWithoutName(metricKey);
					currentInstanceMap = instanceMap.get(attrGrpOnly);
					if (currentInstanceMap != null) {
						//break from this loop and go to the loop where we correlate.
						break;
					}
				}
				// Only entries with a metric key are collected, though entries without one still
				// reach the debug log below.
				List<IProblemSymptomInfo> infos = metricGrpOnlyMap.get(peInfoEntry.getKey());
				if (infos == null) {
					infos = new ArrayList<IProblemSymptomInfo>();
					metricGrpOnlyMap.put(peInfoEntry.getKey(), infos);
				}
	    		infos.addAll(peInfoList);
			}
			
			if (logger.isDebugEnabled()) {
	    		logger.debug("Symptom State for resourceId:"+ resourceId + " symptomId:" + symptomId + " metricKey:" + metricKey + " is true");
	    	}
		}
    	
    	assert(attrGrpOnly != null);
    	
    	// With no earlier record for the group, any matching instances become the record for later
    	// symptoms; with none, the result is FALSE.
    	if (currentInstanceMap == null) {
			if (!metricGrpOnlyMap.isEmpty()) {
				instanceMap.put(attrGrpOnly, metricGrpOnlyMap);
			} else {
				inViolation = EvalEnum.FALSE;
			}
    	} else {
    		
    		// The keys are copied so that entries can be removed from currentInstanceMap while
    		// iterating. Example: if g1 and g2 are recorded and this symptom matches only g1, g2
    		// is removed and g1's list gains this symptom's infos.
    		Set<String> validInstances = new HashSet<String>(currentInstanceMap.keySet());
    		for(String instance : validInstances) {
    			List<IProblemSymptomInfo> pes = peInfos.get(instance);
    			if (pes == null || pes.isEmpty()) {
    				currentInstanceMap.remove(instance);
    				continue;
    			}
    			if (isNegate && isTriggered(pes.get(0))) {
    				currentInstanceMap.remove(instance);
    				continue;
    			}
    			
    			if (!isNegate && !isTriggered(pes.get(0))) {
    				currentInstanceMap.remove(instance);
    				continue;
    			}
    			List<IProblemSymptomInfo> list = currentInstanceMap.get(instance);
    			list.addAll(pes);
    		}
    		
    		if (currentInstanceMap.isEmpty()) {
    			inViolation = EvalEnum.FALSE;
    		}
    	}
    	return inViolation;
    }

    private MetricKey getMetricKey(IProblemSymptomInfo peInfo) {
        return peInfo.getMetricKey();
    }
    
    private boolean isTriggered(IProblemSymptomInfo peInfo) {
    	if (peInfo.isTriggered()) {
    		return true;
    	}
	    return false;
    }
    
    /**
     * Returns the attribute up to, but not including, its last "|", or null when it has none.
     * Example: "a|b|c" gives "a|b".
     */
    private String getAttributeGroupWithoutName(MetricKey metricKey)
    {
        String attrGrp = metricKey.getAttribute();
        int index = attrGrp.lastIndexOf("|");
        return (index == -1) ?  null : attrGrp.substring(0, index);
    }

	/**
	 * COUNT and PERCENT use the operand's own operator, which must be non-null and non-zero or an
	 * IllegalStateException is thrown. ANY maps to 1 and ALL to 5, so with getCount, ANY tests
	 * satisfied > 0 and ALL tests satisfied == every resource.
	 */
	static int getOperator(Integer operator, Constants.AggregationTypeEnum aggregation)
    {
		switch (aggregation) {
		case COUNT:
		case PERCENT:
			if (operator != null && operator != 0) {
				return operator;
			} else {
				logger.error("operator can't be null when the aggregation type is COUNT/PERCENT");
				throw new IllegalStateException("operator can't be null when the aggregation type is COUNT/PERCENT");
			}
		case ANY:
			return 1;
		case ALL:
			return 5;
		default:
			logger.error("Invalid aggregation type ");
			throw new IllegalStateException("Invalid aggregation type");
		}
	}

	/**
	 * COUNT truncates the value, so 3.9 becomes 3. PERCENT scales by the resource count, so 25
	 * over 6 resources gives 1.5. ANY gives 0 and ALL gives numOfRes. A null value under COUNT or
	 * PERCENT throws IllegalStateException.
	 */
	static float getCount(Constants.AggregationTypeEnum aggregation, Double value, int numOfRes)
    {
		switch (aggregation) {
		case COUNT:
			if (value != null) {
				return value.intValue();
			} else {
				logger.error("value can't be null when the aggregation type is COUNT");
				throw new IllegalStateException("value can't be null when the aggregation type is COUNT");
			}
		case PERCENT:
			if (value != null) {
				return (float) (((double)(value * numOfRes))/100D);
			} else {
				logger.error("value can't be null when the aggregation type is PERCENT");
				throw new IllegalStateException("value can't be null when the aggregation type is PERCENT");
			}
		case ANY:
			return 0;
		case ALL:
			return numOfRes;
		default:
			logger.error("Invalid aggregation type ");
			throw new IllegalStateException("Invalid aggregation type");
		}
	}

	/**
	 * The satisfied count at which evaluatePopulation may stop early. Example: operator 1 with
	 * count 2 gives 3, since more than 2 means three; operator 2 with count 3 gives 3. Operators 1
	 * and 2 return the whole population size when early termination is off.
	 */
	static int getChkCount(int operator, int count, int numOfRes)
    {
	    switch (operator) {
	    case 1:
	    	if (!global_early_terminate) {
	    		return numOfRes;
	    	}
	        return count + 1;
	    case 2:
		    if (!global_early_terminate) {
	    		return numOfRes;
	    	}
		    return count;
	    case 3:
		   return count;
	    case 4:
	    	return count + 1;
	    case 5:
	    	return count + 1;
	    case 6:
	    	return count + 1;
	    default:
	    	logger.error("Invalid operator in the population condition");
	    	throw new IllegalStateException("Invalid operator in the population condition");
	    }
    }
    
   /**
    * Decides on the satisfied count, then repeats the check as if every not-loaded resource were
    * satisfied; if the two answers differ, it returns NOT_DECIDED. Example: operator 2, count 3, 2
    * satisfied and 1 not loaded gives false then true, so NOT_DECIDED.
    */
   static EvalEnum checkPopulationCondition(int operator, float count, int satisfiedRes, int notLoadedRes)
    {
		EvalEnum result = EvalEnum.FALSE;
		
		boolean currentDecision = checkPopulationConditionInternal(operator, count, satisfiedRes);
		if (currentDecision) {
			result = EvalEnum.TRUE;
		}
		if (notLoadedRes != 0) {
			boolean newDecision = checkPopulationConditionInternal(operator, count, satisfiedRes + notLoadedRes);
			if (currentDecision != newDecision) {
				result = EvalEnum.NOT_DECIDED;
			}
		}
	    return result;
    }

	/**
	 * Operators 1 to 6 compare satisfiedRes with count as >, >=, <, <=, == and !=. Operators 5 and
	 * 6 round the count first, so 2.5 becomes 3. Any other operator is logged and gives false.
	 */
	private static boolean checkPopulationConditionInternal(int operator, float count, int satisfiedRes) {
		switch (operator) {
		case 1:
			return (satisfiedRes > count);
		case 2:
			return (satisfiedRes >= count);
		case 3:
			return (satisfiedRes < count);
		case 4:
			return (satisfiedRes <= count);
		case 5:
			return (satisfiedRes == Math.round(count));
		case 6:
			return (satisfiedRes != Math.round(count));
		default:
			logger.error("Invalid operator in the population condition");
			return false;
		}
	}
}
