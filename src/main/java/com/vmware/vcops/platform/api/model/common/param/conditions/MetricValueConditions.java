/*
 * Serializable tree of conditions: each node holds single conditions and nested groups, all joined
 * by that node's one operator, so mixing AND and OR takes a sub-group per operator.
 */
package com.vmware.vcops.platform.api.model.common.param.conditions;

import com.galvarex.alive.common.PlatformConstants.ConjuctiveOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions and sub-groups of conditions, all joined by one operator (AND or OR).
 */
public class MetricValueConditions implements Serializable {

    private static final long serialVersionUID = -8160264779406115724L;

    public ConjuctiveOperator conjunctiveOperator;

    /**
     * Both lists start empty; callers add conditions and groups to them directly.
     */
    public List<MetricValueCondition> mvConditions = new ArrayList<MetricValueCondition>();

    public List<MetricValueConditions> mvConditionGrps = new ArrayList<MetricValueConditions>();

    public MetricValueConditions(ConjuctiveOperator conjunctiveOperator) {
        this.conjunctiveOperator = conjunctiveOperator;
    }
}
