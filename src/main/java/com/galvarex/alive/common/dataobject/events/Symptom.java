/*
 * Holds a fixed pair of event class and subclass that names a symptom; PredictorEvent keeps one as
 * the symptom it predicts and prints it in its own text.
 */
package com.galvarex.alive.common.dataobject.events;

import java.io.Serializable;

/**
 * The event class and subclass of a symptom.
 */
public class Symptom implements Serializable {

    private static final long serialVersionUID = -2516709437152260398L;
    private final Integer eventClass;
    private final Integer eventSubClass;

    /**
     * Either id may be null, since neither is checked here.
     */
    public Symptom(Integer eventClass, Integer eventSubClass) {
        this.eventClass = eventClass;
        this.eventSubClass = eventSubClass;
    }

    public Integer getEventClass() {
        return eventClass;
    }

    public Integer getEventSubClass() {
        return eventSubClass;
    }

    @Override
    public String toString() {
        // A null id prints as "null", e.g. Symptom[5/null].
        return "Symptom[" + eventClass + "/" + eventSubClass + "]";
    }
}
