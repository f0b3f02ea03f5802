/*
 * Holds one leaf of an alert evaluation plan: a symptom set's aggregation settings, relation,
 * symptom references and per-resource-kind correlation data, all fixed at construction.
 * AlertEvaluationPlan builds these and places them between operators in a prefix-order list, and
 * getType reports OPERAND so plan consumers can tell leaves from operators.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.CorrelationInfo;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.ResourceKind;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.AggregationTypeEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.RelationTypeEnum;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AlertEvaluationOperand implements AlertEvaluationElement, Serializable {

    private final AggregationTypeEnum aggregation;
    private final Integer aggrOperator;
    private final Double aggrValue;
    private final RelationTypeEnum applyTo;
    private final String tstString;
    private final Integer sympOperator;
    /**
     * Wrappers for the symptom references of the set; the set is stored as passed, not copied.
     */
    private final Set<SymptomRefWrapper> symptomIds;
    private final String symptomSetUuid;
    // RK is the key to the following map.
    // RK is a resource kind that is on the other side of the correlation.
    private final Map<ResourceKind, CorrelationInfo> correlationMap;
    /**
     * One-based position of this operand in the plan list it was built for, counting operators
     * too; for op(A, B) the list is [op, A, B] and B gets 3.
     */
    private final int operandId;

    public AlertEvaluationOperand(AggregationTypeEnum aggregation,
            Integer aggrOperator, Double aggrValue, RelationTypeEnum applyTo,
            String tstString, Integer sympOperator,
            Set<SymptomRefWrapper> symptomIds, UUID symptomSetUuid,
            Map<ResourceKind, CorrelationInfo> correlationMap, int operandId) {
        this.aggregation = aggregation;
        this.aggrOperator = aggrOperator;
        this.aggrValue = aggrValue;
        this.applyTo = applyTo;
        this.tstString = tstString;
        this.sympOperator = sympOperator;
        this.symptomIds = symptomIds;
        // A missing UUID is stored as the literal UNKNOWN, so getSymptomSetUuid never returns
        // null.
        if(null != symptomSetUuid) {
            this.symptomSetUuid = symptomSetUuid.toString();
        } else {
            this.symptomSetUuid = "UNKNOWN";
        }
        // Stored by reference; AlertEvaluationPlan fills it completely before passing it in.
        this.correlationMap = correlationMap;
        this.operandId = operandId;
    }

    public AggregationTypeEnum getAggregation() {
        return aggregation;
    }

    public Integer getAggrOperator() {
        return aggrOperator;
    }

    public Double getAggrValue() {
        return aggrValue;
    }

    public RelationTypeEnum getApplyTo() {
        return applyTo;
    }

    public String getTstString() {
        return tstString;
    }

    public Integer getSympOperator() {
        return sympOperator;
    }

    public Set<SymptomRefWrapper> getSymptomIds() {
        return symptomIds;
    }

    public Map<ResourceKind, CorrelationInfo> getCorrelationMap() {
        return correlationMap;
    }

    @Override
    public AlertEvaluationElementEnum getType() {
        return AlertEvaluationElementEnum.OPERAND;
    }

    public String getSymptomSetUuid() {
        return symptomSetUuid;
    }

    public String getSymptomId() {
        return null;
    }

    /**
     * @return the operandId
     */
    public int getOperandId() {
        return operandId;
    }



}
