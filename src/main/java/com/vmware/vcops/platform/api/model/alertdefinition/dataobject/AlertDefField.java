package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.alarm.query.Filter;

/** The fields an alert definition query filters and sorts by. */
public enum AlertDefField {
    id, name, description, adapterKind, adapterKindName, resourceKind, resourceKindName, adapterSource, adapterSourceName, solutionSourceName, alert_type, alert_subType, userDefined, impact, symptom, recommendation, criticality;

    public String getFieldName() {
        return name();
    }

    /** True when the value of this field satisfies the filter. */
    public boolean filterField(Filter filter, Object value) {
        return filter.matches(value);
    }
}
