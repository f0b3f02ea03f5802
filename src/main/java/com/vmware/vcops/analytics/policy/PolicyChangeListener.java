/*
 * Reacts to key-value store changes whose keys start with Policy., Recommendation-,
 * AlertDefinition or SymptomDefinition. Each batch is rewritten before the policy cache sees it:
 * recommendation keys are removed, and alert definitions using a changed recommendation are added
 * as updated when they still have an automatable recommendation. Updated alert definitions that
 * lack one are gathered. The rewritten map goes to the policy cache if one exists, and the
 * gathered ids go to the controller for a problem package data update.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.controller.ControllerClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PolicyChangeListener implements IGlobalPersistenceLisenter {
    private static final Logger logger = Logger.getLogger(PolicyChangeListener.class);
    private IUserDataService userDataService;

    public PolicyChangeListener(IUserDataService dataService) {
        this.userDataService = dataService;
    }

    /**
     * Loads all alert definitions and returns those whose recommendation list names any changed
     * key. An alert naming two changed recommendations is added twice, which the map put and set
     * add in change absorb.
     */
    private List<AlertDefinitionData> getRelatedAlerts(Set<String> recommendations) {
        AlertDefinitionCache alertDefCache = AlertDefinitionCache.getInstance();
        Collection<AlertDefinitionData> alerts = alertDefCache
                .getAllAlertDefinitionWithRetry(userDataService);
        List<AlertDefinitionData> res = new ArrayList<AlertDefinitionData>();
        if (alerts == null || alerts.isEmpty()) {
            return res;
        }
        for (AlertDefinitionData alert : alerts) {
            Collection<String> recs = alert.getRecommendations();
            if (recs == null || recs.isEmpty()) {
                continue;
            }
            for (String rec : recs) {
                if (recommendations.contains(rec)) {
                    res.add(alert);
                }
            }
        }
        return res;
    }

    @Override
    public void change(Map<String, ChangeType> updates) {
        if (updates == null || updates.isEmpty()) {
            logger.info("KV store change is null or empty");
            return;
        }
        Set<String> recs = new HashSet<String>();
        Set<String> updatedAlertDefIdsWithNoActionableRecommendations = new HashSet<String>();
        // Recommendation keys are removed from the caller's map through the iterator, so the map
        // must be modifiable, and the policy cache never sees those keys.
        Iterator<Map.Entry<String, ChangeType>> it = updates.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, ChangeType> entry = it.next();
            if (entry.getKey().startsWith("Recommendation-")) {
                recs.add(entry.getKey());
                it.remove();
            }
        }
        RecommendationCache recommendationCache = RecommendationCache.getInstance();
        // Alert definitions using a changed recommendation are reported as updated
        // when they still have an automatable recommendation.
        if (!recs.isEmpty()) {
            List<AlertDefinitionData> recommendationUpdatedAlertDefinitionDatas = getRelatedAlerts(recs);
            for (AlertDefinitionData alertDefinitionData : recommendationUpdatedAlertDefinitionDatas) {
                if (recommendationCache.getAutomatableRecommendation(alertDefinitionData) != null) {
                    // If the id starts with AlertDefinition, the next loop also picks it up, so it
                    // is checked again against the definition loaded from userDataService.
                    updates.put(alertDefinitionData.getId(), ChangeType.UPDATED);
                } else {
                    updatedAlertDefIdsWithNoActionableRecommendations.add(alertDefinitionData.getId());
                }
            }
        }

        // Only updated alert definitions are looked up.
        Set<String> updatedAlertDefIds = new HashSet<String>();
        for (Map.Entry<String, ChangeType> updateMapEntry : updates.entrySet()) {
            String id = updateMapEntry.getKey();
            ChangeType changeType = updateMapEntry.getValue();
            // Added or deleted alert definitions and all other key kinds are not looked up.
            if (id.startsWith("AlertDefinition") && changeType == ChangeType.UPDATED) {
                updatedAlertDefIds.add(id);
            }
        }

        if (!updatedAlertDefIds.isEmpty()) {
            Set<AlertDefinitionData> alertDefinitionDatas = userDataService.getAlertDefinitions(updatedAlertDefIds);
            for (AlertDefinitionData alertDefinitionData : alertDefinitionDatas) {
                if (recommendationCache.getAutomatableRecommendation(alertDefinitionData) == null) {
                    updatedAlertDefIdsWithNoActionableRecommendations.add(alertDefinitionData.getId());
                }
            }
        }

        // Without a policy cache the changes are not reported, but the controller update below
        // still runs.
        PolicyCache policyCache = AnalyticsEngine.getPolicyCache();
        if (policyCache != null) {
            policyCache.reportDBUpdate(updates);
        }
        if ((updatedAlertDefIdsWithNoActionableRecommendations != null) && !updatedAlertDefIdsWithNoActionableRecommendations.isEmpty()) {
            ControllerClient controllerClient = AnalyticsMain.analytics.getInitParam().getControllerClient();

            PlatformResult platformResult = controllerClient.updatePoliciesProblemPackageData(updatedAlertDefIdsWithNoActionableRecommendations);

            // A failed controller update is only logged. The policy cache has already been told
            // and nothing is undone.
            if (!platformResult.isSucceeded()) {
                logger.error("Failed to update policies problem package data " + platformResult.getErrorMessage());
            }
        }
    }

    @Override
    public String getFilter() {
        // The alternatives are anchored at the start and the lazy tail adds no condition, so only
        // the key's prefix decides whether it matches.
        return "^((Policy\\.)|(Recommendation-)|(AlertDefinition)|(SymptomDefinition)).*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return this.getClass()
                .getSimpleName();
    }
}
