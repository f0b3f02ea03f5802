package com.vmware.vcops.platform.common.fsdb;

import java.io.Serializable;

/**
 * The state of an FSDB instance, as it publishes it in the FSDB state region.
 */
public class FsdbState implements Serializable {

    private static final long serialVersionUID = -5236108447405170593L;

    /**
     * FSDB states; the type is the code the state is reported with as a metric.
     */
    public enum State {
        DOWN(0), INITIALIZING(1), RUNNING(2), SYNCHING(3);

        private final int type;

        State(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private volatile State state;

    public FsdbState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return String.valueOf(state);
    }
}
