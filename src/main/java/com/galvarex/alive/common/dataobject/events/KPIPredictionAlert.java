package com.galvarex.alive.common.dataobject.events;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert that predicts a violation of a key performance indicator from the alarms that precede it. It
 * is cancelled at the latest time its predictions reach.
 */
public class KPIPredictionAlert extends AlertBase {

    private static final long serialVersionUID = -4093561286204170738L;
    private final List<ValueEvent> lastPredictorAlarms = new ArrayList<ValueEvent>();

    /** the predictor alarms of the last evaluation */
    public List<ValueEvent> getLastPredictorAlarms() {
        return lastPredictorAlarms;
    }

    /** moves the cancel time to the given time when that is later */
    public void updateCancelTime(long cancelTime) {
        if (getCancelDate() == null || cancelTime > getCancelDate()) {
            setCancelDate(cancelTime);
        }
    }
}
