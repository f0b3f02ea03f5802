package com.vmware.statsplatform.persistence.resource;

import java.util.Set;

/**
 * Hears changes of the child relationships of resources (by internal id).
 */
public interface IInventoryDataChangeListener {

    void handleAddRelationship(Integer whose, Set<Integer> added);

    void handleRemoveRelationship(Integer whose, Set<Integer> removed);

    void handleUpdateRelationship(Integer whose, Set<Integer> before, Set<Integer> after);

    String getName();
}
