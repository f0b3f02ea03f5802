package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The content that users define: alert and symptom definitions, their relationships and super
 * metrics.
 */
public interface IUserDataService {

    AlertDefinitionData getAlertDefinition(String id);

    Set<AlertDefinitionData> getAlertDefinitions(Set<String> ids);

    Set<AlertDefinitionData> getAllAlertDefinitions();

    /** The alert definitions whose metadata hold every given entry. */
    Collection<AlertDefinitionData> getAlertDefinitionByMetadata(Map<String, String> metadata);

    SymptomDefinitionData getSymptomDefinition(String id);

    Collection<SymptomDefinitionData> getAllSymptomDefinitions();

    /** The symptom definitions whose metadata hold every given entry. */
    Collection<SymptomDefinitionData> getSymptomDefinitionByMetadata(Map<String, String> metadata);

    /** The relationships stored under the given unique keys. */
    Set<SymptomRelationship> getSymptomRelationships(Set<String> uniqueKeys);

    SuperMetric getSuperMetric(UUID uuid);

    List<SuperMetric> getSuperMetrics();

    List<SuperMetric> getSuperMetrics(Collection<UUID> uuids);

    Map<UUID, Set<ResourceKindKey>> getResourceKindsBySuperMetrics(Collection<UUID> uuids);
}
