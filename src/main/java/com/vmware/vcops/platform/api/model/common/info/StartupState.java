/*
 * Tracks whether a node is still starting or has started. It begins as STARTING, and setState
 * changes it.
 */
package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;

/** Whether a node has finished starting. */
public class StartupState implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {
        STARTING,
        STARTED
    }

    /**
     * Volatile, so a state set on one thread is seen by toString on another.
     */
    private volatile State state = State.STARTING;

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state.name();
    }
}
