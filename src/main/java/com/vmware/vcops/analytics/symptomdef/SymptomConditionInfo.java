/*
 * Wraps one symptom condition together with the severity, definition id, name and wait and cancel
 * cycle counts of its symptom definition, and normalises the condition once at construction. The
 * constructor rejects a null condition, stores the plain fields, then passes the condition through
 * processStringMetric. That step may swap an instanced key for its attribute key on a deep copy,
 * and may turn a static string threshold into an HTStringCondition that compares numeric string
 * ids. Equality and hashing cover the condition, policy id, severity, definition id and both cycle
 * counts but not the name, so instances that differ only by name collapse into one entry in
 * hash-based sets.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.util.CopyUtil;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTStringCondition;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Holds the Symptomcondition associated with a policy
 */
public class SymptomConditionInfo implements Serializable {


    private static final Logger logger = Logger.getLogger(SymptomConditionInfo.class);
    private static final long serialVersionUID = -1l;

    /**
     * Not final because setCondition can replace it later; a replacement set that way does not go
     * through processStringMetric.
     */
    protected Condition condition;
    protected final EventConstants.AlertCriticalityEnum severity;
    protected final String symptomDefId;
    /**
     * No constructor or setter in this class assigns policyId, yet it takes part in equals,
     * hashCode and toString.
     */
    protected UUID policyId;
    protected final String name;
    protected final int waitCycle;
    protected final int cancelCycle;

    public SymptomConditionInfo(final Condition condition, final EventConstants.AlertCriticalityEnum severity, final String id,
            final String name, final int waitCycle, final int cancelCycle) {
        if (condition == null) {
            throw new IllegalArgumentException("Condition null when creating SymptomConditionInfo");
        }
        this.severity = severity;
        symptomDefId = id;
        this.name = name;
        this.waitCycle = waitCycle;
        this.cancelCycle = cancelCycle;

        // Normalisation runs after symptomDefId is assigned because processStringMetric puts that
        // id into its log and error messages.
        this.condition = processStringMetric(condition);
    }

    /**
     * Returns the given condition unchanged unless one of two rewrites applies; the given object
     * is not modified, since the key swap works on a deep copy and the string rewrite builds a new
     * HTStringCondition. Any failure raises IllegalStateException, which aborts construction.
     */
    private Condition processStringMetric(Condition condition) {
        Condition clonedCondition = null;
        // Applies only when both the condition and its key are instanced. The key is replaced by
        // one built from the attribute alone, so SymptomDefinitionInfo files the condition under
        // the attribute key.
        if ((condition.isInstanced()) && (condition.getKey() != null) && (condition.getKey().isInstanced())) {
            logger.info("Found an instanced metric in an instanced symptom def. symptomDefId:" + symptomDefId);
            try {
                // The deep copy leaves the caller's condition, which is still held by its
                // SymptomState, with its instanced key.
                clonedCondition = (Condition) CopyUtil.deepCopy(condition);
                final MetricKey attributeMetricKey = MetricKeyReferences.getMetricKey(condition.getKey().getAttribute());
                clonedCondition.setKey(attributeMetricKey);
                condition = clonedCondition;
            } catch (final Exception e) {
                final String err =
                        "Error while doing a deep copy of Symptom condition for an instanced symptom def. This symptom is not loaded. symptomId:"
                                + symptomDefId;
                logger.error(err, e);
                throw new IllegalStateException(err, e);
            }

        }

        // Runs after the key swap, so a copied condition that now carries the attribute key can
        // also be converted here.
        if (condition.getType() == Constants.ConditionTypeEnum.CONDITION_HT) {
            final HTCondition htcondition = (HTCondition) condition;
            if ((htcondition.getThresholdType() == Constants.ThresholdTypeEnum.STATIC) &&
                    (htcondition.getValueType() == Constants.ValueTypeEnum.STRING)) {
                // string operators 8/7 are mapped to numeric operators 6/5 on the string id
                assert ((htcondition.getOperator() == 8) ||
                        (htcondition.getOperator() == 7));
                // Operator 5 is the default; only operator 8 selects 6.
                int operator = 5;
                if (htcondition.getOperator() == 8) {
                    operator = 6;
                }
                // The string value is turned into its integer id through AnalyticsEngine, so the
                // condition can be evaluated as a numeric comparison.
                final Map<String, Integer> s =
                        AnalyticsEngine.getIntegersForStrings(Collections.singleton(htcondition.getStringValue()));
                final Integer id = s.get(htcondition.getStringValue());
                assert id != null;
                // The assert only fires when assertions are enabled; this check throws
                // IllegalStateException for a missing mapping either way.
                if (id == null) {
                    logger.error("Error getting string to id mapping for string: " + htcondition.getStringValue());
                    throw new IllegalStateException("Error getting string to id mapping for string: "
                            + htcondition.getStringValue());
                }
                // The new condition keeps both the id and the original string, and is typed
                // NUMERIC so it is compared on the id.
                return new HTStringCondition(operator, htcondition.getKey(), htcondition.isInstanced(), id,
                        htcondition.getStringValue(), htcondition.getSettingValue(), Constants.ValueTypeEnum.NUMERIC);
            }
        }
        return condition;
    }

    public UUID getPolicyId() {
        return policyId;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(final Condition condition) {
        this.condition = condition;
    }

    public String getSymptomDefId() {
        return symptomDefId;
    }

    public String getName() {
        return name;
    }

    public int getWaitCycle() {
        return waitCycle;
    }

    public int getCancelCycle() {
        return cancelCycle;
    }

    /**
     * Looks up the numeric metric id through the metric-key data service bean; an unknown key
     * gives -1 instead of null, so callers must test for -1.
     */
    public static int getAttributeIdFromKey(final MetricKey metricKey) {
        final IMetricKeyDataService service =
                SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        final Integer metricId = service.getMetricIdByKey(metricKey);
        if (metricId == null) {
            logger.debug("Metric key: " + metricKey + " not found in XDB");
            return -1;
        }
        return metricId;
    }

    /**
     * A null severity yields null rather than a default level.
     */
    public Integer getKILevel() {
        if (severity == null) {
            return null;
        } else {
            return severity.getLevel();
        }
    }

    @Override
    public String toString() {
        return "SymptomConditionInfo [condition=" + condition + ", symptomDefId=" + symptomDefId + ", policyId="
                + policyId + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping the two consistent; name is left out of
        // both.
        return new HashCodeBuilder(37, 149).append(cancelCycle).append(condition).append(policyId).append(severity)
                .append(symptomDefId).append(waitCycle).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass instance can equal a base instance when all compared
        // fields match.
        if (!(obj instanceof SymptomConditionInfo)) {
            return false;
        }
        final SymptomConditionInfo other = (SymptomConditionInfo) obj;
        return new EqualsBuilder().append(cancelCycle, other.cancelCycle).append(condition, other.condition)
                .append(policyId, other.policyId).append(severity, other.severity)
                .append(symptomDefId, other.symptomDefId).append(waitCycle, other.waitCycle).isEquals();
    }
}
