/*
 * Reads and writes resource rows through ResourceCache. It also keeps the side regions that
 * resources need: string-to-integer ids, collectors, collector groups and capacity precomputation
 * times. A new ResourceCache is built for each call, so nothing is held here between calls, and a
 * method that takes several cache steps reuses one instance. Writes put the whole ResourceData
 * back into the cache.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The resource rows of the node in persistence regions; each write refreshes the inventory cache
 * that is derived from the row.
 */
public class ResourceDataService implements IResourceDataService {

    static final String STRING_TO_INTEGER_REGION = "STRING_TO_INTEGER_REGION";
    static final String COLLECTOR_REGION = "COLLECTOR_REGION";
    static final String COLLECTOR_GROUP_REGION = "COLLECTOR_GROUP_REGION";
    static final String CAPACITY_PRECOMPUTATION_REGION = "CAPACITY_PRECOMPUTATION_TIME_REGION";

    private ResourceCache cache() {
        return new ResourceCache();
    }

    @Override
    public List<ResourceData> fetchAll() {
        // Takes every resource id the cache knows and then reads each row; ids whose row is gone
        // by then are dropped.
        return getByInternalIds(cache().getAllResourceIds());
    }

    @Override
    public List<ResourceData> getByInternalIds(Collection<Integer> internalIds) {
        ResourceCache cache = cache();
        List<ResourceData> result = new ArrayList<ResourceData>();
        for (Integer intId : internalIds) {
            // Ids without a row are skipped, so the result can be shorter than the input while
            // keeping its order.
            ResourceData data = cache.getResourceData(intId);
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public List<ResourceData> getResourceAdvancedFields(List<UUID> resourceUuids, Set<AdvancedFieldEnumInternal> fields) {
        ResourceCache cache = cache();
        List<ResourceData> result = new ArrayList<ResourceData>();
        // Each UUID is mapped to its internal id through the cache and the whole row is returned;
        // UUIDs with no row are skipped.
        for (UUID uuid : resourceUuids) {
            ResourceData data = cache.getResourceData(cache.getIntId(uuid));
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public void insertOrUpdateResources(List<ResourceData> resources) {
        ResourceCache cache = cache();
        for (ResourceData data : resources) {
            cache.put(data);
        }
    }

    @Override
    public void update(ResourceData resource) {
        cache().put(resource);
    }

    @Override
    public void addMetricKeyIdsToResource(String resourceUuid, Set<Integer> metricKeyIds) {
        ResourceCache cache = cache();
        // UUID.fromString throws IllegalArgumentException on text that is not a UUID, just as a
        // missing row does below.
        ResourceData data = cache.getResourceData(cache.getIntId(UUID.fromString(resourceUuid)));
        if (data == null) {
            throw new IllegalArgumentException("no resource " + resourceUuid);
        }
        // The row is written back only when addAll changed the set, so adding ids that are already
        // present causes no write.
        if (data.getMetricKeyIds().addAll(metricKeyIds)) {
            cache.put(data);
        }
    }

    @Override
    public Long getLastCapacityPreComputationTrueTime(String resourceUuid) {
        // Null when no time has been set for the resource.
        return PersistenceService.<String, Long> getRegion(CAPACITY_PRECOMPUTATION_REGION).get(resourceUuid);
    }

    @Override
    public void setLastCapacityPreComputationTrueTime(String resourceUuid, Long time) {
        PersistenceService.<String, Long> getRegion(CAPACITY_PRECOMPUTATION_REGION).put(resourceUuid, time);
    }

    @Override
    public Map<String, Integer> getIntegersForStrings(Set<String> strings) {
        Region<String, Integer> region = PersistenceService.getRegion(STRING_TO_INTEGER_REGION);
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (String string : strings) {
            // A string missing from the region gets an id drawn from the sequence named after the
            // region. putIfAbsent keeps whichever write came first, and the drawn id is used only
            // if this call won. For example, with a mapped to 3 and b absent, b draws 10 and the
            // result is a=3, b=10 unless another member wrote b in between.
            Integer id = region.get(string);
            if (id == null) {
                Integer newId = PersistenceService.nextId(STRING_TO_INTEGER_REGION);
                id = region.putIfAbsent(string, newId);
                if (id == null) {
                    id = newId;
                }
            }
            result.put(string, id);
        }
        return result;
    }

    @Override
    public CollectorInfo getCollectorinfoByAI(XDBDocumentID adapterInstanceId, Collection<Integer> collectorIds) {
        Region<Integer, CollectorInfo> region = PersistenceService.getRegion(COLLECTOR_REGION);
        // Returns the first collector in the region's iteration order whose adapter instances
        // contain the id. A null collectorIds accepts any collector, and null is returned when
        // none matches.
        for (Map.Entry<Integer, CollectorInfo> entry : region.entrySet()) {
            if ((collectorIds == null || collectorIds.contains(entry.getKey()))
                    && entry.getValue().getAdapterInstanceIds().contains(adapterInstanceId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public List<CollectorGroup> getCollectorGroups(Collection<String> groupNames, Collection<String> collectorUuids,
            Collection<Integer> collectorIds, Integer offset, Integer limit) {
        Region<String, CollectorGroup> region = PersistenceService.getRegion(COLLECTOR_GROUP_REGION);
        List<CollectorGroup> result = new ArrayList<CollectorGroup>();
        for (CollectorGroup group : region.values()) {
            // A null groupNames accepts every group name.
            if (groupNames != null && !groupNames.contains(group.getName())) {
                continue;
            }
            // With both collector filters null, every group passes; otherwise a group passes when
            // at least one of its collectors matches by UUID or by internal id.
            boolean member = collectorUuids == null && collectorIds == null;
            for (CollectorIdGroupAdapters collector : group.getCollIdGroupAis()) {
                member |= (collectorUuids != null && collectorUuids.contains(collector.getCollectorId().getUUID()))
                        || (collectorIds != null && collectorIds.contains(collector.getCollectorId().getInternalId()));
            }
            if (member) {
                result.add(group);
            }
        }
        // Paging is applied after filtering and clamped to the result size. For example, 5 matches
        // with offset 3 and limit 4 give from 3 and to min(7, 5) = 5, so two groups; offset 9
        // gives an empty list.
        int from = offset == null ? 0 : Math.min(offset, result.size());
        int to = limit == null ? result.size() : Math.min(from + limit, result.size());
        // The sublist is copied so the returned list is not a view of the working list.
        return new ArrayList<CollectorGroup>(result.subList(from, to));
    }
}
