package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.conditions.DoubleValueCondition;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Asks for the top (or bottom) limit resources by a metric: over a time range, or on the latest
 * value when both bounds are null.
 */
public class TopNAnalysisParam implements Serializable {

    private static final long serialVersionUID = -6170351832004561179L;

    public enum CalculationMethod {
        VALUE_RANGE_PERCENTAGE, STANDART_DEVIATION, DATA_AVG
    }

    public ResourceSearchCriteria resourceSearchCriteria = new ResourceSearchCriteria();

    public MetricKey metricKey;

    public Long startTime;

    public Long endTime;

    public boolean isAscending;

    public int limit;

    public CalculationMethod calcMethod;

    /**
     * The condition whose time share VALUE_RANGE_PERCENTAGE measures.
     */
    public DoubleValueCondition valueCondition;

    /**
     * Latest values older than this many collection cycles are left out.
     */
    public Integer outdatedCycleCount;

    /**
     * The resources to rank: the listed ones, else those below a parent, else all of the kinds.
     */
    public static class ResourceSearchCriteria implements Serializable {

        private static final long serialVersionUID = 3097314752360019146L;

        public Collection<ResourceKeyUuid> resourceKeyUuids;

        public UUID parentResourceUuid;

        public int depth;

        public boolean isSelfIncluding;

        public Set<ResourceKindKey> resKndKeys;
    }
}
