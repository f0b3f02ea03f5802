/*
 * Carries one symptom set of an alert definition: its own id, the referenced symptoms, and the
 * settings that say where, and on how many related resources, those symptoms are looked for. All
 * values are fixed at construction and taken as given, with no checks. The list is kept by
 * reference, so later changes to it show through the getters. getSymptoms, declared by the parent
 * type, flattens the references to their plain ids.
 */
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.AggregationTypeEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.RelationTypeEnum;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Symptoms joined by an operator, looked for on the resources related to the alert's resource
 * (appliesToRelation, or the traversal spec for TST); the aggregation says how many of those
 * resources must show them (any, all, a count or a percentage: populationOperator and value).
 */
public class SymptomSet extends AbstractSymptomSet {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final List<SymptomRef> symptomRefList;
    private final Integer operator;
    private final RelationTypeEnum appliesToRelation;
    private final String tstString;
    private final AggregationTypeEnum aggregationTypeEnum;
    private final Integer populationOperator;
    private final Double value;

    public SymptomSet(UUID id, List<SymptomRef> symptomRefList, Integer operator, RelationTypeEnum appliesToRelation,
            String tstString, AggregationTypeEnum aggregationTypeEnum, Integer populationOperator, Double value) {
        this.id = id;
        this.symptomRefList = symptomRefList;
        this.operator = operator;
        this.appliesToRelation = appliesToRelation;
        this.tstString = tstString;
        this.aggregationTypeEnum = aggregationTypeEnum;
        this.populationOperator = populationOperator;
        this.value = value;
    }

    public UUID getId() {
        return id;
    }

    public List<SymptomRef> getSymptomRefList() {
        return symptomRefList;
    }

    public Integer getOperator() {
        return operator;
    }

    public RelationTypeEnum getAppliesToRelation() {
        return appliesToRelation;
    }

    public String getTstString() {
        return tstString;
    }

    public AggregationTypeEnum getAggregationTypeEnum() {
        return aggregationTypeEnum;
    }

    public Integer getPopulationOperator() {
        return populationOperator;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public Set<String> getSymptoms() {
        // A LinkedHashSet keeps the order of symptomRefList and drops repeats. For example, refs
        // "a", "!a", "b" give {"a", "b"}, because the negation flag does not go into the result.
        Set<String> symptoms = new LinkedHashSet<String>();
        // The list must not be null here, or the loop throws NullPointerException.
        for (SymptomRef symptomRef : symptomRefList) {
            symptoms.add(symptomRef.getRef());
        }
        return symptoms;
    }
}
