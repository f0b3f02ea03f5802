package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.util.MetricLocalizedNameLoaderUtil;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.controller.ControllerClient;

import java.util.Map;
import java.util.Set;

/**
 * MetricLocalizedNameLoader will return the MetricKey localized key(parent part) and the metric defaultUnit for certain resourcekind.
 */
public class MetricLocalizedNameLoader {

    /**
     * Every lookup delegates to this util. The loader only adds the null check on the metric key.
     */
    private MetricLocalizedNameLoaderUtil metricNameUtil;

    /**
     * Create a MetricLocalizedNameLoader with all the metric key localized key and the metric defaultUnit information.
     * @param appendUnits the flag to indicate if to append the units to localized name  or not
     */
    public MetricLocalizedNameLoader(Set<String> adapterKinds, Set<String> resourceKinds, Set<AttributeKey> attributeKeys, boolean appendUnits) {
        // Both AnalyticsMain.analytics and ControllerMain.controller must already be initialised,
        // because they are read directly here.
        ControllerClient controllerClient = AnalyticsMain.analytics.getInitParam().controllerClient;
        DataServiceContainer dataServiceContainer = ControllerMain.controller.getDataServiceContainer();
        IUserDataService userDataService = dataServiceContainer.getUserDataService();
        metricNameUtil = new MetricLocalizedNameLoaderUtil(controllerClient, userDataService, adapterKinds, resourceKinds, attributeKeys, appendUnits);
    }

    /**
     * Create a MetricLocalizedNameLoader for the given resource kind attribute information.
     * @param appendUnits the flag to indicate if to append the units to localized name  or not
     */
    public MetricLocalizedNameLoader(Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> resourceKindAttrInfos, boolean appendUnits) {
        // This variant takes the attribute infos directly, so no controller client is needed.
        DataServiceContainer dataServiceContainer = ControllerMain.controller.getDataServiceContainer();
        IUserDataService userDataService = dataServiceContainer.getUserDataService();
        metricNameUtil = new MetricLocalizedNameLoaderUtil(resourceKindAttrInfos, userDataService, appendUnits);
    }

    /**
     * Get the localized metric key.
     * @param resKndKey the resource kind key
     * @param metricKey the metric key
     * @return the localized metric key
     */
    public MetricKey getMetricLocalizedKey(ResourceKindKey resKndKey, MetricKey metricKey) {
        // A null metric key returns null without calling the util. resKndKey is passed on
        // unchecked.
        if (null == metricKey) {
            return null;
        }
        return metricNameUtil.getMetricLocalizedKey(resKndKey, metricKey);
    }

    /**
     * Get the metric localized and default unit
     * @param resKndKey the resource kind key
     * @param metricKey the metric key
     * @return the Pair of localized key and default unit
     */
    public Pair<MetricKey, String> getMetricLocalizedKeyAndUnit(ResourceKindKey resKndKey, MetricKey metricKey) {
        // Same null rule as getMetricLocalizedKey: no pair is built for a null key.
        if (null == metricKey) {
            return null;
        }
        return metricNameUtil.getMetricLocalizedKeyAndUnit(resKndKey, metricKey);
    }
}
