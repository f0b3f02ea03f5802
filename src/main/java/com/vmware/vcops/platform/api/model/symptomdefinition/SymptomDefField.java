package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.alarm.query.Filter;

/** The fields a symptom definition query filters and sorts by. */
public enum SymptomDefField {
    id, name, adapterKind, adapterKindName, resourceKind, resourceKindName, adapterSource, adapterSourceName, solutionSourceName, symptomType, criticality, userDefined, isBadgeSymptom, key, keyName, eventMessage, eventTypeSubtype, faultName;

    public String getFieldName() {
        return name();
    }

    /** True when the value of this field satisfies the filter. */
    public boolean filterField(Filter filter, Object value) {
        return filter.matches(value);
    }
}
