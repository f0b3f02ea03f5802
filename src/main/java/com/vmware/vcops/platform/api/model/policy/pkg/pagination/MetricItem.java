/*
 * Holds one metric, property or super metric row of a paged attribute package listing. It adds to
 * PackageItem's common row data the metric key, a localized key, the item type and two separate
 * states, kpiState and dtState.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

/** A metric, property or super metric of an attribute package. */
public class MetricItem extends PackageItem {

    private static final long serialVersionUID = 1L;

    private final MetricKey metricKey;
    /**
     * Unlike the other fields this one is not final, so setLocalizedMetricKey can replace it after
     * construction while metricKey stays as given.
     */
    private MetricKey localizedMetricKey;
    private final MetricItemType metricItemType;
    private final ObjectState kpiState;
    private final ObjectState dtState;

    public MetricItem(LDUID lduId, String id, ObjectState state, ResourceKindKey resourceKindKey,
            String localizedAdapterKind, String localizedResourceKind, MetricKey metricKey, MetricKey localizedMetricKey,
            MetricItemType metricItemType, ObjectState kpiState, ObjectState dtState) {
        // Only the id and resource kind reach PackageItem's equals and hashCode, so two rows that
        // differ only in their metric fields still count as the same row.
        super(lduId, id, state, resourceKindKey, localizedAdapterKind, localizedResourceKind);
        this.metricKey = metricKey;
        this.localizedMetricKey = localizedMetricKey;
        this.metricItemType = metricItemType;
        this.kpiState = kpiState;
        this.dtState = dtState;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    public MetricKey getLocalizedMetricKey() {
        return localizedMetricKey;
    }

    public void setLocalizedMetricKey(MetricKey localizedMetricKey) {
        this.localizedMetricKey = localizedMetricKey;
    }
}
