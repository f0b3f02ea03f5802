package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query: the filter group its objects must pass, their order and the page wanted. The query
 * specs of alarms, alerts, definitions and recommendations extend it with their filter group.
 */
public class QuerySpec<G> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final G filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;

    public QuerySpec(G filterGroup) {
        this.filterGroup = filterGroup;
    }

    public G getFilterGroup() {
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
}
