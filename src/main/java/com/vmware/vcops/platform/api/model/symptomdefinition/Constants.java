package com.vmware.vcops.platform.api.model.symptomdefinition;

/**
 * The enumerations that symptom and alert definitions are built of.
 */
public final class Constants {

    private Constants() {
    }

    /** The kind of condition a symptom definition tests. */
    public enum ConditionTypeEnum {
        CONDITION_HT,
        CONDITION_HT_SUPER,
        CONDITION_DT,
        CONDITION_DT_SUPER,
        CONDITION_ST,
        CONDITION_PROPERTY,
        CONDITION_MSG_EVENT,
        CONDITION_METRIC_EVENT,
        CONDITION_FAULT,
        CONDITION_COMPOSITE,
        CONDITION_POPULATION
    }

    public enum DefinitionStatusEnum {
        STATUS_ACTIVE,
        STATUS_DELETED
    }

    /** Where a condition's threshold comes from: a fixed value, or another metric or property. */
    public enum ThresholdTypeEnum {
        STATIC,
        METRIC,
        PROPERTY
    }

    public enum ValueTypeEnum {
        NUMERIC,
        STRING
    }

    /** The resources, relative to the alert's own, that a symptom is evaluated on. */
    public enum RelationTypeEnum {
        SELF,
        PARENT,
        CHILD,
        ANCESTOR,
        DESCENDENT,
        TST
    }

    /** How many of the related resources must show a symptom. */
    public enum AggregationTypeEnum {
        ANY,
        ALL,
        COUNT,
        PERCENT
    }
}
