package com.galvarex.alive.common.dataobject.events;

/**
 * An active value event seen as a predictor of a symptom on another metric: a copy of the event with the
 * metric it predicts, how long before it and with which probability.
 */
public class PredictorEvent extends ValueEvent {

    private static final long serialVersionUID = 6940372196317458612L;
    private final Integer predictedResourceId;
    private final Integer predictedAttrKeyId;
    private final Symptom predictedSymptom;
    private final Integer timeOffSet;
    private final Double probability;

    public PredictorEvent(ValueEvent event, Integer predictedResourceId, Integer predictedAttrKeyId,
            Symptom predictedSymptom, Integer timeOffSet, Double probability) {
        super(event);
        this.predictedResourceId = predictedResourceId;
        this.predictedAttrKeyId = predictedAttrKeyId;
        this.predictedSymptom = predictedSymptom;
        this.timeOffSet = timeOffSet;
        this.probability = probability;
    }

    public Integer getTimeOffSet() {
        return timeOffSet;
    }

    public Double getProbability() {
        return probability;
    }

    @Override
    public String toString() {
        return super.toString() + " predicts resource " + predictedResourceId + ", metric " + predictedAttrKeyId
                + ", symptom " + predictedSymptom + " after " + timeOffSet + " with probability " + probability;
    }
}
