/*
 * Holds the key of one event that clears a fault, as listed in Fault.getClearEvents.
 */
package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;

/**
 * An event that clears a fault.
 */
public class ClearEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    public ClearEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
