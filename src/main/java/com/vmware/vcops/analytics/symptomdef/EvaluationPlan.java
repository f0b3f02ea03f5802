/*
 * One node of a composite condition's evaluation tree, holding an operator code and an ordered
 * list of child plans, which may be further nodes or leaves. evaluate combines the children's
 * results with short-circuiting. It passes the same resource cache, violation list and context
 * down to every child it visits.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.violation.MetricViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EvaluationPlan implements IEvaluationPlan, Serializable
{

    private static final long serialVersionUID = -1L;

    private static final Logger logger = Logger.getLogger(EvaluationPlan.class);

    /**
     * Starts at 0 until setOperator is called; only the values handled in evaluate's switch
     * produce a result.
     */
    private int operator;

    /**
     * A mutable list returned as is by getOperands; the plan builder fills it by adding to it
     * directly.
     */
    private List<IEvaluationPlan> operands = new ArrayList<IEvaluationPlan>();

    /**
     * Evaluates a composite symptom condition as either the and of all operands, or the or.
     * Evaluation stops at the first operand that decides the result.
     * 
     * @return false if there are no operands or the operator is invalid
     */
    @Override
    public boolean evaluate(ResourceCache resourceCache, List<MetricViolation> violationList,
        CompositeSymptomConditionInfo.EvaluationContext evaluationContext)
    {

        if(operands.isEmpty())
        {
            return false;
        }

        // Children after the deciding one are not evaluated, so they get no chance to touch
        // violationList or the context.
        boolean result = false;

        switch(operator)
        {
        case 13: // and
            result = true;
            for(IEvaluationPlan exp : operands)
            {
                result = result && exp.evaluate(resourceCache, violationList, evaluationContext);
                if(!result)
                {
                    break;
                }
            }
            break;
        case 14: // or
            result = false;
            for(IEvaluationPlan exp : operands)
            {
                result = result || exp.evaluate(resourceCache, violationList, evaluationContext);
                if(result)
                {
                    break;
                }
            }
            break;
        // An unknown operator logs an error and returns false without evaluating any child.
        default:
            logger.error("Invalid operator in composite condition");
        }
        return result;
    }

    public int getOperator()
    {
        return operator;
    }

    public void setOperator(int operator)
    {
        this.operator = operator;
    }

    public List<IEvaluationPlan> getOperands()
    {
        return operands;
    }

}
