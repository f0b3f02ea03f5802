/*
 * Turns inventory relationship callbacks into ResourceRelationshipChange events and posts them to
 * the partitioned assignment cache. Add and remove callbacks each post one event, flagged true for
 * added and false for removed. An update is split into a removal event and an addition event
 * computed from the difference of the before and after sets.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.statsplatform.persistence.resource.IInventoryDataChangeListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentInventoryListener implements IInventoryDataChangeListener {
    /**
     * Log output goes under the AlertSymptomAssignmentPartitionedCache logger category, so debug
     * logging for this listener is enabled through that category.
     */
    private static final Logger logger = LoggerFactory.getLogger(AlertSymptomAssignmentPartitionedCache.class);

    @Override
    public void handleAddRelationship(Integer whose, Set<Integer> added) {
        if (logger.isDebugEnabled()) {
            logger.debug("resource inventory change: handleAddRelationship, " + whose + ", " + added);
        }
        AlertSymptomAssignmentPartitionedCache.getInstance().postResourceRelationshipChangeEvent(
                                                                                                 new ResourceRelationshipChange(whose, added, true));
    }

    @Override
    public void handleRemoveRelationship(Integer whose, Set<Integer> removed) {
        if (logger.isDebugEnabled()) {
            logger.debug("resource inventory change: handleRemoveRelationship, " + whose + ", " + removed);
        }
        AlertSymptomAssignmentPartitionedCache.getInstance().postResourceRelationshipChangeEvent(
                                                                                                 new ResourceRelationshipChange(whose, removed, false));
    }

    @Override
    public void handleUpdateRelationship(Integer whose, Set<Integer> before, Set<Integer> after) {
        if (logger.isDebugEnabled()) {
            logger.debug("resource inventory change: handleUpdateRelationship, " + whose + ", " + before + ", " + after);
        }

        // Set differences on copies, so the caller's sets are untouched; before and after must
        // both be non-null. Example: before {1,2,3}, after {2,3,4} gives removed {1} and added
        // {4}.
        Set<Integer> removed = new HashSet<Integer>(before);
        removed.removeAll(after);
        Set<Integer> added = new HashSet<Integer>(after);
        added.removeAll(before);
        // An empty difference posts nothing, so an update with identical sets sends no events. A
        // removal is always posted before an addition.
        if (!removed.isEmpty()) {
            AlertSymptomAssignmentPartitionedCache.getInstance().postResourceRelationshipChangeEvent(
                                                                                                     new ResourceRelationshipChange(whose, removed, false));
        }
        if (!added.isEmpty()) {
            AlertSymptomAssignmentPartitionedCache.getInstance().postResourceRelationshipChangeEvent(
                                                                                                     new ResourceRelationshipChange(whose, added, true));
        }

    }

    @Override
    public String getName() {
        return "AssignmentInventoryListener";
    }

}
