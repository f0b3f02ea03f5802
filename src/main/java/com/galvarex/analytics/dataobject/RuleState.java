/*
 * Serializable holder for a rule's active event and the composite object wrappers attached to it.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.ValueEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleState implements Serializable {

    private static final long serialVersionUID = -749144210645851641L;

    ValueEvent activeEvent = null;
    /**
     * Stays null until the first addWrapper call, so getCompositeObjectWrappers can return null.
     */
    List<CompositeObjectWrapper> compositeObjectWrappers = null;

    public RuleState() {
    }

    public void addWrapper(CompositeObjectWrapper wrapper) {
        if (compositeObjectWrappers == null) {
            compositeObjectWrappers = new ArrayList<CompositeObjectWrapper>();
        }
        compositeObjectWrappers.add(wrapper);
    }

    public void setActiveEvent(ValueEvent activeEvent) {
        this.activeEvent = activeEvent;
    }

    public ValueEvent getActiveEvent() {
        return activeEvent;
    }

    public List<CompositeObjectWrapper> getCompositeObjectWrappers() {
        return compositeObjectWrappers;
    }

    /**
     * Assumes addWrapper has been called at least once; on a fresh instance the list is null and
     * this loop throws NullPointerException.
     */
    public void resetWrapperEvents() {
        for (CompositeObjectWrapper wrapper : compositeObjectWrappers) {
            wrapper.setEvent(null);
        }
    }
}
