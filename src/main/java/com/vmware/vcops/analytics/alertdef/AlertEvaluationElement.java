/*
 * Marks an item of an evaluation plan as operator or operand.
 */
package com.vmware.vcops.analytics.alertdef;

public interface AlertEvaluationElement {

    public enum AlertEvaluationElementEnum {
        OPERATOR,
        OPERAND,
    }

    public AlertEvaluationElementEnum getType();
}
