package com.vmware.statsplatform.persistence.his;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.galvarex.alive.common.adapter3.PropertyChanges;

/**
 * The historical inventory of the resources of a shard: the periods of the values of their
 * properties and their relationships.
 */
public interface IHistoricalDataService {

    /** Records the values of the properties from their times on. */
    void storeProperties(Integer resourceId, PropertyChanges changes);

    /**
     * The periods, overlapping the time range, of the named properties and of those whose keys
     * start with one of the prefixes (either set may be null).
     */
    HisPropertiesResult retrieveHistoricalResourceProperties(String resourceUuid, Set<String> keys, Set<String> keyPrefixes,
            Date from, Date to);

    /** The current values of the properties of the resources. */
    Map<Integer, HisPropertiesResult> retrieveResourcePropertiesByIntIDs(Set<Integer> resourceIds);

    Map<UUID, HisPropertiesResult> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceUuids);

    /** Deletes the history of the resource that ended before the time; all of it for null. */
    int removeResourceData(Integer resourceId, Date before);

    /** Deletes the resource from the children of its parents. */
    void removeChildFromParents(Integer resourceId);

    /** Records the children of the resource. */
    void setChildren(Integer resourceId, Set<Integer> children);
}
