/*
 * Keeps, for one resource, one comparison symptom checker per symptom definition id, plus an index
 * from metric key to MetricState that routes received and outdated metrics to the checkers whose
 * conditions read that key. preloadThresholdsAndAlarm builds the checkers first and then seeds
 * them with active alarms, either from the loader cache or, through applyPreviousAlarms, from a
 * previous manager. Alarms no checker takes are queued in tobeCancelledAlarms and cancelled at the
 * start of the next checkComparisonSymptoms pass, which then runs every checker. The resource
 * cache reference is transient and is looked up again by resource id when it is null.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.availability.AlarmUtil;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionLocalCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ComparisonSymptomAlarmManager implements Serializable {
	public static final Logger logger = Logger.getLogger(ComparisonSymptomAlarmManager.class);
	
    /**
     * Not serialized; getResourceCache restores it from resourceId when it is null.
     */
    private transient ResourceCache resourceCache;
    private final int resourceId;
    // Key = symptom def Id (String)
    private Map<String, ComparisonSymptomChecker> comparisonSymptomCheckers;
    /**
     * Null until initializeMetricState finds at least one key, which turns both mark methods into
     * no-ops.
     */
    private Map<MetricKey, MetricState> metricState;
    /**
     * Holds alarms no checker accepted; it is set only when non-empty and reset to null once
     * checkComparisonSymptoms has cancelled them.
     */
    private Set<ValueEvent> tobeCancelledAlarms = null;
    

    public ComparisonSymptomAlarmManager(ResourceCache resourceCache) {
        // The id is kept in its own field because the cache reference does not survive
        // serialization.
        resourceId = resourceCache.resourceId;
        this.resourceCache = resourceCache;
    }
    
    private ResourceCache getResourceCache() {
    	if (resourceCache != null)
    		return resourceCache;
    	
    	// A successful lookup is cached in the field; a failed one leaves the field null and
    	// returns null.
    	ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(Integer.valueOf(resourceId));    	
    	if (resCache != null) {
    		resourceCache = resCache;
    	} 
    	
    	return resCache;
    }

    // Loads the comparison conditions and, when there is no previous resource cache, the active alarms from the loader cache.
    boolean preloadThresholdsAndAlarm(AnalyticsFastLoaderCache cache, ResourceCache resourceCache, ResourceCache prevResourceCache) {
        // Both steps OR into retVal, so the result is true if either loaded something; if a step
        // throws, the value accumulated before it is returned.
        boolean retVal = false;

        try {
            // Must run before preloadActiveAlarm, because loadActiveAlarms routes alarms through
            // comparisonSymptomCheckers; with no checkers, every alarm is queued for cancellation.
            retVal |= initializeComparisonAlarmConditions(cache, resourceCache);
            if (retVal && logger.isDebugEnabled())
            	logger.debug("Initialized comparison conditions in comparison symptom alarm manager of resource: " + resourceId);

            // preload active alarms only when there is no previous resource cache
            if (prevResourceCache == null) {
                retVal |= preloadActiveAlarm(cache, resourceCache);
                if (retVal && logger.isDebugEnabled())
                	logger.debug("Loaded active alarms in comparison symptom manager of resource: " + resourceId);
            }

        } catch (Exception e) {
            logger.error("Unable to load thresholds and alarms in comparison symptom manager for resource " + resourceId + ". Message: " + e.getMessage(), e);
        }
        return retVal;
    }

    private boolean preloadActiveAlarm(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
        // The loader cache returns this resource's alarms grouped by symptom definition id.
        Map<String, Set<ValueEvent>> events = cache.getComparisonSymptomAlarmsByResource(resourceId);
		return loadActiveAlarms(events);
	}

	private boolean loadActiveAlarms(Map<String, Set<ValueEvent>> events) {
		// Returns true whenever events is non-empty, even if every alarm ends up queued for
		// cancellation. For example, events {A:{e1}} with no checkers yields tobeCancelledAlarms
		// {e1} and a return of true.
		if (events != null && !events.isEmpty()) {
        	Set<ValueEvent> tobeCancelledAlarms = new HashSet<ValueEvent>();
            for (Map.Entry<String, Set<ValueEvent>> entry : events.entrySet()) {
            	if (comparisonSymptomCheckers == null) {
            		// With no checkers, no symptom can own these alarms, so all of them are queued
            		// to cancel.
            		tobeCancelledAlarms.addAll(entry.getValue());
            		continue;
            	}
            	String symptomDefId = entry.getKey();
            	Set<ValueEvent> alarms = entry.getValue();
            	if (alarms != null && !alarms.isEmpty()) {
            		tobeCancelledAlarms.addAll(setAlarmIntoCheckers(symptomDefId, alarms, resourceCache));
            	}
            }
            
            if (!tobeCancelledAlarms.isEmpty()) {
            	// A new set replaces any set already pending rather than being merged into it.
            	this.tobeCancelledAlarms = tobeCancelledAlarms;
            }
            return true;
		}
		return false;
	}

	private Set<ValueEvent> setAlarmIntoCheckers(String symptomDefId, Set<ValueEvent> alarms, ResourceCache resourceCache) {
		// Returns the alarms to cancel: the whole set when no checker exists for the id, otherwise
		// whatever the checker's setActiveAlarms hands back.
		assert(comparisonSymptomCheckers != null);
		ComparisonSymptomChecker checker = comparisonSymptomCheckers.get(symptomDefId);
	       	if (checker == null) {
	       		// UUIDs are collected only for the warning; alarms without an xAlarmID are left
	       		// out of the log but are still returned for cancellation.
	       		StringBuilder uuids = new StringBuilder();
	       		for (ValueEvent alarm : alarms) {
	       			if (alarm.getxAlarmID() != null) {
	       				uuids.append(alarm.getxAlarmID().getUUID());
	       			}
	       		}
	    		logger.warn("Symptom def id : " + symptomDefId + " may have been deleted, need to cancel alarms:" + uuids.toString());
        		return alarms;
	       	} 
	       	
	       	return checker.setActiveAlarms(resourceId, symptomDefId, alarms, resourceCache);
	}


    // Builds a checker per comparison condition of the resource's symptom definitions and indexes them by metric key.
    private boolean initializeComparisonAlarmConditions(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
        // The policy id selects the policy-specific copy of each condition from
        // SymptomConditionLocalCache.
        UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdForResourceFromCache(resourceId);
	    ArrayList<SymptomDefinitionInfo> symptomInfos = ThresholdManager.getSymptomInfos(cache, resourceCache);
        Collection<SymptomConditionInfo> comparisonConditions = null;

        // The condition list is created only once a definition exists, so both null and empty mean
        // there is nothing to check.
        if (symptomInfos != null) {
            for (int index = 0; index < symptomInfos.size(); index++) {
                SymptomDefinitionInfo symptomInfo = symptomInfos.get(index);
                if (comparisonConditions == null) {
                    comparisonConditions = new ArrayList<SymptomConditionInfo>();
                }
                comparisonConditions.addAll(symptomInfo.getMetricComparisonConditions());
            }
        }

        if (comparisonConditions == null || comparisonConditions.isEmpty()) {
            // Returning here leaves comparisonSymptomCheckers and metricState null, so later
            // check, mark and getActiveAlarms calls do nothing.
            return false;
        }

        // Initialization is expected to run once per manager.
        assert(comparisonSymptomCheckers == null);
        comparisonSymptomCheckers = new HashMap<String, ComparisonSymptomChecker>();
        Map<MetricKey, List<ComparisonSymptomChecker>> instancedMetricMap = new HashMap<MetricKey, List<ComparisonSymptomChecker>>();
        Map<MetricKey, List<ComparisonSymptomChecker>> nonInstancedMetricMap = new HashMap<MetricKey, List<ComparisonSymptomChecker>>();

        for (SymptomConditionInfo comparisonCondition : comparisonConditions) {
            String symptomId = comparisonCondition.getSymptomDefId();
            // The gathered condition supplies only its id; the checker is built from the
            // policy-resolved condition in the local cache, and a symptom missing there is
            // skipped.
            SymptomConditionInfo conditionFromCache = SymptomConditionLocalCache.getInstance().getSymptomCondition(symptomId, policyId);
            if (conditionFromCache == null) {
                logger.error("Condition not applied: condition from local condition cache is null. resourceId:" + resourceId + " symptomId:" + symptomId + " policyId:" + policyId);
                continue;
            }

            ComparisonSymptomChecker checker = comparisonSymptomCheckers.get(conditionFromCache.getSymptomDefId());
            assert(checker == null);

            checker = new ComparisonSymptomChecker(resourceId, conditionFromCache);
            // Indexing comes before registration, so a condition that is neither HT nor property
            // gets no checker.
            boolean added = addToMetricMap(instancedMetricMap, nonInstancedMetricMap, checker, conditionFromCache);

            if (added)
            	comparisonSymptomCheckers.put(conditionFromCache.getSymptomDefId(), checker);
            else
            	logger.error("Symptom def Id:" + conditionFromCache.getSymptomDefId() + " was not loaded into Comparison symptom alarm manager of resoourceId:" + resourceId);
        }
        
        // Runs even when every condition was skipped; both maps are then empty, metricState stays
        // null, and the method still returns true with an empty checker map.
        initializeMetricState(instancedMetricMap, nonInstancedMetricMap);
        return true;
    }

    /**
     * Indexes each checker under two keys. The left key goes into the instanced or non-instanced
     * map according to the condition's isInstanced flag; the target key always goes into the
     * non-instanced map. For example, an instanced HT condition with key K1 and target K2 puts the
     * checker under K1 in the instanced map and under K2 in the non-instanced map.
     */
    private boolean addToMetricMap(Map<MetricKey, List<ComparisonSymptomChecker>> instancedMetricMap, Map<MetricKey,  List<ComparisonSymptomChecker>> nonInstancedMetricMap,  ComparisonSymptomChecker checker, SymptomConditionInfo comparisonCondition) {
    	MetricKey rhs = null;
    	MetricKey lhs = comparisonCondition.getCondition().getKey();

    	// Only HT and property conditions carry a target key; other types return false, and the
    	// caller then skips the checker.
    	com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum type = comparisonCondition.getCondition().getType();

    	if (type == Constants.ConditionTypeEnum.CONDITION_HT) {
			HTCondition htCondition = (HTCondition) comparisonCondition.getCondition();
			rhs = htCondition.getTargetKey();
    	} else if (type == Constants.ConditionTypeEnum.CONDITION_PROPERTY) {
    		PropertyCondition pCondition = ((PropertyCondition)comparisonCondition.getCondition());
    		rhs = pCondition.getTargetKey();
    	} else {
    		logger.error("Comparison symptoms should be either HT or proeprty condition, symptomDefId:" + comparisonCondition.getSymptomDefId());
    		return false;
    	}

    	boolean isInstanced = comparisonCondition.getCondition().isInstanced();
    	if (isInstanced) {
    		addToMap(lhs, instancedMetricMap, checker);
    	} else {
    		addToMap(lhs, nonInstancedMetricMap, checker);
    	}
    	addToMap(rhs, nonInstancedMetricMap, checker);
    	return true;
	}

	private void addToMap(MetricKey key, Map<MetricKey, List<ComparisonSymptomChecker>> metricMap, ComparisonSymptomChecker checker) {
    	// Appends without a duplicate check, so a non-instanced condition whose two keys are equal
    	// lists the checker twice under one key.
    	List<ComparisonSymptomChecker> list = metricMap.get(key);
		if (list == null) {
			list = new ArrayList<ComparisonSymptomChecker>();
			metricMap.put(key, list);
		}
		list.add(checker);
	}

	/**
	 * Merges the two indices into one MetricState per key; a key present in both maps gets a
	 * single state holding both lists.
	 */
	private void initializeMetricState(Map<MetricKey, List<ComparisonSymptomChecker>> instancedMetricMap, Map<MetricKey, List<ComparisonSymptomChecker>> nonInstancedMetricMap) {
		if (instancedMetricMap.isEmpty() && nonInstancedMetricMap.isEmpty()) {
			return;
		}
		
		metricState = new HashMap<MetricKey, MetricState>();
		for (MetricKey key : instancedMetricMap.keySet()) {
			MetricState state = metricState.get(key);
			if (state == null) {
				state = new MetricState();
				metricState.put(key, state);
			}
			List<ComparisonSymptomChecker> list = instancedMetricMap.get(key);
			if (list != null) {
				state.setInstancedCheckers(list);
			}
		}
		
		for (MetricKey key : nonInstancedMetricMap.keySet()) {
			MetricState state = metricState.get(key);
			if (state == null) {
				state = new MetricState();
				metricState.put(key, state);
			}
			List<ComparisonSymptomChecker> list = nonInstancedMetricMap.get(key);
			if (list != null) {
				state.setNonInstancedCheckers(list);
			}
		}
	}

	/**
	 * Routes a received metric to the state for its exact key and, for an instanced metric, also
	 * to the state registered under its attribute key, so one arrival can reach two states.
	 */
	void markMetricReceivedInComparisonSymptom(MetricKey metric, Integer metricId) {
		if (metricState == null)
			return;
		
		MetricState state = metricState.get(metric);
		if (state != null) {
			state.markMetricReceived(metricId, metric);
		}
		
		if (metric.isInstanced()) {
			MetricKey attrKey =  MetricKeyReferences.getMetricKey(metric.getAttribute());
			if (logger.isDebugEnabled()) {
				logger.debug("metric is instanced. metric: " + metric + ", attributeKey: " + attrKey);
			}
	 		// Reuses the variable; the exact-key state has already been notified.
	 		state = metricState.get(attrKey);
			if (state != null) {
				state.markMetricReceived(metricId, metric);
			}
			
		}
	}

	/**
	 * Uses the same routing as markMetricReceivedInComparisonSymptom, but marks the metric
	 * outdated; every call is logged at info level.
	 */
	void markMetricOutdatedInComparisonSymptom(MetricKey metric, Integer metricId) {
		if (metricState == null)
			return;
		
		logger.info("Marking metric: " + metric + " as outdated in resourceId: " +  resourceId);
		
		MetricState state = metricState.get(metric);
		if (state != null) {
			state.markMetricOutdated(metricId, metric);
		}
		
		if (metric.isInstanced()) {
			MetricKey attrKey =  MetricKeyReferences.getMetricKey(metric.getAttribute());
			if (logger.isDebugEnabled()) {
				logger.debug("metric is instanced. metric: " + metric + ", attributeKey: " + attrKey);
			}
	 		state = metricState.get(attrKey);
			if (state != null) {
				state.markMetricOutdated(metricId, metric);
			}
		}
	}

    public void checkComparisonSymptoms(long timestamp, boolean outdatedOnly) {
    	if (tobeCancelledAlarms != null && !tobeCancelledAlarms.isEmpty()) {
    		// Pending cancellations go first, stamped with the resource cache's last timestamp,
    		// and are then dropped so each set is sent only once.
    		AlarmDistributorServer.getInstance().cancelAlarms(tobeCancelledAlarms, getResourceCache().getLastTimestamp());
    		tobeCancelledAlarms = null;
    	}
    	if (comparisonSymptomCheckers == null)
    		return;
    	
        for (ComparisonSymptomChecker checker : comparisonSymptomCheckers.values()) {
        	checker.checkComparisonSymptom(timestamp, outdatedOnly);
        	// Any checker reporting a modification sets the resource cache's change flag; the flag
        	// is not cleared here.
        	if (checker.isModified()) {
        		getResourceCache().setComparisonAlarmMgrChdFlag();
        	}
        }
    }
    
    public void fixSymptomConditions() {
    	if (comparisonSymptomCheckers == null)
    		return;
    	
    	for (ComparisonSymptomChecker checker : comparisonSymptomCheckers.values()) {
        	// Delegates to every checker in turn; does nothing when no checkers were built.
        	checker.fixSymptomConditions();
        }
    }

    /**
     * @param symptomId: the symptomId on which we need to check active alarm.
     *        if null, it means all symptoms.
     */
    public List<IProblemSymptomInfo> getActiveAlarms(String symptomId, SymptomDefinitionData symptomData) {
    	// Returns null, not an empty list, when there are no checkers or no alarm matches. With a
    	// symptomId, only that checker is read, and only events whose definition id equals
    	// symptomId are kept. Without one, every active event with a non-null definition id from
    	// every checker is returned.
    	List<IProblemSymptomInfo> alarms = null;
    	if (comparisonSymptomCheckers == null)
    		return alarms;
    	
    	// get the active alarm for symptom that has the spcified symptomId.
    	if(symptomId != null){
    		ComparisonSymptomChecker checker = comparisonSymptomCheckers.get(symptomId);
    		if (checker != null) {
                List<InstanceComparisonChecker> instanceCheckers = checker.getInstanceCheckers();
                if (instanceCheckers != null) {
                    for (InstanceComparisonChecker instanceChecker : instanceCheckers) {
                        ValueEvent alarm = instanceChecker.getActiveEvent();
                        if (alarm != null && alarm.getSymptomDefinitionId() != null && alarm.getSymptomDefinitionId().equals(symptomId)) {
                            if (alarms == null) {
                                // The initial capacity comes from the first matching checker's
                                // instance count; the list grows past it as needed.
                                alarms = new ArrayList<IProblemSymptomInfo>(instanceCheckers.size());
                            }
                            alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, Collections.singletonList(symptomId), symptomData));
                            
                        }
   	
                    }
                }
            }
    	}
    	else{
            for (ComparisonSymptomChecker checker : comparisonSymptomCheckers.values()) {
            	// get all active alarms on the comparison symptom checker
                List<InstanceComparisonChecker> instanceCheckers = checker.getInstanceCheckers();
                if (instanceCheckers != null) {
                    for (InstanceComparisonChecker instanceChecker : instanceCheckers) {
                        ValueEvent alarm = instanceChecker.getActiveEvent();
                        if (alarm != null && alarm.getSymptomDefinitionId() != null) {
                            if (alarms == null) {
                                // Capacity is sized from whichever checker first yields an alarm;
                                // alarms from later checkers still grow the list.
                                alarms = new ArrayList<IProblemSymptomInfo>(instanceCheckers.size());
                            }
                            alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, Collections.singletonList(alarm.getSymptomDefinitionId()), symptomData));
                            
                        }
   	
                    }
                }
            }
    	}
        return alarms;
    }
    
    public boolean applyPreviousAlarms(ComparisonSymptomAlarmManager prevComparisonSymptomAlarmManager) {
    	Map<String, Set<ValueEvent>> events = new HashMap<String, Set<ValueEvent>>();
        // Expects the previous manager to have built its checkers. Collects each instance
        // checker's active event, grouped by symptom definition id, then replays them through
        // loadActiveAlarms, so each lands on this manager's checker for that id or is queued for
        // cancellation.
        for (Map.Entry<String, ComparisonSymptomChecker> entry : prevComparisonSymptomAlarmManager.comparisonSymptomCheckers.entrySet()) {
        	Set<ValueEvent> eventSet = new HashSet<ValueEvent>();
        	ComparisonSymptomChecker checker = entry.getValue();
        	List<InstanceComparisonChecker> instanceCheckers = checker.getInstanceCheckers();
            if (instanceCheckers != null) {
                for (InstanceComparisonChecker instanceChecker : instanceCheckers) {
                    ValueEvent alarm = instanceChecker.getActiveEvent();
                    if (alarm != null) {
                    	eventSet.add(alarm);
                    }
                }
            }
            // Symptoms with no active event are left out, so loadActiveAlarms sees only non-empty
            // sets.
            if (eventSet != null && !eventSet.isEmpty()) {
            	String symptomDefId = entry.getKey();
            	events.put(symptomDefId, eventSet);
            }
        }
        // Returns false when the previous manager had no active events at all.
        return loadActiveAlarms(events);
	}
}
