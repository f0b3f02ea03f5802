package com.vmware.statsplatform.persistence.symptomdefinition;

import com.vmware.vcops.alerts.badges.Badge;

import java.util.Collection;

/**
 * The symptom definitions.
 */
public interface ISymptomDefinitionDataService {

    Collection<SymptomDefinitionData> getAllSymptomDefinitions();

    SymptomDefinitionData getSymptomDefinition(String id);

    /** The badge symptom definitions of the adapter and resource kind on the metric of the badge. */
    Collection<SymptomDefinitionData> getSymptomDefinitionsForBadge(String adapterKind, String resourceKind, Badge badge);
}
