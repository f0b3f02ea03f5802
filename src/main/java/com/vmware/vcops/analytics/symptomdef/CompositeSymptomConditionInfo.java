/*
 * Turns a symptom state's condition tree into an evaluation plan when constructed. Composite
 * conditions become EvaluationPlan nodes that carry the operator and their sub-plans, and every
 * other condition becomes a leaf wrapping its own SymptomConditionInfo. While the tree is built,
 * leaves with a metric key are indexed by that key. Afterwards the attribute ids of those keys are
 * collected so includesMetric can answer with a set lookup. The nested EvaluationContext is a
 * lock-guarded map from leaf to lookup id that evaluations can share across threads.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.symptomdefinition.CompositeCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class CompositeSymptomConditionInfo extends SymptomConditionInfo
{
    private static final Logger logger = Logger.getLogger(CompositeSymptomConditionInfo.class);

    /**
     * Reads take the shared read lock and writes take the exclusive write lock, so concurrent
     * lookups run together while a set waits for them.
     */
    public static class EvaluationContext
    {
        private Map<EvaluationPlanLeaf, Integer> lookupMap;
        private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

        public EvaluationContext()
        {
            lookupMap = new HashMap<EvaluationPlanLeaf, Integer>();
        }

        public Integer getLookupId(EvaluationPlanLeaf leaf)
        {
            rwl.readLock().lock();
            try
            {
                // Returns null when no id has been set for this leaf.
                return lookupMap.get(leaf);
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }

        public void setLookupId(EvaluationPlanLeaf leaf, int lookup)
        {
            rwl.writeLock().lock();
            try
            {
                // Setting again for the same leaf replaces the earlier id; key matching follows
                // EvaluationPlanLeaf's equals.
                lookupMap.put(leaf, Integer.valueOf(lookup));
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
    }

    private final EvaluationPlan evaluationPlan;

    /**
     * Filled only during construction, through computeEvaluationPlan; stays null if no leaf has a
     * metric key.
     */
    private Map<MetricKey, List<EvaluationPlanLeaf>> leafConditionsMap = null;

    /**
     * Null when there are no indexed leaves; includesMetric treats null as containing nothing.
     */
    private Set<Integer> conditionMetrics = null;

    public CompositeSymptomConditionInfo(SymptomState symptomState, String id, String name, int waitCycle, int cancelCycle)
    {
        // Order matters here. super runs first so the inherited id, name and cycle values exist
        // for the leaves that computeEvaluationPlan builds. initializeConditionMetrics must follow
        // the plan because it reads the leaf index that the plan fills.
        super(symptomState.getCondition(), symptomState.getSeverity(), id, name, waitCycle, cancelCycle);
        evaluationPlan = (EvaluationPlan) computeEvaluationPlan(symptomState.getCondition());
        initializeConditionMetrics();
    }

    /**
     * Recurses depth-first and adds sub-plans in the order the composite lists its conditions, so
     * evaluation later visits operands in that order. For example, (A and (B or C)) gives an and
     * node holding leaf A and an or node with leaves B and C; A, B and C each enter the leaf index
     * under their metric keys.
     */
    private IEvaluationPlan computeEvaluationPlan(Condition condition)
    {

        if(condition instanceof CompositeCondition)
        {
            EvaluationPlan evaluationPlan = new EvaluationPlan();
            CompositeCondition ccondition = (CompositeCondition)condition;
            evaluationPlan.setOperator(ccondition.getOperator());
            for(Condition subcondition : ccondition.getConditions())
            {
                IEvaluationPlan subEvaluationPlan = computeEvaluationPlan(subcondition);
                evaluationPlan.getOperands().add(subEvaluationPlan);
            }
            return evaluationPlan;
        }
        // Leaves get a null severity and reuse the composite's id, name and cycle counts.
        SymptomConditionInfo leafConditionInfo = new SymptomConditionInfo(condition, null, symptomDefId, name, waitCycle, cancelCycle);
        EvaluationPlanLeaf evaluationPlanLeaf = new EvaluationPlanLeaf(leafConditionInfo);

        if(condition.getKey() != null)
        {
            addToLeafConditions(condition.getKey(), evaluationPlanLeaf);
        }
        else
        {
            // A leaf without a metric key still joins the plan and is evaluated, but neither the
            // leaf index nor includesMetric will find it.
            logger.warn("Unable to add condition to leafconditionsMap " +
                           "as condition does not have a metric key, condition:" + condition);
        }

        return evaluationPlanLeaf;
    }

    private void addToLeafConditions(MetricKey metricKey, EvaluationPlanLeaf evaluationPlanLeaf)
    {
        if(leafConditionsMap == null)
        {
            leafConditionsMap =
                new HashMap<MetricKey, List<EvaluationPlanLeaf>>();
        }
        // Several leaves can share one metric key, for example two thresholds on the same metric,
        // so each key maps to a list kept in build order.
        List<EvaluationPlanLeaf> leafConditions = leafConditionsMap.get(metricKey);
        if(leafConditions == null)
        {
            leafConditions = new ArrayList<EvaluationPlanLeaf>();
            leafConditionsMap.put(metricKey, leafConditions);
        }

        leafConditions.add(evaluationPlanLeaf);
    }

    public Collection<EvaluationPlanLeaf> getLeafConditionsByAttribute(MetricKey metricKey)
    {
        if(leafConditionsMap == null)
        {
            return Collections.emptyList();
        }

        List<EvaluationPlanLeaf> leafConditions = leafConditionsMap.get(metricKey);
        if(leafConditions == null)
        {
            return Collections.emptyList();
        }

        // A read-only view over the live list. The index is written only during construction, so
        // the view does not change afterwards.
        return Collections.unmodifiableList(leafConditions);
    }

    public Collection<EvaluationPlanLeaf> getAllLeafConditions()
    {
        if(leafConditionsMap == null)
        {
            return Collections.emptyList();
        }

        // Builds a fresh flat list on each call; order follows the map's iteration, then build
        // order within each key.
        List<EvaluationPlanLeaf> leafConditions = new ArrayList<EvaluationPlanLeaf>();

        for(List<EvaluationPlanLeaf> attrLeafConditions : leafConditionsMap.values())
        {
            if((attrLeafConditions != null) && !attrLeafConditions.isEmpty())
            {
                leafConditions.addAll(attrLeafConditions);
            }
        }

        return Collections.unmodifiableList(leafConditions);
    }

    public EvaluationPlan getEvaluationPlan()
    {
        return evaluationPlan;
    }

    /**
     * Checks the boxed id against the attribute ids gathered at construction.
     */
    public boolean includesMetric(int metricId)
    {
        if(conditionMetrics != null && conditionMetrics.contains(metricId))
        {
            return true;
        }
        return false;
    }

    private void initializeConditionMetrics()
    {
        Collection<EvaluationPlanLeaf> conditions = getAllLeafConditions();
        if(conditions.isEmpty())
        {
            return;
        }

        conditionMetrics = new HashSet<Integer>(conditions.size());
        for(EvaluationPlanLeaf condition : conditions)
        {
            MetricKey metricKey = condition.getConditionInfo().getCondition().getKey();
            // Keys whose attribute id lookup returns null are left out, so includesMetric cannot
            // match them; repeated ids collapse in the set.
            Integer metricId = getAttributeIdFromKey(metricKey);
            if(metricId != null)
            {
                conditionMetrics.add(metricId);
            }

        }
    }

}
