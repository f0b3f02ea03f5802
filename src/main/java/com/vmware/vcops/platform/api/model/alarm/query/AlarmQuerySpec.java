package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of alarms: the filters they must pass, their order and the page wanted.
 */
public class AlarmQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AlarmFilterGroup filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;

    public AlarmQuerySpec(AlarmFilterGroup filterGroup) {
        this.filterGroup = filterGroup;
    }

    public AlarmFilterGroup getFilterGroup() {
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

    public static AlarmQuerySpecBuilder builder() {
        return new AlarmQuerySpecBuilder();
    }

    public static class AlarmQuerySpecBuilder {
        private AlarmFilterGroup filterGroup;

        public AlarmQuerySpecBuilder setFilter(AlarmFilterGroup filterGroup) {
            this.filterGroup = filterGroup;
            return this;
        }

        public AlarmQuerySpec build() {
            return new AlarmQuerySpec(filterGroup);
        }
    }}
