package com.galvarex.alive.common.dataobject.events;

import java.util.List;
import java.util.Objects;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.StringViolation;
import com.vmware.vcops.common.violation.Violation;

/**
 * An event raised by a symptom condition on metric values: what was violated, of which kind the condition
 * is (value, property, composite, population or comparison), whether the metric is a key performance
 * indicator and whether the alarm is evaluated on this node.
 */
public class ValueEvent extends EventBase {

    private static final long serialVersionUID = -2093307493164018862L;
    private Violation violation;
    private List<MetricViolation> multipleViolation;
    private CommonConstants.EventTypes valueEventType = CommonConstants.EventTypes.VALUE;
    private boolean keyPerformanceIndicator;
    private boolean local = true;

    public ValueEvent() {
    }

    /** a copy of the other event */
    public ValueEvent(ValueEvent other) {
        super(other);
        violation = other.violation;
        multipleViolation = other.multipleViolation;
        valueEventType = other.valueEventType;
        keyPerformanceIndicator = other.keyPerformanceIndicator;
        local = other.local;
    }

    /** an event of a single value condition; a null resource id or start date leaves 0, a null local flag counts as local */
    public static ValueEvent createSingleValueEvent(Integer resId, int eventClass, int eventSubclass, Long startDate,
            Violation violation, Boolean local) {
        ValueEvent event = new ValueEvent();
        if (resId != null) {
            event.setResId(resId);
        }
        event.setEventClass(eventClass);
        event.setEventSubclass(eventSubclass);
        if (startDate != null) {
            event.setStartDate(startDate);
        }
        event.violation = violation;
        event.local = local == null || local;
        return event;
    }

    /** an event of a condition that compares two metrics */
    public static ValueEvent createComparisonValueEvent(int resId, int eventClass, int eventSubclass, long startDate,
            Violation violation, boolean local) {
        ValueEvent event = createSingleValueEvent(resId, eventClass, eventSubclass, startDate, violation, local);
        event.valueEventType = CommonConstants.EventTypes.COMPARISONVALUE;
        return event;
    }

    /**
     * Whether the active event is to be cancelled and the new one raised: when only one of them exists, or
     * when they differ in subclass, criticality or symptom definition.
     */
    public static boolean requiresUpdate(ValueEvent activeEvent, ValueEvent newEvent) {
        if (activeEvent == null || newEvent == null) {
            return activeEvent != newEvent;
        }
        return activeEvent.getEventSubclass() != newEvent.getEventSubclass()
                || activeEvent.getCriticality() != newEvent.getCriticality()
                || !Objects.equals(activeEvent.getSymptomDefinitionId(), newEvent.getSymptomDefinitionId());
    }

    /** what was violated; for a composite condition the first of its violations */
    public Violation getViolation() {
        if (violation == null && multipleViolation != null && !multipleViolation.isEmpty()) {
            return multipleViolation.get(0);
        }
        return violation;
    }

    public void setViolation(Violation violation) {
        this.violation = violation;
    }

    public void setNumericViolation(double value, int operator, double threshold, Integer metricKeyId, MetricKey metricKey) {
        violation = new NumericViolation(value, operator, threshold, metricKeyId, metricKey);
        valueEventType = CommonConstants.EventTypes.VALUE;
    }

    /** a numeric value checked against a string condition: the value and the condition's string are kept */
    public void setNumericViolationForStringHT(double value, int operator, double threshold, String stringThreshold,
            Integer metricKeyId, MetricKey metricKey) {
        violation = new StringViolation(String.valueOf(value), operator,
                stringThreshold != null ? stringThreshold : String.valueOf(threshold), metricKeyId, metricKey);
        valueEventType = CommonConstants.EventTypes.VALUE;
    }

    public void setStringViolation(String value, int operator, String threshold, Integer metricKeyId, MetricKey metricKey) {
        violation = new StringViolation(value, operator, threshold, metricKeyId, metricKey);
        valueEventType = CommonConstants.EventTypes.PROPERTYVALUE;
    }

    /** the violations of the leaves of a composite condition */
    public void setMultipleViolation(List<MetricViolation> violations) {
        violation = null;
        multipleViolation = violations;
        valueEventType = CommonConstants.EventTypes.COMPOSITEVALUE;
    }

    public void setNumericComparisonSymptomViolation(Double value, Integer metricKeyId, MetricKey metricKey, int operator,
            Double targetValue, Integer targetMetricKeyId, MetricKey targetMetricKey) {
        violation = new ComparisonSymptomViolation(new NumericViolation(value, operator, targetValue, metricKeyId,
                metricKey), targetMetricKeyId, targetMetricKey);
        valueEventType = CommonConstants.EventTypes.COMPARISONVALUE;
    }

    public void setStringComparisonSymptomViolation(String value, Integer metricKeyId, MetricKey metricKey, int operator,
            String targetValue, Integer targetMetricKeyId, MetricKey targetMetricKey) {
        violation = new ComparisonSymptomViolation(new StringViolation(value, operator, targetValue, metricKeyId,
                metricKey), targetMetricKeyId, targetMetricKey);
        valueEventType = CommonConstants.EventTypes.COMPARISONVALUE;
    }

    /** the 32 bit id of the violated metric, or null when the violation names none */
    public Integer getAttrId32() {
        Violation v = getViolation();
        if (v instanceof ComparisonSymptomViolation) {
            v = ((ComparisonSymptomViolation) v).getMetricViolation();
        }
        return v instanceof MetricViolation ? ((MetricViolation) v).getMetricKeyId() : null;
    }

    /** the key of the violated metric, or null when the violation names none */
    public MetricKey getMetricKey() {
        Violation v = getViolation();
        if (v instanceof ComparisonSymptomViolation) {
            return ((ComparisonSymptomViolation) v).getMetricKey();
        }
        return v instanceof MetricViolation ? ((MetricViolation) v).getMetricKey() : null;
    }

    public CommonConstants.EventTypes getValueEventType() {
        return valueEventType;
    }

    public void setValueEventType(CommonConstants.EventTypes valueEventType) {
        this.valueEventType = valueEventType;
    }

    public boolean isKeyPerformanceIndicator() {
        return keyPerformanceIndicator;
    }

    public void setKeyPerformanceIndicator(boolean keyPerformanceIndicator) {
        this.keyPerformanceIndicator = keyPerformanceIndicator;
    }

    /** whether the alarm is evaluated on this node */
    public boolean isLocal() {
        return local;
    }

    public void setIsLocal(boolean local) {
        this.local = local;
    }

    /** also takes the violation of a newer report */
    @Override
    public void updateEvent(EventBase newEvent) {
        super.updateEvent(newEvent);
        if (newEvent instanceof ValueEvent) {
            ValueEvent value = (ValueEvent) newEvent;
            violation = value.violation;
            multipleViolation = value.multipleViolation;
        }
    }
}
