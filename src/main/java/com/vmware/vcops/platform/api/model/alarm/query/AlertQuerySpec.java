package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of alerts: the filters they must pass, their order and the page wanted.
 */
public class AlertQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AlertFilterGroup filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;

    public AlertQuerySpec(AlertFilterGroup filterGroup) {
        this.filterGroup = filterGroup;
    }

    public AlertFilterGroup getFilterGroup() {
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
