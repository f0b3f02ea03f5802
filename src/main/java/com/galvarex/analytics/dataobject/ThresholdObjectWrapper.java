/*
 * Wraps one symptom condition for threshold evaluation. It holds either the resolved
 * SymptomConditionInfo or a symptom definition and policy id pair, which is resolved lazily
 * through SymptomConditionLocalCache on first use. It builds violation events stamped with the
 * condition's severity, wait and cancel cycles, symptom id, KPI flag and default event type.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionLocalCache;

import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class ThresholdObjectWrapper extends BaseThresholdWrapper
{
	private static final long serialVersionUID = -5972380723189388579L;

	private static final Logger logger = Logger.getLogger(ThresholdObjectWrapper.class);
	
	
	/**
	 * Lookup key used while the condition is unresolved; it is cleared once getConditionInfo finds
	 * the condition.
	 */
	private SymptomPolicyInfo symptomPolicyInfo;
	private SymptomConditionInfo conditionInfo;
	protected final boolean isKpi;
	
	protected final int defaultEventType;
	
	/**
	 * Leaves the condition unset and the default event type at 0.
	 */
	public ThresholdObjectWrapper(){
		isKpi = false;
		defaultEventType = 0;
	}
	
	public ThresholdObjectWrapper(SymptomConditionInfo conditionInfo,  boolean kpi)
	{
		this.conditionInfo = conditionInfo;
		this.isKpi = kpi;
		// A wait cycle of exactly 1 gives type 2; any other value, such as 3, gives type 1.
		if(conditionInfo.getWaitCycle() == 1){
		    defaultEventType = 2 ;
		} else {
		    defaultEventType = 1 ;
		}

	}

	public SymptomConditionInfo getConditionInfo()
	{
		// Lazy resolution: if the cache lookup fails, the policy info is kept so a later call can
		// retry.
		if(conditionInfo == null && symptomPolicyInfo != null)
		{
			SymptomConditionInfo condition = SymptomConditionLocalCache.getInstance().getSymptomCondition(symptomPolicyInfo.getSymptomDefId(), symptomPolicyInfo.getPolicyId());
			if(condition != null){
				conditionInfo = condition;
				symptomPolicyInfo = null;
			}
		}
		
		// Throws IllegalStateException instead of returning null when neither source yields a
		// condition.
		if(conditionInfo == null) {
			StringBuilder msg = new StringBuilder("Condition in the threshold wrapper is null. ");
			if(symptomPolicyInfo != null) {
				msg.append(" symptomDefId:" + symptomPolicyInfo.getSymptomDefId() + " policyId:" + symptomPolicyInfo.getPolicyId());
			}
			logger.error(" symptomPolicyInfo and conditionInfo both null in Threshold wrapper");
			logger.error(msg.toString());
			throw new IllegalStateException(msg.toString()); 
		}
		return conditionInfo;
	}
	
	/**
	 * Does not trigger resolution; it returns the id from whichever source is set, or null when
	 * neither is.
	 */
	public String getConditionSymptomDefId() {
		if(conditionInfo != null) {
			return conditionInfo.getSymptomDefId();
		} else  if(symptomPolicyInfo != null) {
			return symptomPolicyInfo.getSymptomDefId();
		}
		return null;
	}

	public void setConditionInfo(SymptomConditionInfo info)
	{
		this.conditionInfo = info;
	}

	public SymptomPolicyInfo getSymptomPolicyInfo()
	{
		return symptomPolicyInfo;
	}

	public void setSymptomPolicyInfo(String symptomdefId, UUID policyId)
	{
		SymptomPolicyInfo info = new SymptomPolicyInfo(symptomdefId, policyId);
		this.symptomPolicyInfo = info;
	}
	
	protected  ValueEvent buildOrUpdateViolationEvent(int eventClass, int eventSubclass)
	{
		// Subclass 0 means no violation, so no event is built.
		if(eventSubclass == 0) return null;
		// only metric alarm (2) and metric analytics (14) event classes are supported
		if(eventClass != 2 && eventClass != 14)
		{
			logger.warn("Invalid event class type");
			return null;
		}

	
		//build a new violation
		ValueEvent event = ValueEvent.createSingleValueEvent(null, eventClass, eventSubclass, null, null,null);		

		// Reads the conditionInfo field directly, so the condition must already be resolved.
		// Criticality is stored as the severity's ordinal.
		event.setCriticality(conditionInfo.getSeverity().ordinal());
		event.setWatchWaitCycle(conditionInfo.getWaitCycle());
		event.setCancelWaitCycle(conditionInfo.getCancelCycle());
		event.setSymptomDefinitionId(conditionInfo.getSymptomDefId());
		if(isKpi) {
			event.setKeyPerformanceIndicator(true);
		}
		event.setType(this.defaultEventType);

		return event;
	}
}
