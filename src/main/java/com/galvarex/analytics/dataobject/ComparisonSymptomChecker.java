/*
 * Evaluates a comparison symptom for one resource, where a left-hand metric or property is
 * compared against a right-hand operand that is either a constant or another metric. The
 * constructor reads the condition once to build the single shared right-hand operand and the first
 * per-instance checker. When the left key is instanced, further checkers are added lazily as new
 * instance keys arrive or as persisted alarms are reloaded. Received and outdated notifications
 * set flags on the matching operands, and checkComparisonSymptom later reads the right-hand value
 * and passes it to every instance checker. The condition can be dropped and reloaded from the
 * local condition cache by symptom definition and policy ids.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionLocalCache;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ComparisonSymptomChecker implements Serializable {
	public static final Logger logger = Logger
			.getLogger(ComparisonSymptomAlarmManager.class);

	//condition, or the ids used to reload it from the local cache when it is missing
	private SymptomConditionInfo symptomConditionInfo;
	/**
	 * Non-null only while the condition is null after a failed fixSymptomConditions;
	 * getSymptomConditionInfo clears it once a reload succeeds.
	 */
	private SymptomPolicyInfo symptomPolicyInfo;

	private final int resourceId;
	/**
	 * Shared by all instance checkers: its received and outdated flags and metric id are set here,
	 * and its value is read once per check.
	 */
	private ComparisonOperand rhs;
	/**
	 * A mutable ArrayList when the left key is instanced, otherwise an immutable single-element
	 * list; addInstanceChecker decides which.
	 */
	private List<InstanceComparisonChecker> instanceCheckers;

	//left hand side of condition
	private final MetricKey lhsMetricKey;
	private boolean isLhsMetric;
	/**
	 * Cleared in formOperands only when the condition's value type is STRING. It must be settled
	 * before addInstanceChecker runs, because that method picks the operand kind from it.
	 */
	private boolean isNumeric = true;
	private boolean isLHSInstanced;

	/**
	 * Rejects a null condition before any field derived from it is read; the final check guards
	 * against formOperands leaving either side unset.
	 */
	public ComparisonSymptomChecker(int resourceId, SymptomConditionInfo symptomConditionInfo) {
		this.resourceId = resourceId;		

		if (symptomConditionInfo == null) {
			throw new IllegalStateException(" symptomConditionInfo cant be null when creating checker"); 
		}				
		this.symptomConditionInfo = symptomConditionInfo;		
		this.lhsMetricKey = symptomConditionInfo.getCondition().getKey();
		this.isLHSInstanced = symptomConditionInfo.getCondition().isInstanced();

		// Must run after symptomConditionInfo is assigned, because addInstanceChecker reads the
		// symptom definition id through getSymptomConditionInfo.
		formOperands(symptomConditionInfo);

		if (rhs == null || instanceCheckers == null) {
			throw new IllegalStateException(" rhs or instanceCheckers cant be null when creating checker" +
					", rhs:" +rhs +", instanceCheckers:"+instanceCheckers); 
		}

	}

	/**
	 * Any condition type other than CONDITION_HT is cast to PropertyCondition, so an HT condition
	 * gives a metric left side and every other type gives a property left side. A threshold type
	 * of METRIC makes the right side a metric.
	 */
	private void formOperands(SymptomConditionInfo symptomConditionInfo) {
		Constants.ConditionTypeEnum type = symptomConditionInfo.getCondition().getType();
		boolean isLhsMetric;
		MetricKey lhsMetric;
		boolean isRhsMetric;
		MetricKey rhsMetric;

		if (type == Constants.ConditionTypeEnum.CONDITION_HT) {
			HTCondition htCondition = (HTCondition)symptomConditionInfo.getCondition();
			if (htCondition.getValueType() == Constants.ValueTypeEnum.STRING) {
				this.isNumeric = false;
			}
			isLhsMetric = true;
			lhsMetric = htCondition.getKey();
			isRhsMetric = htCondition.getThresholdType() == Constants.ThresholdTypeEnum.METRIC ? true : false;
			rhsMetric = htCondition.getTargetKey();
		} else {
			PropertyCondition pCondition = (PropertyCondition)symptomConditionInfo.getCondition();
			if (pCondition.getValueType() == Constants.ValueTypeEnum.STRING) {
				this.isNumeric = false;
			}
			isLhsMetric = false;
			lhsMetric = pCondition.getKey();
			isRhsMetric = pCondition.getThresholdType() == Constants.ThresholdTypeEnum.METRIC ? true : false;
			rhsMetric = pCondition.getTargetKey();
		}

		this.isLhsMetric = isLhsMetric;

		// isNumeric is already final at this point, so the left checker and the right operand
		// always get the same operand kind.
		if (isNumeric) {
			addInstanceChecker(lhsMetric, isLhsMetric, isRhsMetric);
			this.rhs = createNumericOperand(rhsMetric, isRhsMetric);
		} else {
			addInstanceChecker(lhsMetric, isLhsMetric, isRhsMetric);
			this.rhs = createStringOperand(rhsMetric, isRhsMetric);			
		}
	}

	private void setSymptomPolicyInfo(String symptomdefId, UUID policyId) {
		SymptomPolicyInfo info = new SymptomPolicyInfo(symptomdefId, policyId);
		symptomPolicyInfo = info;
	}

	private ComparisonOperand createStringOperand(MetricKey metric, boolean isMetric) {
		return new StringComparisonOperand(metric, isMetric);
	}

	private ComparisonOperand createNumericOperand(MetricKey metric,
			boolean isMetric) {
		return new NumericComparisonOperand(metric, isMetric);
	}


	/**
	 * One metric can match the right operand and a left operand at the same time, so the two sides
	 * are checked independently. For an instanced left key, an unseen instance that passes
	 * checkLhsMetricMatch gets a new checker that is already marked received. For a non-instanced
	 * key no checker is ever added here.
	 */
	void markOrCreateOnMetricReceived(Integer metricId, MetricKey originalMetric) {
		if (rhs != null) {
			if (originalMetric.equals(rhs.getMetricKey())) {
				rhs.setReceived(true);
				rhs.setMetricId(metricId);

				logger.debug("Marked received for rhs metric: "+originalMetric+" symDefId: "+getSymptomConditionInfo().getSymptomDefId()+" resId: "+this.resourceId);
			}
		}
		if (checkLhsMetricMatch(originalMetric)) { 
			boolean marked = false;
			for (InstanceComparisonChecker checker : this.instanceCheckers) {
				if (checker.getLhs() != null ) {
					if (originalMetric.equals(checker.getLhs().getMetricKey())) {
						checker.getLhs().setReceived(true);
						checker.getLhs().setMetricId(metricId);
						marked = true;
						logger.debug("Marked received for lhs metric: "+originalMetric+" symDefId: "+getSymptomConditionInfo().getSymptomDefId()+" resId: "+this.resourceId);
						break;
					}
				}
			}

			//does not have that metric therefore add it if its an instanced checker
			if (!marked && this.isLHSInstanced) {
				// Reuses the right operand's metric flag so that the new checker has the same
				// threshold type as the first one.
				InstanceComparisonChecker checker = addInstanceChecker(originalMetric, this.isLhsMetric, this.rhs.isMetric());
				checker.getLhs().setReceived(true);
				checker.getLhs().setMetricId(metricId);
				logger.debug("Added a checker and marked received for metric: "+originalMetric+" symDefId: "+getSymptomConditionInfo().getSymptomDefId()+" resId: "+this.resourceId);

			}
		}		
	}

	/**
	 * Matches the exact left key. For an instanced key it also matches any non-aggregate instance
	 * whose attribute equals the left key's string form: with instanced key K, a metric whose
	 * getAttribute() equals K.toString() matches, but its aggregate instance does not.
	 */
	private boolean checkLhsMetricMatch(MetricKey originalMetric) {
		if (this.lhsMetricKey.equals(originalMetric)) {
			return true;
		} else if (!this.isLHSInstanced) {
			return false;
		} else {			
			if (CommonUtils.isAggregateInstance(originalMetric)) {
				return false;
			}
			if (this.lhsMetricKey.toString().equals(originalMetric.getAttribute())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors the received path but never creates a checker, so an outdated instance that has no
	 * checker is ignored.
	 */
	void markOnMetricOutdated(Integer metricId, MetricKey originalMetric) {
		if (rhs != null) {
			if (originalMetric.equals(rhs.getMetricKey())) {
				rhs.setOutdated();
				rhs.setMetricId(metricId);

				logger.debug("Marked outdated for rhs metric: "+originalMetric+" symDefId: "+getSymptomConditionInfo().getSymptomDefId()+" resId: "+this.resourceId);

			}
		}
		if (checkLhsMetricMatch(originalMetric)) {
			for (InstanceComparisonChecker checker : this.instanceCheckers) {
				if (checker.getLhs() != null ) {
					if (originalMetric.equals(checker.getLhs().getMetricKey())) {
						checker.getLhs().setOutdated();
						checker.getLhs().setMetricId(metricId);

						logger.debug("Marked outdated for lhs metric: "+originalMetric+" symDefId: "+getSymptomConditionInfo().getSymptomDefId()+" resId: "+this.resourceId);

						break;
					}
				}
			}
		}		
	}


	/**
	 * Hands persisted alarms back to their checkers and returns the ones to cancel. An alarm is
	 * cancelled when a key is missing, when it has a different rhs key, when it has a different
	 * operator, or when its left key fits no checker and no new checker can be added for it.
	 */
	public Set<ValueEvent> setActiveAlarms(int resourceId, String symptomDefId,
			Set<ValueEvent> alarms, ResourceCache resourceCache) {
		assert alarms != null  && !alarms.isEmpty();
		assert instanceCheckers != null;

		boolean checkerFound;
		if (getSymptomConditionInfo() == null) {
			logger.error("No symptom def exists when loading active alarms for symptomdefId:"+symptomDefId+" and resourceId:"+resourceId);
			return Collections.emptySet();
		}
		Set<ValueEvent> tobeCanceled = new HashSet<ValueEvent>();

		for (ValueEvent alarm: alarms) {
			ComparisonSymptomViolation violation = (ComparisonSymptomViolation)alarm.getViolation();
			MetricKey lhsMetricFromAlarm = violation.getMetricKey();
			MetricKey rhsMetricFromAlarm = violation.getTargetMetricKey();
			if (lhsMetricFromAlarm == null || rhsMetricFromAlarm == null) {
				logger.error("Comparison symptom alarm with either lhs or rhs mertic null. lhs:" +lhsMetricFromAlarm+
						", rhs:"+ rhsMetricFromAlarm +". So unable to load the alarm.It will get cancelled");
				tobeCanceled.add(alarm);
				continue;
			}

			int operatorFromAlarm = violation.getOperator();

			// When the right operand has no metric key, the alarm's target key is not compared
			// against it.
			if (this.rhs.getMetricKey() != null) {
				if (!rhsMetricFromAlarm.equals(this.rhs.getMetricKey())) {
					tobeCanceled.add(alarm);
					continue;
				}
			}

			if (operatorFromAlarm != getSymptomConditionInfo().getCondition().getOperator()) {
				tobeCanceled.add(alarm);
				continue;
			} 

			checkerFound = false;			
			// The loop does not break, so every checker whose key matches receives the alarm. For
			// an instanced key the match can be either exact or by attribute.
			for (InstanceComparisonChecker checker : this.instanceCheckers) {
				if (lhsMetricFromAlarm.equals(checker.getLhsMetricKey()) ||
						(isLHSInstanced && !CommonUtils.isAggregateInstance(lhsMetricFromAlarm) && 
								checker.getLhsMetricKey().toString().equals(lhsMetricFromAlarm.getAttribute()))) {
					checker.setActiveAlarm(alarm, resourceCache);
					checkerFound = true;
				} 
			}//end for loop
			// An unmatched instanced alarm creates its own checker only when its attribute equals
			// the condition's left key string, the same rule that checkLhsMetricMatch applies.
			if (!checkerFound) {//does not have that metric therefore add it if its an instanced checker
				if (this.isLHSInstanced && !CommonUtils.isAggregateInstance(lhsMetricFromAlarm)) {
					if (lhsMetricKey.toString().equals(lhsMetricFromAlarm.getAttribute())) {
						InstanceComparisonChecker checker = addInstanceChecker(lhsMetricFromAlarm,
								this.isLhsMetric, this.rhs.isMetric());
						checker.setActiveAlarm(alarm, resourceCache);
					} else {
						tobeCanceled.add(alarm);
					}
				} else {
					tobeCanceled.add(alarm);
				}
			}
		}//end alarms for loop

		return tobeCanceled;
	}


	/**
	 * Builds the left operand in the kind chosen by isNumeric and registers the checker. For a
	 * non-instanced left key the list is replaced by an immutable singleton, so that branch is
	 * expected to run once, from the constructor.
	 */
	private InstanceComparisonChecker addInstanceChecker(MetricKey lhsMetric, boolean isLhsMetric, 
			boolean isRhsMetric) {
		ComparisonOperand lhs;
		if (isNumeric) {
			lhs = createNumericOperand(lhsMetric, isLhsMetric);
		} else {
			lhs = createStringOperand(lhsMetric, isLhsMetric);
		}

		InstanceComparisonChecker instanceChecker = new InstanceComparisonChecker(
				getSymptomConditionInfo().getSymptomDefId(), this.resourceId, 
				lhs, isLhsMetric, isRhsMetric);

		if (this.isLHSInstanced) {
			if (this.instanceCheckers == null) {
				this.instanceCheckers = new ArrayList<InstanceComparisonChecker>(); //array list for callers to modify underlying list
			}
			this.instanceCheckers.add(instanceChecker);
		} else {
			assert this.instanceCheckers == null;//should only have one
			this.instanceCheckers = Collections.singletonList(instanceChecker);
		}
		return instanceChecker;
	}

	/**
	 * Reads the right value first. If it is absent, every instance checker's active alarm is
	 * cancelled and the right operand is reset to not received, so no instance is evaluated until
	 * the value arrives again. isRhsReceived is captured before that reset and passed on with the
	 * value.
	 */
	public void checkComparisonSymptom(long timestamp, boolean outdatedOnly) {
		//check rhs. if rhs is fine then proceed, else return. Call cancel on all lhs 
		Double rhsVal = null;
		String rhsStrVal = null;		
		boolean isRhsReceived = false;
		isRhsReceived = rhs.isReceived();

		if (isNumeric) {
			// An operand kind that disagrees with isNumeric is logged and the whole check is
			// skipped, without cancelling any alarms.
			if(rhs instanceof StringComparisonOperand) {
				logger.error("Invalid numeric rhs operand. symptomDefId:"+ getSymptomConditionInfo().getSymptomDefId()+
						" not evaluated for resourceId:"+this.resourceId+". rhs metric: "+rhs.getMetricKey());
				return;
			}

			rhsVal = rhs.getValue(this.resourceId);	
			if (rhsVal == null) {
				cancelActiveAlarm(timestamp);
				rhs.setReceived(false);
				return;				
			}
		} else {

			if(rhs instanceof NumericComparisonOperand) {
				logger.error("Invalid string rhs operand. symptomDefId:"+ getSymptomConditionInfo().getSymptomDefId()+
						" not evaluated for resourceId:"+this.resourceId+". rhs metric: "+rhs.getMetricKey());
				return;
			}

			rhsStrVal = rhs.getStringValue(this.resourceId);

			if (rhsStrVal == null) { //outdated or not received
				cancelActiveAlarm(timestamp);
				rhs.setReceived(false);
				return;
			}
		}

		// Exactly one of rhsStrVal and rhsVal is non-null here, chosen by isNumeric.
		for (InstanceComparisonChecker checker : this.instanceCheckers) {
			checker.checkInstanceSymptom(timestamp, rhsStrVal, rhsVal, isNumeric, isRhsReceived, getSymptomConditionInfo(), 
					rhs, outdatedOnly);
		}
	}

	/**
	 * Tolerates a null checker list and asks each checker to cancel its own alarm at the given
	 * timestamp.
	 */
	void cancelActiveAlarm(long timestamp) {
		if (this.instanceCheckers == null) {
			return;
		}
		for (InstanceComparisonChecker checker: this.instanceCheckers) {
			checker.cancelActiveAlarm(timestamp);
		}
	}


	/**
	 * Returns the live list. For an instanced left key callers can modify it; for a non-instanced
	 * key it is immutable.
	 */
	public List<InstanceComparisonChecker> getInstanceCheckers() {
		return instanceCheckers;
	}


	public MetricKey getLhsMetricKey() {
		return lhsMetricKey;
	}


	public boolean isNumeric() {
		return isNumeric;
	}

	public boolean isLHSInstanced() {
		return isLHSInstanced;
	}

	public int getResourceId() {
		return resourceId;
	}

	public boolean isLhsMetric() {
		return isLhsMetric;
	}

	/**
	 * Replaces the condition with the cache's current copy for the same symptom definition and
	 * policy. If the cache has none, the ids are kept in symptomPolicyInfo and the condition is
	 * nulled so that getSymptomConditionInfo can retry later. Operands and checkers built from the
	 * old condition are kept as they are.
	 */
	public void fixSymptomConditions() {
		SymptomConditionInfo oldCondition = getSymptomConditionInfo();
		SymptomConditionInfo newCondition = SymptomConditionLocalCache.getInstance().getSymptomCondition(
				oldCondition.getSymptomDefId(), 
				oldCondition.getPolicyId());  
		if (newCondition == null) {
			logger.error("Could not fix condition:" +
					" condition from local condition cache is null. resourceId:"+this.resourceId +
					" symptomId:"+oldCondition.getSymptomDefId() + " policyId:"+oldCondition.getPolicyId());
			setSymptomPolicyInfo(oldCondition.getSymptomDefId(), oldCondition.getPolicyId());
			this.symptomConditionInfo = null;
			return;
		}
		this.symptomConditionInfo = newCondition;
	}

	/**
	 * Retries the cache lookup lazily when only the ids are held, and drops the ids on success. If
	 * no condition can be found it logs and throws IllegalStateException, so callers never receive
	 * null.
	 */
	private SymptomConditionInfo getSymptomConditionInfo() {
		if (symptomConditionInfo == null) {
			if (symptomPolicyInfo != null) {
				SymptomConditionInfo condition = SymptomConditionLocalCache.getInstance().getSymptomCondition(
						symptomPolicyInfo.getSymptomDefId(), 
						symptomPolicyInfo.getPolicyId());  
				if (condition != null) {
					symptomConditionInfo = condition;
					symptomPolicyInfo = null;
				}
			}
		}
		if (symptomConditionInfo == null) {//really not there
			StringBuilder msg = new StringBuilder("Condition in the Comparison symptom checker is null. ");
			if (symptomPolicyInfo != null) {
				msg.append(" symptomDefId:"+symptomPolicyInfo.getSymptomDefId()+" policyId:"+symptomPolicyInfo.getPolicyId());
			}
			logger.error(" symptomPolicyInfo and conditionInfo both null in Comparison symptom checker");

			logger.error(msg.toString());
			throw new IllegalStateException(msg.toString());
		}
		return symptomConditionInfo;
	}

	/**
	 * True as soon as any instance checker reports a modification; an empty list gives false.
	 */
	public boolean isModified() {
		for (InstanceComparisonChecker checker : this.instanceCheckers) {
			if (checker.isModified()) {
				return true;
			}
		}
		return false;
	}

}
