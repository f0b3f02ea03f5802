/*
 * createAlerts copies stored alerts field by field into API alerts, adding localized problem names
 * and resource keys. queryAlerts collects the document id of every resource in the inventory cache
 * and fetches all their active alerts through the alert sharding client. It keeps the alerts that
 * the query's filter tree accepts, cuts the page given by from and count, and hands that page to
 * createAlerts. Filtering is recursive over filter groups, and only the owner field can be
 * filtered.
 */
package com.vmware.vcops.controller.retriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.controller.data.utils.ResourceDataConversionUtil;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Turns stored alerts into the alerts of the API, and finds the active alerts that a query selects.
 */
public class AlertService {

    private static IResourceDataCachingService cache() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    public List<Alert> createAlerts(List<AlertData> alertDatas) {
        IResourceDataCachingService cache = cache();
        // Caches the problem name per definition id for this call only, so many alerts of one
        // definition cost one lookup; containsKey also caches a null name.
        Map<String, String> problemNames = new HashMap<String, String>();
        List<Alert> alerts = new ArrayList<Alert>();
        // A null input list gives an empty result.
        for (AlertData data : alertDatas == null ? new ArrayList<AlertData>() : alertDatas) {
            XDBDocumentID resource = data.getResourceID();
            Alert alert = new Alert(UUID.fromString(data.getId().getUUID()),
                    resource == null ? null : UUID.fromString(resource.getUUID()), data.getStartTimeUTC(), data.getUpdateTimeUTC(),
                    data.getAlertLevel(), data.getType());
            alert.setCancelTimeUtc(data.getCancelTimeUTC());
            alert.setSubType(data.getSubType());
            String alertDefId = data.getAlertDefinitionId();
            alert.setAlertDefinitionId(alertDefId);
            if (alertDefId != null) {
                if (!problemNames.containsKey(alertDefId)) {
                    problemNames.put(alertDefId, AlarmAlertUtil.getLocalizedProblemNameById(alertDefId));
                }
                alert.setProblemName(problemNames.get(alertDefId));
            }
            alert.setImpact(Alert.AlertImpact.fromName(data.getImpact()));
            alert.setStatus(data.getStatus());
            alert.setControlState(data.getControlState());
            alert.setSuspendUntilUTC(data.getSuspendUntilUTC());
            // The stored owner is a UUID string; an alert without one gets a null owner.
            alert.setOwnerId(data.getUserAccountID() == null ? null : UUID.fromString(data.getUserAccountID()));
            // The resource key is read from the inventory cache only for alerts tied to a
            // resource.
            if (resource != null) {
                alert.setResourceKey(ResourceDataConversionUtil.convertToResourceKeyConf(cache.getResourceKey(resource)));
            }
            alerts.add(alert);
        }
        return alerts;
    }

    /** The active alerts that the filters of the query select, from its first to its count. */
    public AlertResult queryAlerts(AlertQuerySpec spec) {
        IResourceDataCachingService cache = cache();
        List<XDBDocumentID> resources = new ArrayList<XDBDocumentID>();
        for (Integer resourceId : cache.getAllResourceIds()) {
            XDBDocumentID id = cache.getIdByIntegerId(resourceId);
            // Resource ids that the cache cannot map to a document id are left out of the alert
            // fetch.
            if (id != null) {
                resources.add(id);
            }
        }
        IAlertDataService alerts = SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
        List<AlertData> selected = new ArrayList<AlertData>();
        for (Set<AlertData> resourceAlerts : alerts.getAllActiveAlerts(resources, null).values()) {
            for (AlertData alert : resourceAlerts) {
                // With no filter group, every active alert is selected.
                if (spec.getFilterGroup() == null || matches(spec.getFilterGroup(), alert)) {
                    selected.add(alert);
                }
            }
        }
        // from is clamped into 0 to size, and count of 0 or less means all the rest; e.g. 25
        // selected, from 20, count 10 gives 20 to min(25, 30) = 25, so 5 alerts.
        int from = Math.min(Math.max(0, spec.getFrom()), selected.size());
        int to = spec.getCount() > 0 ? Math.min(selected.size(), from + spec.getCount()) : selected.size();
        AlertResult result = new AlertResult();
        result.setAlerts(createAlerts(selected.subList(from, to)));
        return result;
    }

    private static boolean matches(IFilter filter, AlertData alert) {
        if (filter instanceof FilterGroup) {
            FilterGroup group = (FilterGroup) filter;
            // Any operator other than OR is treated as AND.
            boolean and = group.getOperator() != FilterGroup.CompoundOperator.OR;
            for (IFilter member : group.getFilters()) {
                // Short-circuits: under AND the first failing member returns false, under OR the
                // first matching member returns true; an empty AND group is true and an empty OR
                // group is false.
                if (matches(member, alert) != and) {
                    return !and;
                }
            }
            return and;
        }
        // Every non-group filter is taken as a single field filter.
        Filter single = (Filter) filter;
        if (single.getField() == AlertField.owner) {
            return single.matches(alert.getUserAccountID() == null ? null : UUID.fromString(alert.getUserAccountID()));
        }
        // Any field other than owner throws, and the exception leaves queryAlerts.
        throw new IllegalArgumentException("Alerts are not filtered by " + single.getField());
    }
}
