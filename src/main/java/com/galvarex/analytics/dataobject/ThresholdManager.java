/*
 * Keeps the alarm state for one resource: one active ValueEvent, plus a transient flag that
 * reports when that state has changed. The symptom lookups map the resource's assigned symptom ids
 * to definitions. They try the fast loader cache first and fall back to SymptomDefinitionCache,
 * then select conditions by metric key or gather composite conditions and their leaves.
 * processEvent compares a newly computed event with the active one and, when an update is needed,
 * cancels the old alarm and saves the new one through AlarmDistributorServer. The new event
 * becomes active only if saving succeeds. Subclasses supply threshold checking and wrapper
 * handling through the abstract methods, which loadActiveAlarm and cancelAlarm call in a fixed
 * order.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.symptomdef.CompositeSymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.BackingStoreException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public abstract class ThresholdManager implements Serializable
{
	public static enum ThresholdManagerModified {TRUE, FALSE, NULL};
	private static final long serialVersionUID = -6460863744791783599L;
	
	public static final Logger logger = Logger.getLogger(ThresholdManager.class);
    /**
     * Separate logger so that zero-timestamp diagnostics and their stack traces can be routed
     * apart from normal output.
     */
    private static final Logger zeroTimestampTrackingLogger = Logger.getLogger("ZERO_TIMESTAMP_LOGGER");
	/**
	 * The alarm currently open for this manager, or null when none is open; callers should change
	 * it through setActiveEvent so the modified flag follows.
	 */
	protected ValueEvent activeEvent;
	
    /**
     * Used in log messages and as the resource filter when loadActiveAlarm queries the alarm
     * service.
     */
    protected final int resourceId;
    /**
     * Event class passed to the alarm service when loadActiveAlarm looks up the open alarm.
     */
    protected int eventClass;
    
    /**
     * Transient, so a deserialized instance starts at false; it is set to true by the constructor
     * and by every setActiveEvent call.
     */
    private transient boolean modified = false;
    
    public boolean isModified() {
        return modified;
    }
    
    public void setModified(boolean modified) {
    	this.modified = modified;
    }
    
    
    protected ThresholdManager(int resourceId)
    {
    	this.resourceId = resourceId;
    	// A newly built manager reports itself as modified before any event has been processed.
    	this.modified = true;
    }
    
    /**
     * Returns null when getSymptomInfos yields null, that is, when the resource has no kind or no
     * assigned symptoms. Otherwise it returns a possibly empty list of every condition, across all
     * resolved definitions, that refers to metricKey.
     */
    public Collection<SymptomConditionInfo> getAlarmConditionsFromCache(AnalyticsFastLoaderCache cache, int resourceId, MetricKey metricKey, ResourceCache resourceCache) {
		ArrayList <SymptomDefinitionInfo> symptomInfos = getSymptomInfos(cache, resourceCache);
		Collection<SymptomConditionInfo> symptomConditions = null;
		if(symptomInfos !=null)
		{
			symptomConditions = new ArrayList<SymptomConditionInfo>();
			SymptomDefinitionInfo symptomInfo;
	
			for(int index=0;index < symptomInfos.size(); index++)
			{
				symptomInfo= symptomInfos.get(index);
				Collection<SymptomConditionInfo> conditions = symptomInfo.getMetricKeyConditions(metricKey);
				if(!conditions.isEmpty()){
					symptomConditions.addAll(conditions);
				}
			}
		}
		return symptomConditions;
    }

    /**
     * Uses the same null-or-list rule as getAlarmConditionsFromCache, but collects all composite
     * conditions without filtering by metric.
     */
    public Collection<CompositeSymptomConditionInfo> getCompositeAlarmConditionsFromCache(AnalyticsFastLoaderCache cache, int resourceId, ResourceCache resourceCache) {
		ArrayList <SymptomDefinitionInfo> symptomInfos = getSymptomInfos(cache, resourceCache);
		Collection<CompositeSymptomConditionInfo> compositeConditions = null;
		if(symptomInfos != null)
		{
	
			compositeConditions = new ArrayList<CompositeSymptomConditionInfo>();

			for(int index = 0 ; index < symptomInfos.size(); index++)
			{
				SymptomDefinitionInfo symptomInfo = symptomInfos.get(index);
				Collection<CompositeSymptomConditionInfo> compConditions = symptomInfo.getCompositeConditions();
				if(!compConditions.isEmpty()){
					compositeConditions.addAll(compConditions);
				}
			}		
		}
		return compositeConditions;
    }

	/**
	 * Resolves each assigned symptom id separately. Ids found in neither cache are logged and
	 * skipped, so three ids with one unknown give a list of two. The result can be empty, while a
	 * missing kind or empty id set gives null.
	 */
	public static ArrayList<SymptomDefinitionInfo> getSymptomInfos(
			AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
		String resKind = resourceCache.getResourceKind();
		if(resKind == null) {
			return null;
		}
		
		Set<String> symptomIds = resourceCache.getSymptomIdsAssigned();
		if(symptomIds == null || symptomIds.isEmpty()) {
			return null;
		}
		ArrayList <SymptomDefinitionInfo> symptomInfos = new ArrayList<SymptomDefinitionInfo>(symptomIds.size());
		for(String symptomId: symptomIds) {
			SymptomDefinitionInfo sympDefInfo = null;
			// Without a fast loader cache, the lookup goes straight to the shared
			// SymptomDefinitionCache.
			if(cache == null) {
				logger.debug("cache is null, get profile from the SymptomDefinitionCache");
				sympDefInfo = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
			} else {
				//Get symDef info from cache and check if it exists and if it does, return it.
				sympDefInfo = cache.getSymptomDefinitionFromCache(symptomId);
	
				//If symptomDef was not found in cache - look in the regular SymptomDefinitionCache.instance()
				if(sympDefInfo ==null)
				{
					logger.info("sympDefInfo from fast loader cache is null, get profile from the SymptomDefinitionCache. symptomId" + symptomId);
					sympDefInfo = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
				}
			}

			if(sympDefInfo == null) {
				logger.error("Symptom Def info is null for symptom id : " + symptomId);
				continue;
			}
			symptomInfos.add(sympDefInfo);
		}
		// Releases capacity that was reserved for ids that were skipped.
		symptomInfos.trimToSize();
		return symptomInfos;
	}
    /**
     * Returns null when there are no composite conditions at all. When conditions exist but no
     * leaf refers to metricKey, it returns an empty list instead.
     */
    public Collection<EvaluationPlanLeaf> getCompositeAlarmConditionLeafs (AnalyticsFastLoaderCache cache, int resourceId, MetricKey metricKey, ResourceCache resourceCache) {

    	Collection<CompositeSymptomConditionInfo> compositeConditions = getCompositeAlarmConditionsFromCache(cache, resourceId, resourceCache);
    	if ( compositeConditions != null && !compositeConditions.isEmpty() ) {
    	    Collection<EvaluationPlanLeaf> result = new ArrayList<EvaluationPlanLeaf>();
    	    for (CompositeSymptomConditionInfo compositeCondition: compositeConditions) {
	    		result.addAll(compositeCondition.getLeafConditionsByAttribute(metricKey));
	    	}
    	    return result;
    	}
    	return null;
    }
    
    
    
    /**
     * highestEvent only gates the call: a null event, or null or empty thresholds, yields the
     * immutable empty set. Otherwise it returns the symptom ids of the active wrappers, with
     * duplicates merged.
     */
    Set<String> getSatisfiyingSymptomDefIds(final EventBase highestEvent, final ThresholdObjectWrapper[] thresholds) {
    	if(thresholds != null && thresholds.length > 0 && highestEvent != null) {
    		
    		Set<String> satisfiedSymptoms = new HashSet<String>();
    		for(ThresholdObjectWrapper threshold : thresholds) {
    			if(threshold.isThresholdActive()) {
    				satisfiedSymptoms.add(threshold.getConditionSymptomDefId());
    			}
    		}
    		return satisfiedSymptoms;
    	} else {
    		return Collections.emptySet();		
    	}
    }
    
    /**
     * A zero timestamp is only logged; processing still goes ahead with that timestamp.
     */
    protected void processEvent(ValueEvent newEvent, long timestamp, PredictionsEventInfo newPredictionsEvents, MetricKey metricKey) {		
		
		//A timestamp of 0 is never valid here.
		//Log it together with the current stack trace and continue processing.
		if(timestamp == 0L){
			if(newEvent != null){
				zeroTimestampTrackingLogger.error("Timestamp for violation " + newEvent.getViolation() + " on resource " + resourceId + "  is 0.");
			} else { 
				zeroTimestampTrackingLogger.error("Timestamp for resource " + resourceId + ", metric " + metricKey.getMetricName() + " is 0.");
			}
			// The Throwable is never thrown; it is created only to capture the caller's stack
			// trace.
			String stackTrace = ExceptionUtils.getFullStackTrace(new Throwable());
			zeroTimestampTrackingLogger.info("StackTrace: " + stackTrace);
		}
		
		if(ValueEvent.requiresUpdate(activeEvent, newEvent))
		{
			if(activeEvent != null) {
				if(logger.isDebugEnabled()) {
					logger.debug("Cancelling Event. symptomId" + activeEvent.getSymptomDefinitionId());
				}
				// If cancelling fails, activeEvent is left as it was. A successful save of
				// newEvent further down then replaces it anyway.
				if(AlarmDistributorServer.getInstance().cancelAlarm(activeEvent, timestamp)) {
					setActiveEvent(null);
				}
			}
			if(newEvent != null) {
				// A new alarm starts with its start and update dates both equal to the observation
				// timestamp.
				newEvent.setStartDate(timestamp);
				newEvent.setUpdateDate(timestamp);
				AnalyticsEngine.AttrIdOriginType attrIdOriginType = AnalyticsEngine.getAttrIdOriginType(newEvent, null);
				// Without resolved attribute and origin information, the new event is neither
				// saved nor made active.
				if(attrIdOriginType != null) {
					if(logger.isDebugEnabled()) {
						logger.debug("Saving Event. symptomId" + newEvent.getSymptomDefinitionId());
					}
					boolean saved = false;
					// Comparison events also send the target metric key, as a string, and the
					// target attribute id to the distributor.
					if(newEvent.getValueEventType() == CommonConstants.EventTypes.COMPARISONVALUE) {
						saved = AlarmDistributorServer.getInstance().saveComparisonAlarm(newEvent, attrIdOriginType.attributeId, attrIdOriginType.originType, 
								 attrIdOriginType.rkAttrKey,
								 attrIdOriginType.targetMetricKey.toString(), attrIdOriginType.targetAttributeId);
					} else {
						saved = AlarmDistributorServer.getInstance().saveAlarm(newEvent, attrIdOriginType.attributeId, attrIdOriginType.originType, attrIdOriginType.rkAttrKey);
					}
					
					// Only an event that was saved becomes active and is reported to the
					// predictions collector.
					if(saved) {
						setActiveEvent(newEvent);
						if(newPredictionsEvents != null) {
							newPredictionsEvents.addPredictionInfo(newEvent);                            
						}
					}
				}
			}
		} else {
			// No update is needed here, so the active alarm stays in place untouched.
			if(logger.isDebugEnabled() && newEvent != null) {
				logger.debug("Event present. symptomId" + newEvent.getSymptomDefinitionId() + " resourceId:" + resourceId +  " alarmId:" + activeEvent.getxAlarmID());
			}
		}
	}	
	
	/**
	 * Both branches store the argument unchanged, and the flag is raised even when the same event
	 * is set again.
	 */
	public void setActiveEvent(ValueEvent valueEvent)
	{
	    if(valueEvent != null){
            activeEvent = valueEvent;
        } else {
            activeEvent = null;
        }
	    modified = true;
	}

	public ValueEvent getActiveEvent(){
        return activeEvent;
    }
	
	/**
	 * Returns the event's own metric key when present. Otherwise it looks the key up by the 32-bit
	 * attribute id, skipping null and -1 ids. A non-ValueEvent gives null.
	 */
	static MetricKey getMetricKeyFromEvent(EventBase event) {
		MetricKey resultMetricKey = null;  // will return this
		if(event instanceof ValueEvent) {
			resultMetricKey = ((ValueEvent)event).getMetricKey();
			if(resultMetricKey == null ){
	    		Integer metricId = ((ValueEvent) event).getAttrId32();
	    		if(metricId != null && metricId !=-1) 
		    	{
					// get metric Key from the metric key data service.
					IMetricKeyDataService metricKeyDS = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
					resultMetricKey = metricKeyDS.getMetricKeyById(metricId);
				}
			}
		} 
		return resultMetricKey;
	}


	// Modifies active event, clears wrappers
	public boolean cancelAlarm(long cancelTime) throws BackingStoreException {
		// Returns false when no alarm is open. On a successful cancel it clears the active event
		// and the wrappers, then returns true. A failed cancel throws and leaves both untouched.
		if( activeEvent != null) {
			if(AlarmDistributorServer.getInstance().cancelAlarm(activeEvent, cancelTime)) {
				setActiveEvent(null);
				resetWrapperEvents();
			} else {
				throw new BackingStoreException("Unable to cancel alarm by id " + activeEvent.getxAlarmID().getUUID());
			}
			return true;
		} else {
			return false;
		}
	}
	
	// Modifies event, modifies active event
	public boolean loadActiveAlarm(int attributeId, MetricKey metricKey, ResourceCache resCache) throws Exception {		
		// The alarm service is fetched from the Spring container each time, under the bean name
		// alarmShardingClient.
		IAlarmDataService alarmSvc = (IAlarmDataService) SpringService.getInstance().getBean(
				"alarmShardingClient", IAlarmDataService.class);

		// Asks the service for the open alarm on this resource, attribute and event class at the
		// current analytics time, which also cancels any others.
		EventBase event = AlarmDistributorServer.eventFromAlarm(alarmSvc
				.getActiveAlarmCancelOthers(resourceId, attributeId, metricKey,
						eventClass, AnalyticsTimer.getCurrentTimeInMillis()));
		
		// A null or non-value event means no alarm is loaded, and nothing is changed.
		if (!(event instanceof ValueEvent)) {
			return false;
		}
		ValueEvent valueEvent = (ValueEvent) event;

		if (valueEvent != null) 
		{
			// Replays the threshold check using the stored start date and violation before the
			// wrappers and active event are set; subclasses may depend on this order.
			checkThresholdWhileLoad(valueEvent.getStartDate(),
					valueEvent.getViolation());

			setWrapperEvent(valueEvent);
			setActiveEvent(valueEvent);

		}
		return activeEvent != null;
	}
	
	/**
	 * A condition without a metric key is never treated as a KPI.
	 */
	boolean isKpiAttribute(UUID resourceUuid, ResourceKindKey resourceKindKey, SymptomConditionInfo conditionFromCache) {
		MetricKey key = conditionFromCache.getCondition().getKey();
		if(key != null) {
			return isKpiAttribute(resourceUuid, resourceKindKey, key);
		}
		return false;
	}
	
	
	/**
	 * Returns false when the resource has no policy or the policy has no attribute package for the
	 * resource kind. Otherwise the package decides from the key's attribute.
	 */
	boolean isKpiAttribute(UUID resourceUuid, ResourceKindKey resourceKindKey, MetricKey key) {
		PolicyAttributePackageService policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
		UUID policyId = policyAttributePackageService.getResourcePolicyId(resourceUuid);
		if(policyId == null) {
			return false;
		}
		PolicyAttributePackage attributePackage = policyAttributePackageService.getPolicyAttributePackage(policyId, resourceKindKey);
		if(attributePackage == null) {
			return false;
		}
		return attributePackage.isKpi(key.getAttribute());			

	}
	
	abstract Set<String> getActiveSymptomDefIds(EventBase highestEvent);
	abstract Set<String> getAllSymptomDefIds();
	public abstract boolean preloadActiveAlarm(
			AnalyticsFastLoaderCache cache, ResourceCache resourceCache) throws Exception;
	/**
	 * Called by cancelAlarm only after the distributor has confirmed the cancel.
	 */
	public abstract void resetWrapperEvents();
	/**
	 * Called by loadActiveAlarm after checkThresholdWhileLoad and before setActiveEvent.
	 */
	public abstract void setWrapperEvent(ValueEvent valueEvent);
	public abstract void checkThresholdWhileLoad(long timeStamp, Violation violation) throws Exception;
	public abstract void checkThreshold(long observationTime, double observedValue, String selectedValue,
			PredictionsEventInfo newPredictionsEvents, ObservationList addedObservations) throws Exception;
	public abstract boolean loadThresholdsAndAlarm(Boolean forceLoad, ResourceCache resourceCache, boolean checkAlarm);
	public abstract boolean preloadThresholdsAndAlarm(
			AnalyticsFastLoaderCache cache, Boolean forceLoad, ResourceCache resourceCache, boolean checkAlarm);

	public abstract boolean initializeAlarmCheckers(
			AnalyticsFastLoaderCache cache, ResourceCache resourceCache,
			boolean checkAlarm) throws Exception;

	public abstract boolean initializeCompositeCheckers(
			AnalyticsFastLoaderCache cache, ResourceCache resourceCache);

	public abstract boolean hasKIConditionBySubClass(Integer subclass);
	public abstract boolean hasKICondition();
	public abstract boolean getCompositeConditionState(int eventSubclass,
			List<MetricViolation> metricViolations);
	public abstract int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf);  
}
