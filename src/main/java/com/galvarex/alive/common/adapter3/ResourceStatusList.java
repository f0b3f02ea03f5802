package com.galvarex.alive.common.adapter3;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statuses of a resource, at most one per parent resource.
 */
public class ResourceStatusList implements Iterable<ResourceStatus>, Serializable {

    private static final long serialVersionUID = 2148573470368823614L;
    private final Map<Integer, ResourceStatus> statuses = new LinkedHashMap<Integer, ResourceStatus>();

    public ResourceStatusList() {
    }

    /** a copy of the other list; the statuses themselves are shared */
    public ResourceStatusList(ResourceStatusList other) {
        addOrUpdateAll(other);
    }

    /** adds the status, or replaces the one of the same parent */
    public void addOrUpdate(ResourceStatus status) {
        statuses.put(status.getParentResourceId(), status);
    }

    /** addOrUpdate for each status; a null list is ignored */
    public void addOrUpdateAll(ResourceStatusList other) {
        if (other != null) {
            statuses.putAll(other.statuses);
        }
    }

    /** addOrUpdate for each status; a null collection is ignored */
    public void addOrUpdateAll(Collection<ResourceStatus> other) {
        if (other != null) {
            for (ResourceStatus status : other) {
                addOrUpdate(status);
            }
        }
    }

    /** the status that the parent reported, or null */
    public ResourceStatus getStatus(Integer parentResourceId) {
        return statuses.get(parentResourceId);
    }

    /** the status of the resource that the parent reported, or null */
    public ResourceStatus getStatus(Integer resourceId, Integer parentResourceId) {
        ResourceStatus status = statuses.get(parentResourceId);
        return status != null && resourceId != null && resourceId.equals(status.getResourceId()) ? status : null;
    }

    /** removes the status that the parent reported; false when there was none */
    public boolean removeStatus(Integer parentResourceId) {
        return statuses.remove(parentResourceId) != null;
    }

    public int size() {
        return statuses.size();
    }

    public boolean isEmpty() {
        return statuses.isEmpty();
    }

    @Override
    public Iterator<ResourceStatus> iterator() {
        return statuses.values().iterator();
    }

    @Override
    public String toString() {
        return statuses.values().toString();
    }
}
