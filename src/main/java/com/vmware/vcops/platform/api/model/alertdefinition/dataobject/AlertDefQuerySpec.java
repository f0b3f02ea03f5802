package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of alert definitions: the filters they must pass, their order and the page wanted, and whether deleted ones count.
 */
public class AlertDefQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AlertDefFilterGroup filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;
    private boolean queryDeleted;

    public AlertDefQuerySpec(AlertDefFilterGroup filterGroup) {
        this.filterGroup = filterGroup;
    }

    public AlertDefFilterGroup getFilterGroup() {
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
}
