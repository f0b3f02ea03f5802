/*
 * One field condition for a query: a field constant, a comparison operator and the values to
 * compare with. Instances come from the constructors or from createFilter's builder, which
 * defaults the operator to EQ. matches hands the actual field value and the stored values to the
 * operator's compare.
 */
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.Collection;

/** A filter on one field: the field's value compared with the values by the operator. */
public class Filter implements IFilter {

    private static final long serialVersionUID = 1L;

    private final Enum<?> field;
    private final QueryCompareOperator operator;
    private final Object[] values;

    public Filter(Enum<?> field, QueryCompareOperator operator, Object[] values) {
        this.field = field;
        this.operator = operator;
        this.values = values;
    }

    public Filter(Enum<?> field, QueryCompareOperator operator, Collection<?> values) {
        // Converts the collection to an array once, and a null collection throws
        // NullPointerException here.
        this(field, operator, values.toArray());
    }

    public static FilterBuilder createFilter(Enum<?> field) {
        return new FilterBuilder(field);
    }

    public Enum<?> getField() {
        return field;
    }

    public QueryCompareOperator getOperator() {
        return operator;
    }

    public Object[] getValues() {
        return values;
    }

    /** True when the value of the field satisfies this filter. */
    public boolean matches(Object actual) {
        // A null operator makes every value fail. Otherwise the result is
        // QueryCompareOperator.compare, e.g. EQ with values ["a"] matches "a" and any enum
        // constant named a.
        return operator != null && operator.compare(actual, values);
    }

    @Override
    public String toString() {
        // Prints the field, the operator and the values, e.g. "owner EQ [x]".
        return field + " " + operator + " " + java.util.Arrays.toString(values);
    }

    public static class FilterBuilder {
        private final Enum<?> field;
        /**
         * Defaults to EQ, so build without setOperator produces an equality filter.
         */
        private QueryCompareOperator operator = QueryCompareOperator.EQ;
        /**
         * Stays null unless set, and a filter built with null values never matches.
         */
        private Object[] values;

        private FilterBuilder(Enum<?> field) {
            this.field = field;
        }

        public FilterBuilder setOperator(QueryCompareOperator operator) {
            this.operator = operator;
            return this;
        }

        public FilterBuilder setValues(Object[] values) {
            this.values = values;
            return this;
        }

        public Filter build() {
            return new Filter(field, operator, values);
        }
    }
}
