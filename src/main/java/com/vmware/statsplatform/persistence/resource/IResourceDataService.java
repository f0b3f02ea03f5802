package com.vmware.statsplatform.persistence.resource;

import com.vmware.statsplatform.persistence.IBasicDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resource rows of the node, their collectors, and the string dictionary.
 */
public interface IResourceDataService extends IBasicDataService {

    /** Fields of a resource row that getResourceAdvancedFields is asked for. */
    enum AdvancedFieldEnumInternal {
        MONITORING_INTERVAL, DT_ENABLED
    }

    List<ResourceData> fetchAll();

    List<ResourceData> getByInternalIds(Collection<Integer> internalIds);

    /**
     * One row per known UUID, in the order asked.
     */
    List<ResourceData> getResourceAdvancedFields(List<UUID> resourceUuids, Set<AdvancedFieldEnumInternal> fields);

    void insertOrUpdateResources(List<ResourceData> resources);

    void update(ResourceData resource);

    void addMetricKeyIdsToResource(String resourceUuid, Set<Integer> metricKeyIds);

    /**
     * When capacity pre-computation last ran for the resource and found it needed, null when never.
     */
    Long getLastCapacityPreComputationTrueTime(String resourceUuid);

    /** Records when capacity pre-computation ran for the resource and found it needed. */
    void setLastCapacityPreComputationTrueTime(String resourceUuid, Long time);

    /**
     * The integer of each string, a new one for a string not seen before.
     */
    Map<String, Integer> getIntegersForStrings(Set<String> strings);

    /**
     * The collector that runs the adapter instance, among the given collectors (all when null).
     */
    CollectorInfo getCollectorinfoByAI(XDBDocumentID adapterInstanceId, Collection<Integer> collectorIds);

    /**
     * The collector groups matching every filter that is not null: group names, and a member
     * collector among the collector UUIDs or internal ids; then offset and limit when given.
     */
    List<CollectorGroup> getCollectorGroups(Collection<String> groupNames, Collection<String> collectorUuids,
            Collection<Integer> collectorIds, Integer offset, Integer limit);
}
