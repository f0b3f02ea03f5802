/*
 * Evaluates one symptom definition that compares a left-hand operand of a resource against a
 * right-hand value supplied by the caller, and raises or cancels a comparison alarm through the
 * inherited ThresholdManager machinery. checkInstanceSymptom drives each evaluation. It reads the
 * left value and cancels the alarm when that value is missing. It then asks ViolationChecker for a
 * violation subclass, advances one wait/cancel counter for each side that was freshly received,
 * and hands any built event to processEvent. The two counters are shared with setActiveAlarm,
 * which marks both as violating, and with resetWrapperEvents, which clears them.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.common.AlarmLocalizationUtil;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import org.apache.commons.lang.NotImplementedException;

public class InstanceComparisonChecker  extends ThresholdManager  {
	
	/**
	 * Id of the single symptom definition this checker evaluates; getAllSymptomDefIds reports it.
	 */
	private final String symptomDefId;
	private final ComparisonOperand lhs;
	/**
	 * There is one counter per side, so a side only advances its wait/cancel cycle in evaluations
	 * where that side reported a fresh value; the constructor flag tells each counter whether its
	 * side is a metric.
	 */
	private final ComparisonOperandCounter lhsCounter;
	private final ComparisonOperandCounter rhsCounter;
	
	
	 // lhs cannot be null
	public InstanceComparisonChecker(String symptomDefId, int resourceId, ComparisonOperand lhs, boolean isLhsMetric, boolean isRhsMetric) {
		super(resourceId);
		if(lhs == null) {
			throw new IllegalArgumentException("LHS can't be null when creating the Checker");
		}
		// eventClass is inherited and is stamped on every event built by
		// buildOrUpdateViolationEvent.
		this.eventClass = 15;
		
		this.symptomDefId = symptomDefId;
		this.lhs = lhs;
		this.lhsCounter = new ComparisonOperandCounter(isLhsMetric);
		this.rhsCounter = new ComparisonOperandCounter(isRhsMetric);
	}
	
	
	MetricKey getLhsMetricKey() {
		return lhs.getMetricKey();
	}
	
	
	ComparisonOperand getLhs() {
		return lhs;
	}
	
	/**
	 * Restores an alarm that is already open: it becomes the active event and both counters are
	 * marked violating, so their state matches the open alarm.
	 */
	void setActiveAlarm(ValueEvent activeAlarm, ResourceCache resourceCache) {
		setActiveEvent(activeAlarm);
		this.activeEvent = activeAlarm;
		lhsCounter.setViolates(true);
		rhsCounter.setViolates(true);
	}

	/**
	 * Cancels the active alarm through cancelAlarm. Only when something was actually cancelled
	 * does it clear the left operand's received flag and mark this checker modified.
	 */
	public void cancelActiveAlarm(long timestamp) {
		final boolean debugLogOn = logger.isDebugEnabled();
		// The alarm id and symptom id are read before cancelAlarm runs, so both log lines report
		// the event that was active on entry; they stay null when no event is active. The local
		// symptomDefId shadows the field.
		XDBDocumentID alarmId = null;
		String symptomDefId = null;
		if(activeEvent != null) {
			alarmId = activeEvent.getxAlarmID();
			symptomDefId = activeEvent.getSymptomDefinitionId();
		}
		try {
			boolean canceled = cancelAlarm(timestamp);
			if(!canceled)
				return;
			if(lhs != null) {
				lhs.setReceived(false);
			}
			if(debugLogOn) {
				logger.debug("Canceled alarm for resource: " + resourceId + ", alarmId: " + alarmId + ", symptomDefId:" + symptomDefId);
			}
			setModified(true);
		} catch (BackingStoreException e) {
			logger.error("Unable to cancel alarm for resource: " + resourceId + ", alarmId: " + alarmId + ", symptomDefId:" + symptomDefId + ". Message: " + e.getMessage());
			logger.error(e.getMessage(), e);
		}
	}
	
	 @Override
	Set<String> getActiveSymptomDefIds(EventBase event) {
		 if(event != null && event.getSymptomDefinitionId() != null)
			 return Collections.singleton(event.getSymptomDefinitionId());
		 else
			 return Collections.emptySet();
	}
	 /**
	  * The order matters: the missing-value check comes first, then the outdatedOnly exit, then
	  * the freshness check, then violation evaluation and counter updates, and finally event
	  * building.
	  */
	 public void checkInstanceSymptom(long timestamp, String rhsStrVal, Double rhsVal, boolean isNumeric, boolean isRhsReceived, SymptomConditionInfo symptomConditionInfo, ComparisonOperand rhs, boolean outdatedOnly) {
	    	
		 String lhsStrValTemp = null;
	    Double lhsValTemp = null;
	    
	    boolean isLhsReceived = false;
	    // The received flag is read before anything below can reset it, so it reflects the update
	    // that triggered this call.
	    isLhsReceived = lhs.isReceived();
	    
    	// isNumeric picks which accessor of lhs is read. A null left value cancels the alarm and
    	// clears the received flag before returning, so a missing value never leaves an alarm
    	// standing.
    	if(isNumeric) {
    		Double lhsValue = lhs.getValue(resourceId);
    		lhsValTemp = lhsValue;
    		if(lhsValue == null) {
    			cancelActiveAlarm(timestamp);
    			lhs.setReceived(false);
    			return;
    		}
    	} else {
    		String lhsStrValue = lhs.getStringValue(resourceId);
    		lhsStrValTemp = lhsStrValue;
    		if(lhsStrValue == null) {
    			cancelActiveAlarm(timestamp);
    			lhs.setReceived(false);
    			return;
    		}
    	}
    	
    	if(outdatedOnly) { // only the missing-value check is done in this case
    		return;
    	}
    	
    	// When neither side brought a new value, the counters are left untouched, so stale data
    	// cannot advance the wait or cancel cycles.
    	if(!isLhsReceived && !isRhsReceived) {
    		//no metric update / metric outdated
    		return;
    	}
    	
    	// An operator of 0 abandons the evaluation with an error log.
    	int operator = symptomConditionInfo.getCondition().getOperator();
		if(operator == 0) {
			logger.error("Operator null for symptomDefId:" + symptomConditionInfo.getSymptomDefId() + "  resourceId:" +resourceId);
			return;
		}
		
		// A null result means no violation. Any non-null value serves both as the violation flag
		// for the counters and as the event subclass.
		Integer currViolation = null;
		
		if(isNumeric) {
			currViolation = ViolationChecker.checkForNumericViolation(lhsValTemp, operator, rhsVal);
		} else {
			currViolation = ViolationChecker.checkForStringViolation(lhsStrValTemp, operator, rhsStrVal);
		}
		// Only a side that was received counts this cycle; when both sides arrive together, each
		// counter advances once.
		if(isLhsReceived) {
			lhsCounter.checkWaitAndCancelCycle(symptomConditionInfo.getWaitCycle(), symptomConditionInfo.getCancelCycle(), (currViolation != null), timestamp, this.resourceId);
			setModified(true);
		}
		if(isRhsReceived) {
			rhsCounter.checkWaitAndCancelCycle(symptomConditionInfo.getWaitCycle(), symptomConditionInfo.getCancelCycle(), (currViolation != null), timestamp, this.resourceId);
			setModified(true);
		}
	
		// The result is null when there is no violation or neither counter is violating. Otherwise
		// the event is filled with both operands' values, ids and keys, and only then is its
		// notification message formatted from class, subclass, violation and message info.
		ValueEvent event = buildOrUpdateViolationEvent(currViolation, timestamp, isNumeric, symptomConditionInfo);
		if(event != null) {
			if(isNumeric) {
				event.setNumericComparisonSymptomViolation(lhsValTemp, lhs.metricId, lhs.metricKey, operator, rhsVal, rhs.metricId, rhs.metricKey);
			} else {
				event.setStringComparisonSymptomViolation(lhsStrValTemp, lhs.metricId, lhs.metricKey, operator, rhsStrVal, rhs.metricId, rhs.metricKey);
			}
			String msg = AlarmLocalizationUtil.formatShortAlarmMessage(event.getEventClass(), event.getEventSubclass(), event.getViolation(), event.getMessageInfo());
			event.setNotificationMessage(msg);
		}
		
		// processEvent is called even when event is null, and the null is passed on to it.
		processEvent(event, timestamp, null, null);
		
		
	 }
	 
	 
	    /**
	     * Builds a new comparison ValueEvent on every call, using eventSubclass as the subclass
	     * and taking severity, wait and cancel cycles and the definition id from the symptom
	     * condition.
	     */
	    private ValueEvent buildOrUpdateViolationEvent(Integer eventSubclass, long timestamp,
	    		boolean isNumeric, SymptomConditionInfo symptomConditionInfo ) {
	       	if(eventSubclass == null) {
	       		return null;
	       	}
	    	if(!lhsCounter.isViolates() && !rhsCounter.isViolates()) {
	    		return null;
	    	}
	    	
	    	ValueEvent event = ValueEvent.createComparisonValueEvent(resourceId, eventClass, eventSubclass, timestamp, null, true);
	    	
	    	event.setUpdateDate(timestamp);
	    	event.setCriticality(symptomConditionInfo.getSeverity().ordinal());
	    	event.setWatchWaitCycle(symptomConditionInfo.getWaitCycle());
	    	event.setCancelWaitCycle(symptomConditionInfo.getCancelCycle());
	    	event.setSymptomDefinitionId(symptomConditionInfo.getSymptomDefId());        	

	    	//Event type depends on the wait cycle
	    	int defaultEventType;
	    	// For example, a wait cycle of 1 gives type 2, and a wait cycle of 3 gives type 1.
	    	if (symptomConditionInfo.getWaitCycle() == 1) {
	    	    defaultEventType = 2;
	    	} else {
	    	    defaultEventType = 1; 
	    	}
            event.setType(defaultEventType);
	    	return event;
	    }
	    
	    
	    @Override
	    public String toString() {
	    	return "InstanceComparisonChecker [lhs=" + lhs + "]";
	    }

		@Override
		public boolean loadThresholdsAndAlarm(Boolean dtEnabled, ResourceCache resourceCache, boolean isProperty) {
			throw new NotImplementedException("loadThresholdsAndAlarm not implemented for InstanceComparisonChecker");
		}

		@Override
		public boolean preloadThresholdsAndAlarm(AnalyticsFastLoaderCache cache,
                Boolean dtEnabled, ResourceCache resourceCache,
                boolean isProperty) {
			throw new NotImplementedException("preloadThresholdsAndAlarm not implemented for InstanceComparisonChecker");
		}
		
		
		
		@Override
		Set<String> getAllSymptomDefIds() {
			// Returns a new mutable set holding only symptomDefId, so callers can change it
			// without affecting this checker.
			Set<String> set = new HashSet<String>();
			set.add(symptomDefId);		
			return set;
		}



		@Override
		public void checkThresholdWhileLoad(long timestamp, Violation violation) throws Exception{
			throw new NotImplementedException("checkThresholdWhileLoad not implemented for InstanceComparisonChecker");
			
		}



		@Override
		public void checkThreshold(long timestamp, double value, String strValue,
				PredictionsEventInfo newPredictionsEvents,
				ObservationList abnormalityData) throws Exception {
			throw new NotImplementedException("checkThreshold not implemented for InstanceComparisonChecker");
		}

		@Override
		public boolean preloadActiveAlarm(AnalyticsFastLoaderCache cache,
				ResourceCache resCache) throws Exception {
			throw new NotImplementedException("preloadActiveAlarm not implemented for InstanceComparisonChecker");
		}

		@Override
		public void setWrapperEvent(ValueEvent wrapperEvent) {
			throw new NotImplementedException("setWrapperEvent not implemented for InstanceComparisonChecker");
		}


		@Override
		public boolean initializeAlarmCheckers( AnalyticsFastLoaderCache cache, ResourceCache resourceCache, boolean isProperty ) throws Exception {
			throw new NotImplementedException("initializeAlarmCheckers not implemented for InstanceComparisonChecker");
        }
		
		
        @Override
		public boolean initializeCompositeCheckers( AnalyticsFastLoaderCache cache, ResourceCache resourceCache ) {
			throw new NotImplementedException("initializeCompositeCheckers not implemented for InstanceComparisonChecker");
        }
        
        
        /**
         * Puts both counters back to not violating and resets their counts.
         */
        @Override
        public void resetWrapperEvents() {
            if ( lhsCounter != null ) {
                lhsCounter.setViolates(false);
                lhsCounter.resetCounters();
            }
            
            if (  rhsCounter != null ) {
                rhsCounter.setViolates(false);
                rhsCounter.resetCounters();
            }
            
        }

		@Override
		public boolean hasKIConditionBySubClass( Integer subtype ) {
			throw new NotImplementedException("hasKIConditionBySubClass not implemented for InstanceComparisonChecker");
		}

		@Override
		public boolean hasKICondition() {
			throw new NotImplementedException("hasKICondition not implemented for InstanceComparisonChecker");
		}
		
		@Override
		public boolean getCompositeConditionState( int wildVal, List<MetricViolation> familyViolationList ) {
			throw new NotImplementedException("getCompositeConditionState not implemented for InstanceComparisonChecker");
		}
		
		@Override
		public int getCompositeConditionStateLookup(EvaluationPlanLeaf node) {
			throw new NotImplementedException("getCompositeConditionStateLookup not implemented for InstanceComparisonChecker");
		}
}
