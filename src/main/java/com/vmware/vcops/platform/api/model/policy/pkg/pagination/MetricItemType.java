/*
 * Tells which of three kinds a metric row of the attribute package holds.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

public enum MetricItemType {
    METRIC,
    PROPERTY,
    SUPER_METRIC
}
