/*
 * Turns an alert definition into an evaluation plan: for each alert state, keyed by severity, the
 * symptom expression tree is validated and then flattened into a prefix-order (Polish) list of
 * operators and operands. Flattening makes two passes over the same tree: checkSelf records, per
 * node, whether its subtree holds a SELF-relation symptom set, and createPolishNotation uses that
 * record to put such children first. Each leaf becomes an operand whose symptom references are
 * grouped by adapter and resource kind, with instance flags taken from the symptom definition
 * cache.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.CorrelationInfo;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.ResourceKind;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AbstractSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.CompositeSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.RelationTypeEnum;
import com.vmware.vcops.platform.metric.MetricKeyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AlertEvaluationPlan {

    private static Logger logger = Logger.getLogger(AlertEvaluationPlan.class);
    /**
     * Returns null when there is no definition or it has no alert states. Each state gives one
     * entry; a state whose expression fails validation maps its severity to null rather than being
     * left out, and states sharing a severity leave only the one iterated last.
     */
    public static AlertEvaluationPlanData createPlan(
            AlertDefinitionData alertDef) {
        if (alertDef == null) {
            return null;
        }
        Set<AlertState> alertStates = alertDef.getAlertStates();
        if (alertStates == null || alertStates.isEmpty()) {
            return null;
        }
        Map<AlertCriticalityEnum, List<AlertEvaluationElement>> plan =
                new HashMap<AlertCriticalityEnum, List<AlertEvaluationElement>>(
                        alertStates.size());
        for (AlertState alertState : alertStates) {
            if (validateSymptomReference(alertState.getSymptoms())) {
                plan.put(alertState.getSeverity(),
                        createEvaluation(alertState.getSymptoms()));
            } else {
                plan.put(alertState.getSeverity(), null);
            }
        }
        // Computed over the definition's full symptom list, whichever states validated.
        boolean isCompliance = checkCompliance(alertDef);
        return new AlertEvaluationPlanData(alertDef, plan, isCompliance);
    }

    /**
     * Returns true at the first symptom the cache reports as a compliance definition; lookups that
     * throw or return null are skipped, so a definition with no resolvable symptoms yields false.
     */
    private static boolean checkCompliance(AlertDefinitionData alertDef) {
        Set<String> symptomDefs = alertDef.getSymptoms();
        for (String symptom : symptomDefs) {
            SymptomDefinitionInfo symptomInfo = null;
            try {
                symptomInfo = SymptomDefinitionCache.getInstance()
                        .getSymptomDefinitionInfo(symptom);
            } catch (Exception e) {
                logger.warn(
                        "Error getting symptom from symptom definition cache", e);
                continue;
            }
            if (symptomInfo != null && symptomInfo.isComplianceSymptomDef()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively accepts only a tree of SymptomSet leaves and CompositeSymptomSet nodes with at
     * least two children each; a null node, a composite with fewer than two children, or any other
     * subtype rejects the whole tree. The later passes rely on this shape.
     */
    private static boolean validateSymptomReference(AbstractSymptomSet symptom) {
        if (null == symptom) {
            return false;
        }
        if (symptom instanceof SymptomSet) {
            return true;
        } else if (symptom instanceof CompositeSymptomSet) {
            CompositeSymptomSet compositeSymptom = (CompositeSymptomSet) symptom;
            Set<AbstractSymptomSet> symptomSet = compositeSymptom.getSymptomSet();
            if (symptomSet == null || symptomSet.size() < 2) {
                logger.error("composite symptom expression must have 2 or more operands");
                return false;
            }
            for (AbstractSymptomSet symptomRef : symptomSet) {
                if (!validateSymptomReference(symptomRef)) {
                    return false;
                }
            }
            return true;
        } else {
            logger.error("unsupported symptom type in alert definition");
            return false;
        }
    }

    /**
     * The map is keyed by identity, so equal but distinct subtrees get their own entries, and
     * checkSelf must run first because the sort in the second pass looks up every child in it.
     */
    private static List<AlertEvaluationElement> createEvaluation(
            AbstractSymptomSet symptoms) {
        Map<AbstractSymptomSet, Boolean> selfMap =
                new IdentityHashMap<AbstractSymptomSet, Boolean>();
        checkSelf(symptoms, selfMap);
        List<AlertEvaluationElement> evaluation =
                new ArrayList<AlertEvaluationElement>();
        createPolishNotation(symptoms, evaluation, selfMap);
        return evaluation;
    }

    /**
     * Post-order walk recording, for every leaf and composite node, whether its subtree contains a
     * leaf applied to SELF, and returning that value.
     */
    private static boolean checkSelf(AbstractSymptomSet symptom,
            Map<AbstractSymptomSet, Boolean> selfMap) {
        boolean hasSelf = false;
        if (symptom instanceof SymptomSet) {
            SymptomSet simpleSymptom = (SymptomSet) symptom;
            if (simpleSymptom.getAppliesToRelation().equals(
                    RelationTypeEnum.SELF)) {
                hasSelf = true;
            }
            selfMap.put(symptom, hasSelf);
        } else if (symptom instanceof CompositeSymptomSet) {
            CompositeSymptomSet compositeSymptom =
                    (CompositeSymptomSet) symptom;
            // Every child is visited even after one returns true, so each gets its own map entry
            // for the later sort.
            for (AbstractSymptomSet symptomRef : compositeSymptom.getSymptomSet()) {
                if (checkSelf(symptomRef, selfMap)) {
                    hasSelf = true;
                }
            }
            selfMap.put(symptom, hasSelf);
        }
        return hasSelf;
    }

    /**
     * Appends the subtree in prefix order. A leaf's operand ID is the list size before it is added
     * plus one, which equals its one-based position in the whole list, operators included.
     */
    private static void createPolishNotation(AbstractSymptomSet symptom,
            List<AlertEvaluationElement> evaluation,
            Map<AbstractSymptomSet, Boolean> selfMap) {
        if (symptom instanceof SymptomSet) {
            AlertEvaluationOperand operand =
                    createOperand((SymptomSet) symptom, evaluation.size()+1);
            evaluation.add(operand);
        } else if (symptom instanceof CompositeSymptomSet) {
            CompositeSymptomSet compositeSymptom =
                    (CompositeSymptomSet) symptom;
            Integer operator = compositeSymptom.getOperator();
            Set<AbstractSymptomSet> symptomSet = compositeSymptom.getSymptomSet();
            assert symptomSet != null && symptomSet.size() >= 2;
            List<AbstractSymptomSet> symptomList =
                    generateSortedSymptomList(symptomSet, selfMap);
            createPolishNotation(symptomList, operator, evaluation, selfMap);
        }
    }

    /**
     * Expands an n-ary composite into a right-nested chain of the same binary operator, so n
     * children give n-1 operators. For children A, B, C with operator op the list becomes [op, A,
     * op, B, C], and the operands get IDs 2, 4 and 5.
     */
    private static void createPolishNotation(
            List<AbstractSymptomSet> symptomList,
            Integer operator,
            List<AlertEvaluationElement> evaluation,
            Map<AbstractSymptomSet, Boolean> selfMap) {
        AlertEvaluationOperator operatorElem = createOperator(operator);
        evaluation.add(operatorElem);
        assert symptomList.size() >= 2;
        createPolishNotation(symptomList.get(0), evaluation, selfMap);
        // With two children left, the second is emitted directly, since each operator in the chain
        // needs at least two children.
        if (symptomList.size() == 2) {
            createPolishNotation(symptomList.get(1), evaluation, selfMap);
        } else {
            createPolishNotation(
                    symptomList.subList(1, symptomList.size()),
                    operator,
                    evaluation,
                    selfMap);
        }
    }

    /**
     * Stable partition: children whose subtree holds a SELF leaf come first and the rest after,
     * each group in the set's own iteration order. For children X (no SELF), Y (SELF), Z (no SELF)
     * in that order, the result is Y, X, Z.
     */
    private static List<AbstractSymptomSet> generateSortedSymptomList(Set<AbstractSymptomSet> symptomSet,
            Map<AbstractSymptomSet, Boolean> selfMap) {
        List<AbstractSymptomSet> resultList =
                new ArrayList<AbstractSymptomSet>(symptomSet.size());

        List<AbstractSymptomSet> tmpList = new ArrayList<AbstractSymptomSet>();
        for(AbstractSymptomSet symptom : symptomSet) {
            // Unboxes the entry written by checkSelf, which walked this same tree.
            if (selfMap.get(symptom)) {
                resultList.add(symptom);
            } else {
                tmpList.add(symptom);
            }
        }
        resultList.addAll(tmpList);
        return resultList;
    }

    private static AlertEvaluationOperator createOperator(Integer operator) {
        return new AlertEvaluationOperator(operator);
    }

    /**
     * Builds the operand for one leaf. Every symptom reference is wrapped and kept in the
     * operand's reference set, but only those resolved in the symptom definition cache reach the
     * correlation map, grouped by the definition's adapter and resource kind.
     */
    private static AlertEvaluationOperand createOperand(SymptomSet symptom, int operandId) {
        Map<ResourceKind, CorrelationInfo> correlation =
                new HashMap<ResourceKind, CorrelationInfo>();
        List<SymptomRef> symptomRefs = symptom.getSymptomRefList();
        Set<SymptomRefWrapper> symptomRefWraps =
                new HashSet<SymptomRefWrapper>(symptomRefs.size());
        for (SymptomRef symptomRef : symptomRefs) {
            String symptomId = symptomRef.getRef();
            SymptomRefWrapper symWrap = new SymptomRefWrapper(symptomRef);
            symptomRefWraps.add(symWrap);
            // From here on, a failed or null lookup skips only this reference's badge flag and
            // correlation data; its wrapper is already in the set.
            SymptomDefinitionInfo symptomInfo = null;
            try {
                symptomInfo = SymptomDefinitionCache.getInstance()
                        .getSymptomDefinitionInfo(symptomId);
            } catch (Exception e) {
                logger.warn(
                        "Error getting symptom from symptom definition cache", e);
                continue;
            }
            if (symptomInfo == null || symptomInfo.getSymptomDefinition() == null) {
                logger.warn("Cannot get symptom definition for symptom id " + symptomId);
                continue;
            }
            if (symptomInfo.getSymptomDefinition().isBadgeSymptom()) {
                symWrap.setBadgeSymptom(true);
            }
            // Symptoms with the same adapter and resource kind share one CorrelationInfo, because
            // ResourceKind compares by both strings.
            ResourceKind rk = new ResourceKind(symptomInfo.getSymptomDefinition().getAdapterKind(), symptomInfo.getSymptomDefinition().getResourceKind());
            CorrelationInfo corrInfo = correlation.get(rk);
            if (corrInfo == null) {
                corrInfo = new CorrelationInfo(
                        new HashSet<SymptomRefWrapper> (),
                        new HashMap<String, Boolean>());
                correlation.put(rk, corrInfo);
            }
            corrInfo.getSymptomRefs().add(symWrap);

            Map<MetricKey, Set<SymptomConditionInfo>> metricKeyConditions =
                    symptomInfo.getMetricKeyConditions();
            if (metricKeyConditions != null && !metricKeyConditions.isEmpty()) {
                Map<String, Boolean> instanceMap =
                        corrInfo.getInstanceCorrelation();
                for (MetricKey metricKey : metricKeyConditions.keySet()) {
                    String metricGroup =
                            MetricKeyUtil.getResourceGroupStr(metricKey, false);
                    // A metric key with no resource group string is filed under the empty string.
                    if (metricGroup == null) {
                        metricGroup = "";
                    }
                    // Per metric group, the flag is the AND of isInstanced over every condition of
                    // every symptom of this resource kind: the first value seen is stored, then
                    // each later one is combined with it. Conditions true, true, false on group g
                    // leave g mapped to false.
                    for (SymptomConditionInfo sympCondInfo : metricKeyConditions.get(metricKey)) {
                        Boolean instanced = sympCondInfo.getCondition().isInstanced();
                        Boolean instanceValueInMap = instanceMap.get(metricGroup);
                        if (instanceValueInMap == null) {
                            instanceMap.put(metricGroup, instanced);
                        } else {
                            instanceMap.put(metricGroup, instanceValueInMap && instanced);
                        }
                    }
                }
            }
        }
        return new AlertEvaluationOperand(
                symptom.getAggregationTypeEnum(),
                symptom.getPopulationOperator(),
                symptom.getValue(),
                symptom.getAppliesToRelation(),
                symptom.getTstString(),
                symptom.getOperator(),
                symptomRefWraps,
                symptom.getId(),
                correlation,
                operandId);
    }
}
