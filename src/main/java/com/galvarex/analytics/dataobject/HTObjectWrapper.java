/*
 * Evaluates one numeric threshold condition against each observed sample and keeps two counters of
 * consecutive samples that the wait-cycle and cancel-cycle checks compare against limits.
 * checkForViolation compares the value with the condition's operator and threshold, builds or
 * updates an event, and fills in the event's numeric violation details. The increment and reset
 * methods drive the counters, and getValidSubtypes maps the condition's operator to the event
 * subtypes it accepts.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTStringCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.NumericCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class HTObjectWrapper extends
		NumericThresholdObjectWrapper implements Serializable {

	private static final long serialVersionUID = 4241994053319496363L;
	private static final Logger logger = Logger.getLogger(HTObjectWrapper.class);

	/**
	 * Both counters count runs of consecutive samples, because each increment method zeroes the
	 * other counter.
	 */
	private int violationCounter = 0;
	private int inboundCounter = 0;

	public HTObjectWrapper(SymptomConditionInfo conditionInfo, boolean isKpi) {
		super(conditionInfo, isKpi);
	}

	@Override
	protected ValueEvent checkForViolation(long timestamp, double observedValue, int attributeId, MetricKey metricKey) {
		SymptomConditionInfo conditionInfo = getConditionInfo();
		Condition condition = conditionInfo.getCondition();
		assert (condition instanceof NumericCondition);
		NumericCondition ncondition = (NumericCondition) conditionInfo.getCondition();
		// 2 = value event, 14 = property event
		int eventClass = 2;
		if (condition instanceof PropertyCondition) {
			eventClass = 14;
		}

		// A null subclass means the value does not violate the condition, so no event is produced.
		Integer eventSubClass = ViolationChecker.checkForNumericViolation(observedValue, condition.getOperator(), ncondition.getValue());
		if (eventSubClass == null) {
			return null;
		}
		ValueEvent newEvent = this.buildOrUpdateViolationEvent(eventClass, eventSubClass);
		if (newEvent == null) {
			return null;
		}

		// Numeric Condition on numeric HT,
		// Numeric Condition on string HT,
		// Property condition
		if (condition instanceof HTStringCondition) {
			HTStringCondition stringCondition = (HTStringCondition) ncondition;
			// String HT conditions also carry their string value, and both branches pass the
			// invalid attribute id sentinel on as null.
			newEvent.setNumericViolationForStringHT(observedValue, condition.getOperator(), ncondition.getValue(),
					stringCondition.getStringValue(),
					(attributeId == CommonConstants.invalidAttrKeyId)? null: attributeId,
						metricKey);
		}
		else {
			newEvent.setNumericViolation(observedValue, condition.getOperator(), ncondition.getValue(),
					(attributeId == CommonConstants.invalidAttrKeyId)? null: attributeId,
						metricKey);
		}

		return newEvent;
	}

	/**
	 * The inbound, outbound and cancel transitions need no handling here; the counters change only
	 * through the increment and reset methods.
	 */
	@Override
	protected void onInbound() {
		return;
	}

	@Override
	protected void onOutbound() {
		return;
	}

	@Override
	protected void onCancel(ValueEvent event, long timestamp, ObservationList abnormalityData) {
		return;
	}

	public boolean hasKICondition() {
		return isKpi;
	}


	@Override
	public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
		// True once at least wc violating samples have arrived in a row. For example, with wc = 3
		// the third consecutive incrementViolationCounter call makes this true, and any inbound
		// sample in between restarts the count.
		return violationCounter >= wc;
	}

	@Override
	public boolean checkCancelCyle(int cc, long currentTs, int resourceId) {
		return inboundCounter >= cc;
	}

	@Override
	public void incrementViolationCounter(long timestamp) {
		++violationCounter;
		inboundCounter = 0;
	}

	@Override
	public void incrementInboundCounter(long timestamp) {
		violationCounter = 0;
		++inboundCounter;
	}

	@Override
	public String printViolationCounters() {
		return "[violationCounter=" + violationCounter + ", inboundCounter=" + inboundCounter + "]";
	}

	@Override
	public void resetCounters() {
		// A violation counter of 1000 makes checkWaitCycle true for any wait cycle up to 1000
		// without further samples, and the inbound run is cleared.
		violationCounter = 1000;
		inboundCounter = 0;
	}

	public Set<Integer> getValidSubtypes() {
		Condition condition = this.getConditionInfo().getCondition();
		int htCompare = condition.getOperator();
		Set<Integer> validSubtypes = new HashSet<Integer>();
		// An unknown operator id is logged and yields an empty set, so hasKIConditionBySubClass
		// treats it as matching no subtype.
		switch (htCompare) {
		case 1: {
			validSubtypes.add(1);
			break;
		}
		case 2: {
			validSubtypes.add(1);
			validSubtypes.add(15);
			break;
		}
		case 3: {
			validSubtypes.add(2);
			break;
		}
		case 4: {
			validSubtypes.add(2);
			validSubtypes.add(15);
			break;
		}
		case 5: {
			validSubtypes.add(15);
			break;
		}
		case 6: {
			validSubtypes.add(16);
			break;
		}
		default:
			logger.error("Unsupported threshold operator Id: " + htCompare);
			break;
		}
		return validSubtypes;
	}

}
