/*
 * Evaluates an alert plan: a condition tree stored as a flat prefix-order list, where each
 * operator element is followed by its two child subtrees, reduced to a three-valued result with a
 * timestamp. The public entry starts at index 0. The private recursion returns each subtree's
 * result together with the index just past that subtree, so the caller knows where the next
 * sibling starts. Operand leaves go to SymptomSetEvaluator, with the method chosen by pass.
 * Operators 13 (AND) and 14 (OR) combine children through evaluateEvalEnum and merge timestamps as
 * max or min. When a child is skipped, getNextIncrement measures its subtree so evaluation resumes
 * after it.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationElement;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationOperand;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationOperator;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Evaluates the alert plan
 */
public class AlertPlanEvaluator {

    private static final Logger logger = Logger.getLogger(AlertPlanEvaluator.class);
        
    /**
     * 
     * @param plan - alert plan
     * @param violatingAlarms - alert def id, symptom set eval info mapping
     * @param resourceCache - resource cache
     * @param alertDefId - alert definition id
     * @param alertStateCriticality - alert criticality
     * @param pass - pass - one or two
     * @param problemAlertManager - problem alert manager reference
     */
    public EvalResult evaluatePlan(List<AlertEvaluationElement> plan, 
            Map<String, SymptomSetEvalInfo> violatingAlarms, ResourceCache resourceCache, String alertDefId,
            EventConstants.AlertCriticalityEnum alertStateCriticality, ProblemAlertManager.Pass pass, ProblemAlertManager problemAlertManager) {
        // Starts the recursion at the root element, index 0; an empty plan makes plan.get throw
        // IndexOutOfBoundsException.
        EvalResult eval = evaluatePlan(plan, 0, violatingAlarms, resourceCache, alertDefId,
                alertStateCriticality, pass, problemAlertManager);
        return eval;
    }

    /**
     * Evaluates the subtree rooted at index and returns its result, its timestamp and the index
     * right after it. An operand occupies one element; an operator consumes itself plus two child
     * subtrees, evaluated left to right.
     */
    private EvalResult evaluatePlan(List<AlertEvaluationElement> plan, 
            int index, Map<String, SymptomSetEvalInfo> violatingAlarms, ResourceCache resourceCache, String alertDefId,
            EventConstants.AlertCriticalityEnum alertStateCriticality, ProblemAlertManager.Pass pass, ProblemAlertManager problemAlertManager) {
        
        // An operand's subtree is just itself, so its successor is index + 1; for an operator this
        // is also where its first child begins.
        int nextIndex = index + 1;
        AlertEvaluationElement element = plan.get(index);
        if (element.getType() == AlertEvaluationElement.AlertEvaluationElementEnum.OPERAND) {
            AlertEvaluationOperand operand = (AlertEvaluationOperand) element;

            EvalReturnResult ret = evaluatePlanOperand(operand, violatingAlarms, resourceCache, alertDefId,
                    alertStateCriticality, pass, problemAlertManager);
            // Carries the operand's own timestamp, or -1 when it gave none.
            return new EvalResult(ret, nextIndex);
        }
        
        // These values are returned unchanged when the operator code is neither 13 nor 14: FALSE,
        // timestamp -1, and nextIndex just past the operator.
        EvalEnum result = EvalEnum.FALSE;
        long timestamp = -1;
        AlertEvaluationOperator operator = (AlertEvaluationOperator) element;
        index = nextIndex;
        
        // Evaluate the first operand
        // if the operator is And and the result of the first operand is false,
        // skip the second operand
        // if the operator is Or and the result of the first operand is true,
        // skip the second operand
        switch (operator.getOperator()) {
            case 13: // AND
                // TRUE is the identity for AND, and Long.MIN_VALUE is negative, so getMaxTimestamp
                // treats it as unset and takes the first child's timestamp.
                result = EvalEnum.TRUE;
                timestamp = Long.MIN_VALUE;
                for (int count = 1; count <= 2; ++count) {
                    EvalResult eval = evaluatePlan(plan, index, violatingAlarms, resourceCache, alertDefId,
                            alertStateCriticality, pass, problemAlertManager);
                    result = evaluateEvalEnum(13, result, eval.getResult());
                    timestamp = getMaxTimestamp(timestamp, eval.getTimestamp());
                    nextIndex = eval.getNextIndex();
                    // Worked example with plan [AND, A, OR, B, C]: the AND at 0 evaluates A at 1,
                    // which returns nextIndex 2. If A is FALSE, the OR subtree at 2 spans
                    // getNextIncrement = 3 elements, so nextIndex becomes 5 and B and C are not
                    // evaluated. NOT_DECIDED does not short-circuit.
                    if (count == 1 && result == EvalEnum.FALSE) {
                        nextIndex += getNextIncrement(nextIndex, plan);
                        break;
                    }
                    // The second child begins where the first one ended.
                    index = nextIndex;
                }
                break;

            case 14: // OR
                // FALSE is the identity for OR, and Long.MAX_VALUE is treated as unset by
                // getMinTimestamp.
                result = EvalEnum.FALSE;
                timestamp = Long.MAX_VALUE;
                for (int count = 1; count <= 2; ++count) {
                    EvalResult eval = evaluatePlan(plan, index, violatingAlarms, resourceCache, alertDefId,
                            alertStateCriticality, pass, problemAlertManager);
                    result = evaluateEvalEnum(14, result, eval.getResult());
                    timestamp = getMinTimestamp(timestamp, eval.getTimestamp());
                    nextIndex = eval.getNextIndex();
                    // Unlike AND, OR short-circuits on a TRUE first child only when
                    // SymptomSetEvaluator.global_early_terminate is set; otherwise both children
                    // are evaluated.
                    if (SymptomSetEvaluator.global_early_terminate && count == 1 && result == EvalEnum.TRUE) {
                        nextIndex += getNextIncrement(nextIndex, plan);
                        break;
                    }
                    index = nextIndex;
                }
                break;

            default:
                logger.error("Invalid operator in composite condition");
                break;
        }
        
        return new EvalResult(result, nextIndex, timestamp);
    }

    /**
     * Example: (-1, 500) gives 500 and (300, 500) gives 500, while (-1, Long.MAX_VALUE) gives
     * Long.MAX_VALUE, because the second value is returned unchecked when the first is unset.
     */
    private long getMaxTimestamp(long timestamp1, long timestamp2) {
        // negative values and MAX_VALUE stand for "don't care",
        // so just copy the other value up
        // else return the max of the 2
        if(timestamp1 < 0 || timestamp1 == Long.MAX_VALUE) return timestamp2;
        if(timestamp2 < 0 || timestamp2 == Long.MAX_VALUE) return timestamp1;
        return Math.max(timestamp1, timestamp2);
    }

    /**
     * For OR the earliest known child time wins: (Long.MAX_VALUE, 700) gives 700 and (400, 700)
     * gives 400.
     */
    private long getMinTimestamp(long timestamp1, long timestamp2) {
        // like getMaxTimestamp except it returns the min of the 2
        if(timestamp1 < 0 || timestamp1 == Long.MAX_VALUE) return timestamp2;
        if(timestamp2 < 0 || timestamp2 == Long.MAX_VALUE) return timestamp1;
        return Math.min(timestamp1, timestamp2);
    }
    
    // number of plan elements taken by the subtree starting at index
    private int getNextIncrement(int index, List<AlertEvaluationElement> plan) {
        AlertEvaluationElement element = plan.get(index);
        if (element.getType() == AlertEvaluationElement.AlertEvaluationElementEnum.OPERAND) {
            return 1;
        }
        
        assert (element.getType() == AlertEvaluationElement.AlertEvaluationElementEnum.OPERATOR);
        // An operator's span is itself plus its first child's span plus the span of the child
        // right after it; for example, [OR, B, C] gives 1 + 1 + 1 = 3. The plan must be well
        // formed, or plan.get runs past the end.
        int firstIncrement = getNextIncrement(index + 1, plan);
        return 1 + firstIncrement + getNextIncrement(index + 1 + firstIncrement, plan);
    }
    
    private EvalReturnResult evaluatePlanOperand(AlertEvaluationOperand operand, Map<String, SymptomSetEvalInfo> violatingAlarms,
            ResourceCache resourceCache, String alertDefId, EventConstants.AlertCriticalityEnum alertStateCriticality,
            ProblemAlertManager.Pass pass, ProblemAlertManager problemAlertManager) {
        EvalReturnResult symptomSetResult = null;
        // Pass TWO uses evaluateForAlerts, which takes no resource cache; every other pass uses
        // evaluateSymptomSet. A new SymptomSetEvaluator is created for each operand.
        if (pass != ProblemAlertManager.Pass.TWO) {
            symptomSetResult = new SymptomSetEvaluator().evaluateSymptomSet(operand, violatingAlarms, 
                    resourceCache, alertDefId, alertStateCriticality, pass, problemAlertManager);
        } else {
            symptomSetResult = new SymptomSetEvaluator().evaluateForAlerts(operand, violatingAlarms, 
                    alertDefId, alertStateCriticality, problemAlertManager);
        }

        // A null from either method counts as FALSE with the unset timestamp -1, so evaluatePlan
        // never receives null here.
        if (symptomSetResult == null) {
            symptomSetResult = new EvalReturnResult(EvalEnum.FALSE);
        }
        
        return symptomSetResult;
    }

    /**
     * Immutable result of one subtree: its three-valued outcome, the plan index after the subtree,
     * and a timestamp in which a negative value or Long.MAX_VALUE means unset.
     */
    public static class EvalResult {

        private final EvalEnum result;
        private final int nextIndex;
        private final long timestamp;

        /**
         * Reads ret's private fields directly, which is allowed because both classes are nested in
         * AlertPlanEvaluator.
         */
        EvalResult(EvalReturnResult ret, int nextIndex) {
            this.result = ret.result;
            this.nextIndex = nextIndex;
            this.timestamp = ret.timestamp;
        }
        
        EvalResult(EvalEnum result, int nextIndex, long timestamp) {
            this.result = result;
            this.nextIndex = nextIndex;
            this.timestamp = timestamp;
        }

        public int getNextIndex() {
            return nextIndex;
        }

        public EvalEnum getResult() {
            return result;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        @Override
        public String toString() {
            // The timestamp is left out of this text.
            return "EvalResult[" + result + " : " + nextIndex + "]";
        }
    }

    /**
     * Three-valued outcome; NOT_DECIDED passes through AND and OR unless a FALSE or a TRUE operand
     * decides the result, as coded in evaluateEvalEnum.
     */
    public enum EvalEnum {

        TRUE,
        FALSE,
        NOT_DECIDED
    };

    /**
     * Outcome of a single operand as returned by SymptomSetEvaluator; the one-argument constructor
     * sets timestamp -1, which the timestamp merges treat as unset.
     */
    public static class EvalReturnResult {

        private final EvalEnum result;
        private final long timestamp;

        public EvalReturnResult(EvalEnum result, long timestamp) {
            this.result = result;
            this.timestamp = timestamp;
        }

        public EvalReturnResult(EvalEnum result) {
            this.result = result;
            this.timestamp = -1;
        }

        public EvalEnum getResult() {
            return result;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Three-valued AND (13) and OR (14). FALSE wins for AND and TRUE wins for OR whatever the
     * other operand is; otherwise any NOT_DECIDED gives NOT_DECIDED. Example: AND(TRUE,
     * NOT_DECIDED) is NOT_DECIDED and OR(NOT_DECIDED, TRUE) is TRUE. Any other code logs an error
     * and throws IllegalArgumentException; evaluatePlan calls this only with 13 or 14.
     */
    public static EvalEnum evaluateEvalEnum(int operator, EvalEnum oper1, EvalEnum oper2) {
        switch (operator) {
            case 13: // AND
                if (oper1 == EvalEnum.FALSE || oper2 == EvalEnum.FALSE) {
                    return EvalEnum.FALSE;
                }
                if (oper1 == EvalEnum.NOT_DECIDED || oper2 == EvalEnum.NOT_DECIDED) {
                    return EvalEnum.NOT_DECIDED;
                }
                return EvalEnum.TRUE;
            case 14: // OR
                if (oper1 == EvalEnum.TRUE || oper2 == EvalEnum.TRUE) {
                    return EvalEnum.TRUE;
                }
                if (oper1 == EvalEnum.NOT_DECIDED || oper2 == EvalEnum.NOT_DECIDED) {
                    return EvalEnum.NOT_DECIDED;
                }
                return EvalEnum.FALSE;
            default:
                logger.error("Invalid composite operator");
                throw new IllegalArgumentException("Invalid composite operator");
        }
    }
}
