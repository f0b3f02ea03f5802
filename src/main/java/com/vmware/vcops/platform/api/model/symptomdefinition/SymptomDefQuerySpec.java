package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of symptom definitions: the filters they must pass, their order and the page wanted, whether deleted ones count, and whether wildcard definitions (of all resource kinds) are included.
 */
public class SymptomDefQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SymptomDefFilterGroup filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;
    private boolean queryDeleted;
    private boolean includeWildcardInResult;

    public SymptomDefQuerySpec(SymptomDefFilterGroup filterGroup) {
        this.filterGroup = filterGroup;
    }

    public SymptomDefFilterGroup getFilterGroup() {
        return filterGroup;
    }

    public List<SortCriteria> getSortCriterias() {
        return sortCriterias;
    }

    /** The first match to return; negative for all matches. */
    public int getFrom() {
        return from;
    }

    /** How many matches to return from getFrom(); negative for all. */
    public int getCount() {
        return count;
    }

    public boolean isQueryDeleted() {
        return queryDeleted;
    }

    public void setQueryDeleted(boolean queryDeleted) {
        this.queryDeleted = queryDeleted;
    }

    public boolean isIncludeWildcardInResult() {
        return includeWildcardInResult;
    }
}
