/*
 * Adds metric filters to the base package search: sets of kpi states, dt states and metric item
 * types.
 */
package com.vmware.vcops.platform.api.model.policy.pkg.pagination;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

import java.util.Set;

public class MetricSearchParam extends PackageSearchParam {

    private static final long serialVersionUID = 1L;

    /**
     * These follow the base class rule, so a null set here applies no filter.
     */
    private Set<ObjectState> kpiStates;
    private Set<ObjectState> dtStates;
    private Set<MetricItemType> metricItemTypes;

    public Set<ObjectState> getKpiStates() {
        return kpiStates;
    }

    public Set<ObjectState> getDtStates() {
        return dtStates;
    }

    public Set<MetricItemType> getMetricItemTypes() {
        return metricItemTypes;
    }
}
