/*
 * Numeric condition that pairs an operator with a threshold and tests doubles against it; matches
 * accepts any Number and hands its double value to isTrue, while equality, hashing and text all
 * derive from the operator and threshold alone.
 */
package com.vmware.vcops.platform.api.model.common.param.conditions;

import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.ValueCondition;

/**
 * Compares a number with a value: e.g. GT 90 holds for every value above 90.
 */
public class DoubleValueCondition extends ValueCondition {

    private static final long serialVersionUID = -4985103426152207913L;

    public enum Operator {
        LT, LT_EQ, EQ, NOT_EQ, GT_EQ, GT
    }

    public final Operator operator;

    public final double value;

    public DoubleValueCondition(Operator operator, double value) {
        this.operator = operator;
        this.value = value;
    }

    public boolean isTrue(double d) {
        // Double.compare is used rather than == so NaN counts as equal to NaN and -0.0 sorts below
        // 0.0; e.g. EQ NaN holds for NaN, while EQ 0.0 is false for -0.0.
        int c = Double.compare(d, value);
        switch (operator) {
        case LT:
            return c < 0;
        case LT_EQ:
            return c <= 0;
        case EQ:
            return c == 0;
        case NOT_EQ:
            return c != 0;
        case GT_EQ:
            return c >= 0;
        case GT:
            return c > 0;
        default:
            return false;
        }
    }

    /**
     * A value that is not a number does not match.
     */
    @Override
    public boolean matches(Object d) {
        return d instanceof Number && isTrue(((Number) d).doubleValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DoubleValueCondition)) {
            return false;
        }
        DoubleValueCondition other = (DoubleValueCondition) obj;
        // Compares with Double.compare so equality agrees with isTrue on NaN and signed zero, and
        // with hashCode, which also works from the double's bit pattern.
        return operator == other.operator && Double.compare(value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (operator == null ? 0 : operator.hashCode()) + Double.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return operator + " " + value;
    }
}
