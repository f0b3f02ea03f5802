package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.model.alarm.query.Filter;

/** The fields a recommendation query filters and sorts by. */
public enum RecommendationField {
    id, description, targetResourceKind, targetAdapter, actionAdapter, methodName, actionKey, userDefined, adapterSourceName, solutionSourceName;

    public String getFieldName() {
        return name();
    }

    /** True when the value of this field satisfies the filter. */
    public boolean filterField(Filter filter, Object value) {
        return filter.matches(value);
    }

    /**
     * The texts of system recommendations are localized, so they are compared without case; those
     * of user-defined ones as they are written.
     */
    public boolean filterField(Filter filter, String value, boolean userDefined) {
        if (userDefined || value == null || filter.getValues() == null) {
            return filter.matches(value);
        }
        Object[] values = filter.getValues().clone();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                values[i] = ((String) values[i]).toLowerCase();
            }
        }
        return filter.getOperator() != null && filter.getOperator().compare(value.toLowerCase(), values);
    }
}
