/*
 * Stores metric violation rows in their own region and ties each row to its alerting resource, so
 * the base class's truncateByResource deletes rows by that resource.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The metric violation rows in a persistence region.
 */
public class MetricViolationDataService extends EmbeddedDataService<MetricViolationData>
        implements IMetricViolationDataService {

    static final String REGION = "METRIC_VIOLATION_REGION";

    public MetricViolationDataService() {
        super(REGION);
    }

    @Override
    protected XDBDocumentID resourceOf(MetricViolationData row) {
        return row.getAlertingResourceID();
    }
}
