package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;

/**
 * An operator of an alert evaluation plan (13 AND, 14 OR), applied to the operands that follow it.
 */
public class AlertEvaluationOperator implements AlertEvaluationElement, Serializable {

    private static final long serialVersionUID = 3541902887325006491L;

    private final int operator;

    public AlertEvaluationOperator(int operator) {
        this.operator = operator;
    }

    public int getOperator() {
        return operator;
    }

    @Override
    public AlertEvaluationElementEnum getType() {
        return AlertEvaluationElementEnum.OPERATOR;
    }

    @Override
    public String toString() {
        return operator == 13 ? "AND" : operator == 14 ? "OR" : "operator " + operator;
    }
}
