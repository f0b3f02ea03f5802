package com.vmware.vcops.common.violation;

import java.io.Serializable;

/**
 * What an alarm violated: the operator of the condition (1 &gt;, 2 &gt;=, 3 &lt;, 4 &lt;=, 5 ==, 6 !=,
 * 7 and above the string operators) and, in the subclasses, the values compared.
 */
public abstract class Violation implements Serializable {

    private static final long serialVersionUID = -5839118264032410527L;

    private static final String[] OPERATOR_SYMBOLS = {null, ">", ">=", "<", "<=", "==", "!="};

    public abstract int getOperator();

    /** The text of an operator, for messages: its symbol where it has one, else its id. */
    public static String operatorText(int operator) {
        return operator > 0 && operator < OPERATOR_SYMBOLS.length ? OPERATOR_SYMBOLS[operator] : "op" + operator;
    }
}
