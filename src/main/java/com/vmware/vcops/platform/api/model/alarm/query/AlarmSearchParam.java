/*
 * Mutable bean describing an alarm search: the resource ids to restrict to, a sort criterion, and
 * whether the total count is fetched too. All three are set one by one after construction.
 */
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/** A search for the alarms of some resources, in the given order, with or without their count. */
public class AlarmSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private SortCriteria sortCriteria;
    /**
     * Null until set; the set is stored by reference, not copied.
     */
    private Set<UUID> resourceIds;
    /**
     * Starts true, so a count is fetched unless setFetchCount(false) is called.
     */
    private boolean fetchCount = true;

    public SortCriteria getSortCriteria() {
        return sortCriteria;
    }

    public void setSortCriteria(SortCriteria sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    public Set<UUID> getResourceIds() {
        return resourceIds;
    }

    public void setResourceIds(Set<UUID> resourceIds) {
        this.resourceIds = resourceIds;
    }

    public boolean isFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(boolean fetchCount) {
        this.fetchCount = fetchCount;
    }
}
