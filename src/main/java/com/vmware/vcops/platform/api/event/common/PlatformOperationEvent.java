/*
 * Adds a lifecycle state and an optional result to the base event; subclasses fix the event kind
 * and pass the state. Only a result that holds errors changes the printed form.
 */
package com.vmware.vcops.platform.api.event.common;

import com.vmware.vcops.platform.api.PlatformResult;

/**
 * An event telling that an operation started, finished, failed or was stopped, with the result
 * of a failed one.
 */
public abstract class PlatformOperationEvent extends PlatformEvent {

    private static final long serialVersionUID = 3090414592265367310L;

    public enum State {
        STARTED, FINISHED, FAILED, STOPPED
    }

    private final State state;
    private final PlatformResult result;

    protected PlatformOperationEvent(PlatformEventEnum eventType, State state) {
        this(eventType, state, null);
    }

    protected PlatformOperationEvent(PlatformEventEnum eventType, State state, PlatformResult result) {
        super(eventType);
        this.state = state;
        this.result = result;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        // Prints the kind, "@", the timestamp, then the state; ": " and the joined error messages
        // follow only when a result exists and has errors, whatever the state.
        return super.toString() + " " + state + (result != null && result.anyFailure() ? ": " + result.getErrorMessage() : "");
    }
}
