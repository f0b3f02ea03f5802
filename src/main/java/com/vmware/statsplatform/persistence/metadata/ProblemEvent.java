package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;

/**
 * An event that raises a fault, with the score it gives the fault.
 */
public class ProblemEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final int faultScore;

    public ProblemEvent(String key, int faultScore) {
        this.key = key;
        this.faultScore = faultScore;
    }

    public String getKey() {
        return key;
    }

    public int getFaultScore() {
        return faultScore;
    }
}
