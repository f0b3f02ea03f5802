/*
 * Reads symptom definitions from the user data service, either passing calls straight through or
 * filtering the full list for the definitions that back a badge of one adapter kind and resource
 * kind.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.alerts.badges.Badge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The symptom definitions of the user data store.
 */
public class SymptomDefinitionDataService implements ISymptomDefinitionDataService {

    private IUserDataService userDataService;

    public void setUserDataService(IUserDataService userDataService) {
        this.userDataService = userDataService;
    }

    @Override
    public Collection<SymptomDefinitionData> getAllSymptomDefinitions() {
        return userDataService.getAllSymptomDefinitions();
    }

    @Override
    public SymptomDefinitionData getSymptomDefinition(String id) {
        return userDataService.getSymptomDefinition(id);
    }

    @Override
    public Collection<SymptomDefinitionData> getSymptomDefinitionsForBadge(String adapterKind, String resourceKind,
            Badge badge) {
        // Scans every definition on each call; the result is a new list, empty when nothing
        // matches.
        List<SymptomDefinitionData> result = new ArrayList<SymptomDefinitionData>();
        for (SymptomDefinitionData definition : userDataService.getAllSymptomDefinitions()) {
            // adapterKind, resourceKind and badge must be non-null; definitions without a metric
            // key are skipped, and the badge is compared with the metric part of the definition's
            // key only.
            if (definition.isBadgeSymptom() && adapterKind.equals(definition.getAdapterKind())
                    && resourceKind.equals(definition.getResourceKind()) && definition.getMetricKey() != null
                    && badge.getMetricKey().equals(definition.getMetricKey().getMetric())) {
                result.add(definition);
            }
        }
        return result;
    }
}
