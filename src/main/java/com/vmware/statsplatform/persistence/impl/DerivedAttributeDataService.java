/*
 * Maps the computed metrics of one resource kind to metric ids. The adapter kind's describe data
 * comes from the describe service, the resource kind is found by key, its computed metric
 * expressions are parsed into metric keys, and each key is resolved through the metric key
 * service. Both services must be set through their setters before use.
 */
package com.vmware.statsplatform.persistence.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;

import java.util.HashSet;
import java.util.Set;

/**
 * The derived attributes of a resource kind are its computed metrics, as its describe data gives
 * them; those that have a metric id are returned.
 */
public class DerivedAttributeDataService implements IDerivedAttributeDataService {

    private IAdapterKindDescribeDataService describeDataService;
    private IMetricKeyDataService metricKeyDataService;

    public void setDescribeDataService(IAdapterKindDescribeDataService describeDataService) {
        this.describeDataService = describeDataService;
    }

    public void setMetricKeyDataService(IMetricKeyDataService metricKeyDataService) {
        this.metricKeyDataService = metricKeyDataService;
    }

    @Override
    public Set<Integer> retrieveDerivedAttributes(String adapterKind, String resourceKind) {
        // Null is returned when the adapter kind has no describe data or no resource kinds, and
        // also when no resource kind has the key; an empty set means the kind was found but none
        // of its keys has an id.
        AdapterKind describe = describeDataService.fetchWillNotModify(adapterKind);
        if (describe == null || describe.getResourceKinds() == null) {
            return null;
        }
        for (ResourceKind kind : describe.getResourceKinds()) {
            if (kind.getKey().equals(resourceKind)) {
                Set<Integer> result = new HashSet<Integer>();
                ComputedMetricExpressions computed = new ComputedMetricExpressions(kind.getComputedMetrics());
                for (MetricKey metricKey : computed.metricExpressions.keySet()) {
                    Integer id = metricKeyDataService.getMetricIdByKey(metricKey);
                    // Keys with no id yet are left out rather than created, so the set can be
                    // smaller than the number of computed metrics.
                    if (id != null) {
                        result.add(id);
                    }
                }
                return result;
            }
        }
        return null;
    }
}
