/*
 * Sorts the symptom states of one SymptomDefinitionData into kinds when constructed and keeps them
 * for lookups during evaluation. Event conditions, keyless composite and population conditions,
 * static-threshold keyed conditions indexed by metric key, and non-static HT or property
 * conditions each go into their own collection, while smart-threshold conditions only set a flag.
 * Along the way it records the property keys that property-based conditions need, and marks the
 * definition when an indexed key is the compliance badge metric. Each collection is created only
 * when first needed, and every getter except getMetricKeyConditions() turns a missing collection
 * into an empty one.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.EventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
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

import org.apache.log4j.Logger;

/**
 * Holds the conditions of a symptom definition, indexed by kind of condition.
 */
public class SymptomDefinitionInfo implements Serializable {
    public static final Logger logger = Logger.getLogger(SymptomDefinitionInfo.class);

    // special indexing of ordinary conditions

    /**
     * This map provides rapid access to symptom conditions that a provided in every
     * sample for a given metric key. It is keyed by the condition's metric key, and
     * stores references to all conditions that are evaluated for the key.
     */
    private Map<MetricKey, Set<SymptomConditionInfo>> metricKeyConditions = null;

    /**
     * Elements are CompositeSymptomConditionInfo objects built from the whole symptom state.
     */
    private List<CompositeSymptomConditionInfo> compositeConditions = null;

    private List<SymptomConditionInfo> populationConditions = null;

    private List<SymptomConditionInfo> eventConditions = null;

    /**
     * Property keys with their value types; the HashSet drops repeats according to
     * LoaderPropertyData's equality.
     */
    private Set<LoaderPropertyData> properties = null;

    /**
     * Set for smart-threshold states, which are not stored in any collection.
     */
    private boolean hasSmartThresholdCondition = false;

    private SymptomDefinitionData symptomDefinition;

    private boolean complianceSymptomDef = false;

    /**
     * Resolved once at class load and compared against each key added to the metric-key index.
     */
    private final static MetricKey compliance = MetricKeyReferences.getMetricKey(Badge.COMPLIANCE.getMetricKey());

    /**
     * Keyed HT or property conditions whose threshold type is neither null nor STATIC.
     */
    private List<SymptomConditionInfo> metricComparisonConditions = null;

    public SymptomDefinitionInfo(final SymptomDefinitionData symptomDefinition) {
        assert symptomDefinition != null;
        this.symptomDefinition = symptomDefinition;
        // Branch order matters: the event check comes first by type, and the smart-threshold check
        // precedes the key check, so a smart-threshold state with a key is still only flagged. A
        // keyless state that is neither composite nor population matches no inner branch and is
        // not stored.
        for (final SymptomState symptomState : symptomDefinition.getSymptomStates()) {
            Condition condition = symptomState.getCondition();
            if (condition instanceof EventCondition) {
                addToEventConditions(symptomState, symptomDefinition);
            } else if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_ST) {
                // ST conditions are not loaded, only flagged
                hasSmartThresholdCondition = true;
            } else if (condition.getKey() == null) {
                if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_COMPOSITE) {
                    addToCompositeConditions(symptomState, symptomDefinition);
                } else if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_POPULATION) {
                    addToPopulationConditions(symptomState, symptomDefinition);
                }
            } else {
                // Keyed conditions that are neither HT nor property keep this STATIC default and
                // so always go to the metric-key index.
                Constants.ThresholdTypeEnum thrType = Constants.ThresholdTypeEnum.STATIC;
                if (condition instanceof HTCondition || condition instanceof PropertyCondition) {
                    if (condition instanceof HTCondition) {
                        final HTCondition ht = (HTCondition) condition;
                        thrType = ht.getThresholdType();
                    } else {
                        final PropertyCondition pr = (PropertyCondition) condition;
                        thrType = pr.getThresholdType();
                    }
                }
                // A null threshold type is treated the same as STATIC.
                if ((thrType == null) || (thrType == Constants.ThresholdTypeEnum.STATIC)) {
                    addToMetricKeyConditions(symptomState, symptomDefinition);
                } else {
                    // HT or Property with a non-static threshold
                    addToMetricComparisonConditions(symptomState, symptomDefinition);
                }
            }
        }
    }

    /**
     * Conditions other than HT or property are logged and not stored.
     */
    private void addToMetricComparisonConditions(final SymptomState symptomState, final SymptomDefinitionData symptomDefinition) {
        final Condition condition = symptomState.getCondition();
        Constants.ThresholdTypeEnum thrType = null;
        if ((condition.getType() != Constants.ConditionTypeEnum.CONDITION_HT) &&
                (condition.getType() != Constants.ConditionTypeEnum.CONDITION_PROPERTY)) {
            logger.error("Comparison symptoms can be either HT or property type. type:" + condition.getType()
                    + "SymptomDefId: " + symptomDefinition.getId()
                    + ". This symptom def is not loaded into metricComparisonConditions.");
            return;
        }
        if (metricComparisonConditions == null) {
            metricComparisonConditions = new ArrayList<SymptomConditionInfo>();
        }
        final SymptomConditionInfo conditionInfo = createSymptomConditionInfo(symptomState, symptomDefinition);
        metricComparisonConditions.add(conditionInfo);
        if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_HT) {
            final HTCondition htcondition = (HTCondition) condition;
            thrType = htcondition.getThresholdType();
            // For HT only the target key is registered as a property, and only when the threshold
            // comes from a property; the HT's own key is read as a metric.
            if (thrType == Constants.ThresholdTypeEnum.PROPERTY) {
                addProperties(htcondition.getTargetKey(), htcondition.getValueType());
            }
        } else
        // property condition
        if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_PROPERTY) {
            final PropertyCondition pcondition = (PropertyCondition) condition;
            // A property condition's own key is always registered; with a PROPERTY threshold its
            // target key is registered too, giving two entries with the same value type.
            addProperties(pcondition.getKey(), pcondition.getValueType());
            thrType = pcondition.getThresholdType();
            if (thrType == Constants.ThresholdTypeEnum.PROPERTY) {
                addProperties(pcondition.getTargetKey(), pcondition.getValueType());
            }
        } else {
            logger.error("Comparison symptoms can be either HT or property type. type:" + condition.getType()
                    + "SymptomDefId: " + symptomDefinition.getId());
        }
    }

    public List<SymptomConditionInfo> getMetricComparisonConditions() {
        if (metricComparisonConditions == null) {
            return Collections.emptyList();
        }
        return metricComparisonConditions;
    }

    public boolean hasSmartThresholdCondition() {
        return hasSmartThresholdCondition;
    }

    public SymptomDefinitionData getSymptomDefinition() {
        return symptomDefinition;
    }

    /**
     * Conditions are categorized by their evaluation conditions, then indexed by metric key, for fast retrieval.
     * "Ordinary" conditions are those without something more exotic - like generated data, consecutive observation
     * evaluations, or potentially evaluated against many sets (population conditions).
     * In short, this will house any condition that can easily be evaluated with a given sample of metric data.
     */
    private void addToMetricKeyConditions(final SymptomState symptomState, final SymptomDefinitionData symptomDefinition) {
        if (metricKeyConditions == null) {
            metricKeyConditions = new HashMap<MetricKey, Set<SymptomConditionInfo>>();
        }
        final SymptomConditionInfo conditionInfo = createSymptomConditionInfo(symptomState, symptomDefinition);
        // The key is read from the built info, not from the state, because SymptomConditionInfo
        // may have replaced an instanced key with its attribute key; such a condition is filed
        // under the attribute key.
        final MetricKey metricKey =
                conditionInfo.getCondition().getKey();
        assert (metricKey != null);

        Set<SymptomConditionInfo> conditionSet = metricKeyConditions.get(metricKey);
        if (conditionSet == null) {
            conditionSet = new HashSet<SymptomConditionInfo>();
            metricKeyConditions.put(metricKey, conditionSet);
        }
        // Set semantics drop a second condition equal by SymptomConditionInfo.equals, which
        // ignores the name.
        conditionSet.add(conditionInfo);
        // some times PROPERTY type of metrics are used as metric keys, if they are in the metric map as well the below code should
        // be harmless
        final Condition condition = symptomState.getCondition();
        if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_PROPERTY) {
            final PropertyCondition pcondition = (PropertyCondition) condition;
            addProperties(metricKey, pcondition.getValueType());
        }

        // The compliance flag is only set on this path, not for comparison, population, composite
        // or event conditions.
        if (compliance.equals(metricKey)) {
            complianceSymptomDef = true;
        }
    }

    private void addProperties(final MetricKey metricKey, final Constants.ValueTypeEnum type) {
        if (properties == null) {
            properties = new HashSet<LoaderPropertyData>();
        }
        // A new LoaderPropertyData is built on each call; repeats collapse in the set.
        properties.add(new LoaderPropertyData(metricKey, type));
    }

    private void addToCompositeConditions(final SymptomState symptomState, final SymptomDefinitionData symptomDefinition) {
        if (compositeConditions == null) {
            compositeConditions = new ArrayList<CompositeSymptomConditionInfo>();
        }
        final Condition condition = symptomState.getCondition();
        assert (condition.getType() == Constants.ConditionTypeEnum.CONDITION_COMPOSITE);

        CompositeSymptomConditionInfo conditionInfo = null;
        // Only composite creation failures are caught, logged and skipped; exceptions while
        // building other kinds, such as IllegalStateException from SymptomConditionInfo, leave
        // this constructor.
        try {
            conditionInfo = (CompositeSymptomConditionInfo) createSymptomConditionInfo(symptomState, symptomDefinition);
        } catch (final Exception e) {
            // log and skip this condition
            logger.error("Error creating compositeSymptomConditionInfo for condition in symptom defintion:"
                    + symptomDefinition.getUniqueKey() + " Message:" + e);
            return;
        }
        if (conditionInfo != null) {
            compositeConditions.add(conditionInfo);
        }
    }

    private void addToPopulationConditions(final SymptomState symptomState, final SymptomDefinitionData symptomDefinition) {
        if (populationConditions == null) {
            populationConditions = new ArrayList<SymptomConditionInfo>();
        }
        final Condition condition = symptomState.getCondition();
        assert (condition.getType() == Constants.ConditionTypeEnum.CONDITION_POPULATION);
        final SymptomConditionInfo conditionInfo = createSymptomConditionInfo(symptomState, symptomDefinition);
        populationConditions.add(conditionInfo);
    }

    private void addToEventConditions(final SymptomState symptomState, final SymptomDefinitionData symptomDefinition) {
        if (eventConditions == null) {
            eventConditions = new ArrayList<SymptomConditionInfo>();
        }
        final Condition condition = symptomState.getCondition();
        assert ((condition instanceof EventCondition) == true);
        final SymptomConditionInfo conditionInfo = createSymptomConditionInfo(symptomState, symptomDefinition);
        eventConditions.add(conditionInfo);
    }

    public Collection<LoaderPropertyData> getRuleProperties() {
        if (properties == null) {
            return Collections.emptyList();
        }
        return properties;
    }

    private SymptomConditionInfo createSymptomConditionInfo(final SymptomState symptomState,
            final SymptomDefinitionData symptomDefinition) {
        final Condition condition = symptomState.getCondition();
        // Composite conditions receive the whole symptom state; all other kinds receive the
        // condition and severity taken from it.
        if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_COMPOSITE) {
            return new CompositeSymptomConditionInfo(symptomState, symptomDefinition.getUniqueKey(),
                    symptomDefinition.getName(), symptomDefinition.getWaitCycle(), symptomDefinition.getCancelCycle());
        }
        return new SymptomConditionInfo(symptomState.getCondition(), symptomState.getSeverity(),
                symptomDefinition.getUniqueKey(), symptomDefinition.getName(), symptomDefinition.getWaitCycle(),
                symptomDefinition.getCancelCycle());
    }

    /* Provides all the conditions for a metricKey
     * 1. Lookup attribute condition
     * 2. if the resource is instanced && the metric key coming was instanced && metricKey instance was not aggregate,
     *    also add the conditions of the attribute key
     */
    public Collection<SymptomConditionInfo> getMetricKeyConditions(final MetricKey metricKey) {
        if (metricKeyConditions == null) {
            return Collections.emptyList();
        }
        final Collection<SymptomConditionInfo> conditionInfosByMetricKey = getAttributeKeyConditions(metricKey);

        List<SymptomConditionInfo> conditionInfos;
        if (symptomDefinition.isInstanced() &&
                metricKey.isInstanced()
                && !CommonUtils.isAggregateInstance(metricKey)) {
            final MetricKey attributeMetricKey = MetricKeyReferences.getMetricKey(metricKey.getAttribute());
            final Collection<SymptomConditionInfo> conditionInfosByAttributeMetricKey =
                    getAttributeKeyConditions(attributeMetricKey);
            // A new list sized for both parts, so callers may change it without touching the
            // index.
            conditionInfos = new ArrayList<SymptomConditionInfo>(conditionInfosByMetricKey.size() +
                    conditionInfosByAttributeMetricKey.size());
            if (!conditionInfosByMetricKey.isEmpty()) {
                conditionInfos.addAll(conditionInfosByMetricKey);
            }
            if (!conditionInfosByAttributeMetricKey.isEmpty()) {
                conditionInfos.addAll(conditionInfosByAttributeMetricKey);
            }
        } else {
            conditionInfos = new ArrayList<SymptomConditionInfo>(conditionInfosByMetricKey.size());
            if (!conditionInfosByMetricKey.isEmpty()) {
                conditionInfos.addAll(conditionInfosByMetricKey);
            }
        }
        return conditionInfos;
    }

    /**
     * Requires metricKeyConditions to be non-null, which each caller checks; returns a read-only
     * view of the live set rather than a copy.
     */
    private Collection<SymptomConditionInfo> getAttributeKeyConditions(final MetricKey metricKey) {
        assert metricKeyConditions != null;
        final Set<SymptomConditionInfo> conditionInfos = metricKeyConditions.get(metricKey);
        if (conditionInfos == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableSet(conditionInfos);
        }
    }

    public Collection<CompositeSymptomConditionInfo> getCompositeConditions() {
        if (compositeConditions == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(compositeConditions);
    }

    public Collection<SymptomConditionInfo> getPopulationConditions() {
        if (populationConditions == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(populationConditions);
    }

    public Collection<SymptomConditionInfo> getEventConditions() {
        if (eventConditions == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(eventConditions);
    }

    /**
     * Returns the live map, or null when no condition was indexed by metric key.
     */
    public Map<MetricKey, Set<SymptomConditionInfo>> getMetricKeyConditions() {
        return metricKeyConditions;
    }

    public boolean isComplianceSymptomDef() {
        return complianceSymptomDef;
    }

    /**
     * Returns the conditions of the single metric key, or null if more than one metric key has conditions.
     */
    public Collection<SymptomConditionInfo> getMetricKeyCondition() {
        if (metricKeyConditions == null) {
            return Collections.emptyList();
        }
        // A non-null map always holds at least one key, because it is created just before the
        // first condition is added.
        if (metricKeyConditions.size() > 1) {
            logger.error("In 6.0 we must have only one metric condition per symptom. symptomId:"
                    + symptomDefinition.getId());
            return null;
        }
        final List<SymptomConditionInfo> conditionInfos = new ArrayList<SymptomConditionInfo>();
        // With exactly one key this loop runs once, copying that key's set into a new list.
        for (final Set<SymptomConditionInfo> s : metricKeyConditions.values()) {
            conditionInfos.addAll(s);
        }

        return conditionInfos;
    }
}
