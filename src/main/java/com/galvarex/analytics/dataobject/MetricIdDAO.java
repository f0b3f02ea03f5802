/*
 * A thin data-access wrapper that converts between MetricKey objects and their integer ids by
 * passing every call to the metric key data service of the running analytics instance.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.common.AttributeKey;

import java.util.Map;
import java.util.Set;

public class MetricIdDAO {
    private final IMetricKeyDataService metricKeyDataService;

    /**
     * The service is looked up once from AnalyticsMain.analytics, so that static must be set
     * before any instance is built.
     */
    public MetricIdDAO() {
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
    }

    public Integer getMetricId(MetricKey metricKey) {
        return metricKeyDataService.getMetricIdByKey(metricKey);
    }

    public MetricKey getMetricKey(Integer attrKeyId) {
        return metricKeyDataService.getMetricKeyById(attrKeyId);
    }

    /**
     * A batch form of getMetricId for a set of keys; the service builds the returned map.
     */
    public Map<MetricKey, Integer> getAttributeKeysToIdsMap(Set<MetricKey> metricKeys) {
        return metricKeyDataService.getMetricKeyToIdMap(metricKeys);
    }

    public Integer insertNewAttributeKey(MetricKey metricKey) {
        return metricKeyDataService.createMetricKey(metricKey);
    }

    public Map<MetricKey, Integer> getOrCreateMetricKeyIds(Set<MetricKey> metricKeys) {
        return metricKeyDataService.getOrCreateMetricKeyIds(metricKeys);
    }

	public Set<MetricKey> getMetricKeysByAttribute(AttributeKey attributeKey) {
		return metricKeyDataService.getInstanceMetricsFromAttribute(attributeKey);
	}
}
