/*
 * Evaluates string-valued property conditions for one resource and metric key.
 * initializeAlarmCheckers builds one wrapper per string property condition, taken from the local
 * condition cache. checkThreshold runs every wrapper on a new value, passes only the top-ranked
 * resulting event to processEvent, and then updates the composite condition states that
 * initializeCompositeCheckers built. Those states are found by index through
 * getCompositeConditionStateLookup and read through getCompositeConditionState, which turns a
 * violating state into a StringViolation. Both of those methods read conditionStates directly, so
 * initializeCompositeCheckers must have succeeded first.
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
import com.vmware.vcops.common.violation.StringViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.StringCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * An implementation of MetricThresholdManager to handle threshold checks for Properties
 * of string value types.
 *
 *
 */
public class StringPropertyChecker extends MetricThresholdManager {

    private static final long serialVersionUID = -5127701727467616660L;

    /**
     * One wrapper per accepted string condition, or null when none was accepted; rebuilt on every
     * initializeAlarmCheckers call.
     */
    private PropertyCheckerObjectWrapper[] propertyWrappers;
    /**
     * Composite leaf states. The position of each state is the key that
     * getCompositeConditionStateLookup returns and getCompositeConditionState expects.
     */
    private CompositeStringConditionState[] conditionStates = null;

    private final static Logger logger = Logger.getLogger(StringPropertyChecker.class.getName());

    /**
     * Passes the invalid attribute key id to the base class, so getCompositeConditionState reports
     * violations with a null attribute.
     */
    public StringPropertyChecker(final int resourceId, final MetricKey mKey) {
        super(resourceId, CommonConstants.invalidAttrKeyId, mKey);
        eventClass = 14;
    }

    /**
     * Ranks events by highest criticality, then longest threshold string, then smallest threshold
     * hash code, then smallest symptom definition id hash code. An event equal on all four keys
     * replaces the current pick, so the last such event wins. An empty list returns null. Example:
     * two events of criticality 3 with thresholds "up" and "down" give "down", because its length
     * is 4 against 2.
     */
    private ValueEvent chooseHighestEvent(final List<ValueEvent> events) {

        ValueEvent highestEvent = null;
        int maxCriticality = -1;
        int maxThresholdLength = -1;
        int minThresholdHashcode = Integer.MAX_VALUE;
        int minSymptomDefHash = Integer.MAX_VALUE;

        for (final ValueEvent event : events) {

            final int eventCriticality = event.getCriticality();
            final StringViolation violation = (StringViolation) event.getViolation();
            final String eventThreshold = violation.getThreshold();
            final int eventSDefHash = event.getSymptomDefinitionId().hashCode();

            // Skips an event only when it ranks strictly below the current pick on the first key
            // that differs. The -1 and MAX_VALUE starting values let the first event with
            // non-negative criticality pass.
            if ((eventCriticality < maxCriticality) || (eventCriticality == maxCriticality && eventThreshold.length() < maxThresholdLength)
                    || (eventCriticality == maxCriticality && eventThreshold.length() == maxThresholdLength && eventThreshold.hashCode() > minThresholdHashcode)
                    || (eventCriticality == maxCriticality && eventThreshold.length() == maxThresholdLength
                            && eventThreshold.hashCode() == minThresholdHashcode && eventSDefHash > minSymptomDefHash)) {
                continue;
            }

            maxCriticality = eventCriticality;
            maxThresholdLength = eventThreshold.length();
            minThresholdHashcode = eventThreshold.hashCode();
            minSymptomDefHash = eventSDefHash;
            highestEvent = event;
        }

        return highestEvent;
    }

    /**
     * Evaluates every wrapper and collects its event, keeps at most one event through
     * chooseHighestEvent, and then updates composite states with the same value. processEvent is
     * called even when no wrapper produced an event, in which case it gets null.
     */
    @Override
    public void checkThreshold(final long timestamp, final double null_value, final String value, final PredictionsEventInfo newPredictionsEvents, final ObservationList abnormalityData)
            throws Exception {

        final List<ValueEvent> events = new ArrayList<ValueEvent>();
        if (propertyWrappers != null) {
            for (final PropertyCheckerObjectWrapper propertyObjWrap : propertyWrappers) {
                ValueEvent e = null;
                try {
                    // A wrapper that throws IllegalStateException is logged and skipped, and it
                    // does not mark the checker modified.
                    e = propertyObjWrap.check(resourceId, attributeId, timestamp, value, abnormalityData);
                } catch (final IllegalStateException ex) {
                    logger.warn("Threshold wrapper not evaluated ", ex);
                    continue;
                }
                if (e != null) {
                    events.add(e);
                }
                // Runs for each wrapper that evaluated, whether or not it returned an event.
                setModified(true);
            }
        }

        final ValueEvent highestEvent = chooseHighestEvent(events);
        processEvent(highestEvent, timestamp, newPredictionsEvents, getMetricKey());

        checkCompositeViolations(timestamp, value);
    }

    /**
     * Replays a stored violation's value through every wrapper so their internal state catches up.
     * The returned events are discarded, and no abnormality data is passed.
     */
    @Override
    public void checkThresholdWhileLoad(final long timestamp, final Violation violation) throws Exception {
        // The cast runs before the null check on the wrappers, so a non-string violation fails
        // even when there are no wrappers.
        final StringViolation sviolation = (StringViolation) violation;
        if (propertyWrappers == null) {
            return;
        }
        for (final PropertyCheckerObjectWrapper propertyObjWrap : propertyWrappers) {
            try {
                propertyObjWrap.check(resourceId, attributeId, timestamp, sviolation.getValue(), null);
            } catch (final IllegalStateException ex) {
                logger.warn("Threshold wrapper not evaluated ", ex);
            }
        }
    }

    /**
     * Feeds the same timestamp and raw value to each composite state; it does nothing until
     * initializeCompositeCheckers has created the states.
     */
    private void checkCompositeViolations(final long timestamp, final String value) {
        if (conditionStates == null) {
            return;
        }

        for (int i = 0; i < conditionStates.length; i++) {
            final CompositeStringConditionState conditionState = conditionStates[i];
            conditionState.checkViolationState(timestamp, value);
        }
    }

    /**
     * Clears the event held by each wrapper; setWrapperEvent can later reattach a stored event.
     */
    @Override
    public void resetWrapperEvents() {

        if (propertyWrappers != null) {
            for (final StringThresholdObjectWrapper wrapper : propertyWrappers) {
                wrapper.setEvent(null);
            }
        }
    }

    /**
     * The array is sized for all cached conditions, then trimmed to the slots actually filled.
     * Example: with 3 conditions, one of which is not a string property, i ends at 2 and the array
     * is copied down to length 2. Returns true only when at least one wrapper was built; otherwise
     * propertyWrappers stays null.
     */
    @Override
    public boolean initializeAlarmCheckers(final AnalyticsFastLoaderCache cache, final ResourceCache resourceCache, final boolean isProperty) {
        final Collection<SymptomConditionInfo> compositeConditions = getAlarmConditionsFromCache(cache, resourceId, getMetricKey(),
                resourceCache);
        propertyWrappers = null;
        if (compositeConditions != null && !compositeConditions.isEmpty()) {
            propertyWrappers = new PropertyCheckerObjectWrapper[compositeConditions.size()];
            int i = 0;
            // The resource's policy is resolved once and used to look up every condition.
            final UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdForResourceFromCache(resourceId);

            for (final SymptomConditionInfo condition : compositeConditions) {
                final String symptomId = condition.getSymptomDefId();
                final Condition alarmCondition = condition.getCondition();
                if (!validCondition(alarmCondition)) {
                    continue;
                }

                // The wrapper uses the condition stored in the local condition cache for this
                // symptom and policy, not the one returned by the loader cache.
                final SymptomConditionInfo conditionFromCache = SymptomConditionLocalCache.getInstance().getSymptomCondition(symptomId, policyId);
                if (conditionFromCache == null) {
                    logger.error("Condition not applied: condition from local condition cache is null." + " resourceId:" + resourceId + " symptomId:"
                            + symptomId + " policyId:" + policyId);
                    continue;
                }
                final boolean isKpi = isKpiAttribute(resourceCache.resourceUuid, resourceCache.resourceKindKey, conditionFromCache);

                final PropertyCheckerObjectWrapper wrapper = new PropertyCheckerObjectWrapper(conditionFromCache, isKpi);
                propertyWrappers[i++] = wrapper;
            }

            if (i == 0) {
                propertyWrappers = null;
            } else if (propertyWrappers.length > i) {
                propertyWrappers = Arrays.copyOf(propertyWrappers, i);
            }

            return (i > 0);
        }
        return false;
    }

    /**
     * Accepts only PropertyConditions whose value type is STRING. The assert records that such a
     * condition is a StringCondition, which the casts in setWrapperEvent and
     * getCompositeConditionState depend on.
     */
    private boolean validCondition(final Condition alarmCondition) {
        boolean valid = false;
        if (alarmCondition instanceof PropertyCondition) {
            final PropertyCondition pcondition = (PropertyCondition) alarmCondition;
            if (pcondition.getValueType() == Constants.ValueTypeEnum.STRING) {
                valid = true;
            }
        }

        assert (!valid || alarmCondition instanceof StringCondition);
        return valid;
    }

    /**
     * Attaches a stored event to the first wrapper that has the same symptom definition id, a
     * severity ordinal equal to the event criticality, and the same threshold string and operator.
     * It then copies that condition's cancel and wait cycles onto the event. No match leaves every
     * wrapper unchanged.
     */
    @Override
    public void setWrapperEvent(final ValueEvent event) {
        if (propertyWrappers != null) {
            for (final ThresholdObjectWrapper wrapper : propertyWrappers) {
                assert (wrapper instanceof PropertyCheckerObjectWrapper);
                final PropertyCheckerObjectWrapper propWrapper = (PropertyCheckerObjectWrapper) wrapper;
                final SymptomConditionInfo conditionInfo = propWrapper.getConditionInfo();
                // A wrapper whose condition was cleared by fixSymptomConditions ends the search,
                // so wrappers after it are not tried.
                if (conditionInfo == null) {
                    return;
                }

                final StringCondition condition = (StringCondition) propWrapper.getConditionInfo().getCondition();
                final int criticality = event.getCriticality();
                // A missing violation is only logged; the method goes on to cast it and compare
                // its threshold.
                if (event.getViolation() == null) {
                    logger.error("Atleast one violation should be present");
                }
                final Violation violation = event.getViolation();
                assert (violation instanceof StringViolation);
                final StringViolation sviolation = (StringViolation) violation;

                if (event.getSymptomDefinitionId().equals(conditionInfo.getSymptomDefId()) && criticality == conditionInfo.getSeverity().ordinal()
                        && sviolation.getThreshold().equals(condition.getStringValue()) && sviolation.getOperator() == conditionInfo.getCondition().getOperator()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Event " + event.getxAlarmID().getUUID() + " assigned to Object Wrapper in SPC.");
                    }
                    propWrapper.setEvent(event);
                    event.setCancelWaitCycle(conditionInfo.getCancelCycle());
                    event.setWatchWaitCycle(conditionInfo.getWaitCycle());
                    return;
                }
            }
        }
    }

    @Override
    public boolean hasKIConditionBySubClass(final Integer subtype) {
        return false;
    }

    @Override
    public boolean initializeCompositeCheckers(final AnalyticsFastLoaderCache cache, final ResourceCache resourceCache) {
        final Collection<EvaluationPlanLeaf> profileConditionLeafs = getCompositeAlarmConditionLeafs(cache, resourceId, getMetricKey(), resourceCache);
        if (profileConditionLeafs == null || profileConditionLeafs.isEmpty()) {
            return false;
        }

        // An existing array is reused only when its size matches; every slot is overwritten.
        if (conditionStates == null || conditionStates.length != profileConditionLeafs.size()) {
            final int size = profileConditionLeafs.size();
            conditionStates = new CompositeStringConditionState[size];
        }

        // Every state is rebuilt from its leaf, so state from earlier evaluations is not kept. The
        // collection's iteration order fixes each leaf's index.
        int i = 0;
        for (final EvaluationPlanLeaf leafCondition : profileConditionLeafs) {
            conditionStates[i] = new CompositeStringConditionState(leafCondition);
            i++;
        }

        return true;
    }

    @Override
    public boolean getCompositeConditionState(final int key, final List<MetricViolation> violationList) {
        if (key >= conditionStates.length) {
            throw new IllegalArgumentException("Composite condition state does not exist");
        }
        final CompositeStringConditionState conditionState = conditionStates[key];
        if (!conditionState.isInViolation()) {
            return false;
        }

        final Condition condition = conditionState.getConditionInfo().getCondition();
        assert (condition instanceof StringCondition);
        final StringCondition scondition = (StringCondition) condition;

        final StringViolation numViolation = new StringViolation(conditionState.getValue(), condition.getOperator(), scondition.getStringValue(),
                (attributeId == CommonConstants.invalidAttrKeyId) ? null : attributeId, getMetricKey());

        violationList.add(numViolation);

        return true;
    }

    @Override
    public int getCompositeConditionStateLookup(final EvaluationPlanLeaf leaf) {
        for (int i = 0; i < conditionStates.length; i++) {
            if (leaf == conditionStates[i].getEvaluationPlanLeaf()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean hasKICondition() {
        throw new NotImplementedException("hasKICondition not implemented for StringPropertyChecker");
    }

    /**
     * Re-resolves each wrapper's condition from the local condition cache. When the cache has no
     * condition for the wrapper's symptom and policy, the condition is cleared.
     */
    void fixSymptomConditions() {
        if (propertyWrappers != null) {
            for (final PropertyCheckerObjectWrapper wrapper : propertyWrappers) {
                final SymptomConditionInfo oldCondition = wrapper.getConditionInfo();
                final SymptomConditionInfo newCondition = SymptomConditionLocalCache.getInstance().getSymptomCondition(oldCondition.getSymptomDefId(),
                        oldCondition.getPolicyId());
                if (newCondition == null) {
                    logger.error("Could not fix condition: condition from local condition cache is null." + " resourceId:" + resourceId + " symptomId:"
                            + oldCondition.getSymptomDefId() + " policyId:" + oldCondition.getPolicyId());
                    // Keep the symptom and policy ids on the wrapper, then drop the stale condition
                    wrapper.setSymptomPolicyInfo(oldCondition.getSymptomDefId(), oldCondition.getPolicyId());
                    wrapper.setConditionInfo(null);
                } else {
                    wrapper.setConditionInfo(newCondition);
                }
            }
        }

    }

    @Override
    Set<String> getActiveSymptomDefIds(final EventBase e) {

        if (e == null) {
            return Collections.emptySet();
        }

        // propertyWrappers may be null here; it is passed through unchanged to the base class
        // helper.
        return getSatisfiyingSymptomDefIds(e, propertyWrappers);

    }

    @Override
    Set<String> getAllSymptomDefIds() {
        final Set<String> allSymptomIds = new HashSet<String>();
        if (propertyWrappers != null) {
            for (final ThresholdObjectWrapper threshold : propertyWrappers) {
                if (threshold.getConditionSymptomDefId() != null) {
                    allSymptomIds.add(threshold.getConditionSymptomDefId());
                }
            }
        }
        return allSymptomIds;
    }

}
