package com.galvarex.alive.common.computedmetric;

import java.io.Serializable;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * The where clause of a formula reference, such as {@code where=($value>=10)} or
 * {@code where=(cpu|usage>50)}: it keeps a value when the value ($value, metric null) or the
 * value of another metric of the same resource compares so with the number.
 */
public class CMWhereClause implements Serializable {

    private static final long serialVersionUID = -1243550720361542887L;

    /** the comparisons, in the order the parser tries them (two-character ones first) */
    static final String[] OPERATORS = {"==", "!=", ">=", "<=", ">", "<"};

    /** the metric compared, null for the value itself */
    public final MetricKey metric;
    private final String operator;
    private final double number;

    public CMWhereClause(MetricKey metric, String operator, double number) {
        this.metric = metric;
        this.operator = operator;
        this.number = number;
    }

    public boolean checkCondition(double value) {
        switch (operator) {
        case "==":
            return value == number;
        case "!=":
            return value != number;
        case ">=":
            return value >= number;
        case "<=":
            return value <= number;
        case ">":
            return value > number;
        default:
            return value < number;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CMWhereClause)) {
            return false;
        }
        CMWhereClause other = (CMWhereClause) o;
        return (metric == null ? other.metric == null : metric.equals(other.metric)) && operator.equals(other.operator)
                && Double.compare(number, other.number) == 0;
    }

    @Override
    public int hashCode() {
        return ((metric == null ? 0 : metric.hashCode()) * 31 + operator.hashCode()) * 31 + Double.hashCode(number);
    }

    @Override
    public String toString() {
        return (metric == null ? "$value" : metric.toString()) + operator + number;
    }
}
