/*
 * Holds the hard-threshold wrappers and the composite condition states for one resource metric,
 * and evaluates each incoming sample against them. initializeAlarmCheckers builds the wrapper
 * array from the numeric symptom conditions it finds in the caches, and
 * initializeCompositeCheckers builds one composite state per evaluation plan leaf. Until these
 * run, a check has nothing to evaluate. checkThreshold runs every wrapper, picks a single event
 * with chooseHighestEvent, passes it to processEvent and then updates the composite states.
 * setWrapperEvent and resetWrapperEvents attach events to matching wrappers or clear them, and
 * fixSymptomConditions refreshes each wrapper's condition from the local cache.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionLocalCache;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.NumericCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HardThresholdManager extends MetricThresholdManager implements
		Serializable {

	private static final long serialVersionUID = -1345189835957385924L;

	/**
	 * Null when no usable condition was found. Otherwise every slot is filled, because
	 * initializeAlarmCheckers trims the array.
	 */
	private HTObjectWrapper[] thresholds;

	/**
	 * Indexed by the key that getCompositeConditionStateLookup returns and
	 * getCompositeConditionState accepts. Null until initializeCompositeCheckers succeeds.
	 */
	private CompositeNumericConditionState[] conditionStates = null;

	public HardThresholdManager(Integer resourceId, int attributeId, MetricKey metricKey) {
		super(resourceId, attributeId, metricKey);
		// Class 2 is the value the wrappers use for value events.
		eventClass = 2;
	}

	public HardThresholdManager(Integer resourceId, int attributeId, MetricKey metricKey, int eventClass) {
		super(resourceId, attributeId, metricKey);
		this.eventClass = eventClass;
	}

	/**
	 * In case of multiple events the one with the highest criticality is
	 * chosen; ties are broken by the smaller violation size and then by the
	 * lower symptom definition hash.
	 */
	private ValueEvent chooseHighestEvent( List<ValueEvent> events ) {

		// Starting from criticality -1 means the first event with criticality 0 or more is always
		// taken, and an empty list returns null. Example: A (criticality 3, size 5) then B
		// (criticality 3, size 2) makes B replace A because its size is smaller. A later C with
		// criticality 4 wins whatever its size.
		ValueEvent highestEvent = null;
		int maxCriticality = -1;
		double minViolationSize = Integer.MAX_VALUE;
		int minSymptomDefHash = Integer.MAX_VALUE;

		for ( ValueEvent event : events ) {
			int eventCriticality = event.getCriticality();
			// The cast requires each event to carry a NumericViolation; any other violation type
			// throws ClassCastException.
			NumericViolation violation = (NumericViolation) event.getViolation();

			double eventViolationSize = violation.getViolationSize();
			int eventSDefHash = event.getSymptomDefinitionId().hashCode();

			if ( eventCriticality < maxCriticality
				|| eventCriticality == maxCriticality && (
					eventViolationSize > minViolationSize
					|| eventViolationSize == minViolationSize && eventSDefHash > minSymptomDefHash ) ) {
				continue;
			}

			maxCriticality = eventCriticality;
			minViolationSize = eventViolationSize;
			minSymptomDefHash = eventSDefHash;
			highestEvent = event;
		}

		return highestEvent;
	}


	/**
	 * @param newPredictionsEvents
	 * 					holds the events raised by predictions
	 * 					for the same resource
	 */
	@Override
	public void checkThreshold( final long timestamp, final double value, final String strValue,
			final PredictionsEventInfo newPredictionsEvents, ObservationList abnormalityData ) throws Exception {

		// All events created for this resource and sample will be placed in this list
		// I have to choose the most relevant one and feed it into ThresholdManager
		List<ValueEvent> events = new ArrayList<ValueEvent>();

		if ( thresholds != null ) {
			for ( HTObjectWrapper hardThreshold : thresholds ) {
				ValueEvent event = null;
				// A wrapper whose check throws IllegalStateException is logged and skipped, and it
				// does not mark this manager as modified.
				try {
					event = hardThreshold.check(resourceId, attributeId,  getMetricKey(), timestamp, value, strValue, abnormalityData);
				}
				catch( IllegalStateException ex ) {
					logger.warn( "Threshold wrapper not evaluated ", ex );
					continue;
				}

				if ( event != null ) {
					events.add( event );
				}

				// Every wrapper that was evaluated marks the manager as modified, whether or not
				// it raised an event.
				setModified(true);
			}
		}
		ValueEvent highestEvent = chooseHighestEvent(events);
		// processEvent is called even when no wrapper raised an event, in which case it receives
		// null. The composite states are updated afterwards from the same value.
		processEvent(highestEvent, timestamp, newPredictionsEvents, getMetricKey());
		checkCompositeViolations(timestamp, value);
	}


	@Override
	public void checkThresholdWhileLoad(final long timestamp, final Violation violation)
		throws Exception {

		// Replays a stored violation's value through each wrapper during load. The cast requires a
		// NumericViolation, the returned events are ignored, and null is passed for the string
		// value and the abnormality data.
		NumericViolation nviolation = (NumericViolation) violation;

		if ( thresholds != null ) {
			for ( HTObjectWrapper hardThreshold : thresholds ) {
				try {
					hardThreshold.check(resourceId, attributeId,  getMetricKey(), timestamp, nviolation.getValue(), null, null);
				} catch( IllegalStateException ex ) {
					logger.warn( "Threshold wrapper not evaluated ", ex );
				}
			}
		}
	}

	private void checkCompositeViolations(long timestamp, double value) {
		if ( conditionStates == null ) {
			return;
		}
		for ( int i = 0; i < conditionStates.length; ++i ) {
			CompositeNumericConditionState conditionState = conditionStates[i];
			conditionState.checkViolationState(timestamp, value);
			setModified(true);
		}
	}

	@Override
	public boolean initializeAlarmCheckers(AnalyticsFastLoaderCache cache,
			ResourceCache resourceCache, boolean isProperty) {
		// The policy id is looked up once and is used to fetch every condition from the local
		// condition cache.
		UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance()
				.getPolicyIdForResourceFromCache(resourceId);

		Collection<SymptomConditionInfo> profileConditions = getAlarmConditionsFromCache(
				cache, resourceId, getMetricKey(), resourceCache);

		// Clearing first means that an empty or failed initialization leaves no wrappers from an
		// earlier call.
		thresholds = null;
		if (profileConditions != null && !profileConditions.isEmpty()) {
			// The array is sized for every condition, but slots are filled only for valid
			// conditions found in the local cache. Example: with three conditions, where one is a
			// string HT and one is missing from the cache, i ends at 1, the array is trimmed to
			// length 1 and true is returned.
			thresholds = new HTObjectWrapper[profileConditions.size()];

			int i = 0;
			for (SymptomConditionInfo condition : profileConditions) {
				String symptomId = condition.getSymptomDefId();
				Condition alarmCondition = condition.getCondition();

				// I am interested only in Numeric and Property with Numeric value
				if ( validCondition( alarmCondition) ) {
					SymptomConditionInfo conditionFromCache = SymptomConditionLocalCache
							.getInstance().getSymptomCondition(symptomId,
									policyId);
					if ( conditionFromCache == null ) {
						logger.error("Condition not applied: condition from local condition cache is null." +
								" resourceId:" + resourceId +
								" symptomId:" + symptomId + " policyId:" + policyId);
						continue;
					}

					boolean isKpi = isKpiAttribute(resourceCache.resourceUuid,
							resourceCache.resourceKindKey, conditionFromCache);
					HTObjectWrapper wrapper;
					// Property metrics get the property wrapper subtype, so all wrappers share the
					// HTObjectWrapper API used elsewhere in this class.
					if ( isProperty ) {
						wrapper = new PropertyHTObjectWrapper( conditionFromCache, isKpi );
					}
					else {
						wrapper = new HTObjectWrapper( conditionFromCache, isKpi );
					}

					this.thresholds[i++] = wrapper;
				}
			}
			if (i == 0) {
				thresholds = null;
			}
			else if (thresholds.length > i) {
				// re-pack
				thresholds = Arrays.copyOf(thresholds, i);
			}
			return (i > 0);
		}
		return false;
	}

	private boolean validCondition( Condition alarmCondition ) {
		boolean valid = false;

		// Numeric HT conditions and numeric property conditions are accepted. A string HT
		// condition is logged as an error, while a non-numeric property condition or any other
		// condition type is rejected without logging.
		if ( alarmCondition instanceof HTCondition) {
			HTCondition mcondition = (HTCondition) alarmCondition;
			if ( mcondition.getValueType() == Constants.ValueTypeEnum.NUMERIC ) {
				valid = true;
			}
			else {
				logger.error("HT condition with string value type found in evaluation");
			}
		}
		else if ( alarmCondition instanceof PropertyCondition) {
			PropertyCondition pcondition = (PropertyCondition) alarmCondition;
			if ( pcondition.getValueType() == Constants.ValueTypeEnum.NUMERIC ) {
				valid = true;
			}
		}

		if ( valid ) {
			assert ( alarmCondition instanceof NumericCondition );
		}
		return valid;
	}

	@Override
	public boolean hasKICondition() {
		// True if the condition of any wrapper is a KPI.
		if ( thresholds != null ) {
			for( ThresholdObjectWrapper thresholdWrapper : thresholds ) {
				HTObjectWrapper htObjectWrapper = (HTObjectWrapper) thresholdWrapper;
				if ( htObjectWrapper.hasKICondition() ) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void setWrapperEvent( ValueEvent event ) {

		if ( thresholds != null ) {
			for( ThresholdObjectWrapper wrapper : thresholds ) {
				assert ( wrapper instanceof HTObjectWrapper );
				HTObjectWrapper htWrapper = (HTObjectWrapper) wrapper;
				SymptomConditionInfo conditionInfo = htWrapper.getConditionInfo();

				if ( conditionInfo != null ) {
					Condition condition = conditionInfo.getCondition();
					assert ( condition instanceof NumericCondition );
					NumericCondition numericCondition = (NumericCondition) condition;

					int criticality = event.getCriticality();
					// This check sits inside the loop, so a null violation throws only once a
					// wrapper with condition info is reached. With no such wrapper, the event is
					// ignored.
					if ( event.getViolation() == null ) {
						throw new IllegalArgumentException( "Atleast one violation should be present" );
					}
					Violation violation = event.getViolation();
					assert ( violation instanceof NumericViolation );
					NumericViolation nviolation = (NumericViolation) violation;
					// A wrapper matches only when the symptom definition, severity ordinal,
					// threshold and operator all agree, and the threshold is compared with exact
					// double equality. Only the first matching wrapper receives the event, and the
					// event takes that condition's cancel and wait cycles.
					if ( event.getSymptomDefinitionId().equals( conditionInfo.getSymptomDefId() )
						&& criticality == conditionInfo.getSeverity().ordinal()
						&& nviolation.getThreshold() == numericCondition.getValue().doubleValue()
							&& nviolation.getOperator() == condition.getOperator() ) {

						if( logger.isDebugEnabled() && event.getxAlarmID() != null) {
							logger.debug("Event " + event.getxAlarmID().getUUID() + " assigned to Object Wrapper in HTM.");
						}

						htWrapper.setEvent( event );
						setModified(true);
						event.setCancelWaitCycle(conditionInfo.getCancelCycle());
						event.setWatchWaitCycle(conditionInfo.getWaitCycle());
						return;
					}
				}
			}
		}
	}

	@Override
	public void resetWrapperEvents() {

		if ( thresholds != null ) {
			// Detaches the event from every wrapper.
			for( NumericThresholdObjectWrapper wrapper : thresholds ) {
				wrapper.setEvent( null );
			}
		}
	}

	@Override
	public boolean hasKIConditionBySubClass(Integer subtype) {

		if ( thresholds != null ) {
			for( ThresholdObjectWrapper wrapper : thresholds ) {
				if ( wrapper instanceof HTObjectWrapper ) {
					HTObjectWrapper htWrapper = (HTObjectWrapper) wrapper;
					Set<Integer> validSubtypes = htWrapper.getValidSubtypes();
					// A subtype counts only if the wrapper's operator maps to it through
					// getValidSubtypes and the wrapper is a KPI.
					if ( validSubtypes.contains( subtype ) && htWrapper.hasKICondition() ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean hasThresholds() {
		return thresholds != null;
	}

	@Override
	public boolean initializeCompositeCheckers(AnalyticsFastLoaderCache cache,
			ResourceCache resourceCache) {
		Collection<EvaluationPlanLeaf> profileConditionLeafs = getCompositeAlarmConditionLeafs(
				cache, resourceId, getMetricKey(), resourceCache);
		// With no leaves, false is returned and any existing states are kept unchanged.
		if (profileConditionLeafs != null && !profileConditionLeafs.isEmpty()) {
			// An existing array of the same size is reused, and every slot is rebuilt from the current leaves.
			if (conditionStates == null || conditionStates.length != profileConditionLeafs.size()) {
				int size = profileConditionLeafs.size();
				conditionStates = new CompositeNumericConditionState[size];
			}

			int i = 0;
			for (EvaluationPlanLeaf leafCondition : profileConditionLeafs) {

				// Every slot gets a new state, so earlier violation state is not carried over,
				// even when the array is reused.
				conditionStates[i] = new CompositeNumericConditionState(
						leafCondition);
				++i;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean getCompositeConditionState(int key,
			List<MetricViolation> violationList) {
		// Requires initializeCompositeCheckers to have built the states. A key returned by
		// getCompositeConditionStateLookup is within range, but -1 passes this check and then
		// fails with an index exception.
		if ( key >= conditionStates.length ) {
			throw new IllegalArgumentException( "Composite condition state does not exist" );
		}

		CompositeNumericConditionState conditionState = conditionStates[key];
		if ( !conditionState.isInViolation() ) {
			return false;
		}

		Condition condition = conditionState.getConditionInfo().getCondition();
		assert ( condition instanceof NumericCondition );
		NumericCondition ncondition = (NumericCondition) condition;
		// The violation reports the value stored in the state, with null in place of the invalid
		// attribute id.
		NumericViolation numViolation = new NumericViolation(
				conditionState.getValue(), condition.getOperator(),
				ncondition.getValue(), (attributeId == CommonConstants.invalidAttrKeyId)? null: attributeId,
						getMetricKey());
		violationList.add(numViolation);
		return true;
	}

	@Override
	public int getCompositeConditionStateLookup( EvaluationPlanLeaf leaf ) {

		for ( int i = 0; i < conditionStates.length; ++i ) {
			// Leaves are matched by identity, so the caller must pass the same leaf object that
			// was given to initializeCompositeCheckers; -1 means the leaf was not found.
			if ( leaf == conditionStates[i].getEvaluationPlanLeaf() ) {
				return i;
			}
		}
		return -1;
	}


	void fixSymptomConditions() {
		if ( thresholds != null ) {
			for ( HTObjectWrapper wrapper : thresholds ) {
				SymptomConditionInfo oldCondition;
				try {
					oldCondition = wrapper.getConditionInfo();
				} catch (IllegalStateException ex) {
					// Nulled by an earlier run and still missing from the cache: the ids stay for later.
					continue;
				}
				// Looks up a fresh condition by symptom definition id and policy id. On a miss,
				// the ids are stored on the wrapper before its condition is nulled, so a later run
				// can still use them.
				SymptomConditionInfo newCondition =
						SymptomConditionLocalCache.getInstance().getSymptomCondition(oldCondition.getSymptomDefId(), oldCondition.getPolicyId());
				if (newCondition == null) {
					logger.error("Could not fix condition: condition from local condition cache is null." +
							" resourceId:" + resourceId +
							" symptomId:" + oldCondition.getSymptomDefId() + " policyId:" + oldCondition.getPolicyId());
					wrapper.setSymptomPolicyInfo(oldCondition.getSymptomDefId(), oldCondition.getPolicyId());
					wrapper.setConditionInfo(null);
				}
				else {
					wrapper.setConditionInfo(newCondition);
				}

			}
		}
	}

	@Override
	Set<String> getActiveSymptomDefIds( EventBase highestEvent) {

		// Without a highest event there are no active symptom definitions, and the empty set
		// returned is immutable.
		if ( highestEvent == null ) return Collections.emptySet();

		return getSatisfiyingSymptomDefIds( highestEvent, thresholds );
	}

	@Override
	Set<String> getAllSymptomDefIds() {
		Set<String> allSymptomIds = new HashSet<String>();
		if ( thresholds != null ) {
			for( ThresholdObjectWrapper threshold : thresholds ) {
				// Wrappers without a symptom definition id are skipped, and duplicate ids collapse
				// into one entry in the set.
				if ( threshold.getConditionSymptomDefId() != null ) {
					allSymptomIds.add( threshold.getConditionSymptomDefId() );
				}
			}
		}
		return allSymptomIds;
	}
}
