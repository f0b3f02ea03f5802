package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

/** A field that query results are sorted by, ascending. */
public class SortCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Enum<?> field;

    public SortCriteria(Enum<?> field) {
        this.field = field;
    }

    public Enum<?> getField() {
        return field;
    }
}
