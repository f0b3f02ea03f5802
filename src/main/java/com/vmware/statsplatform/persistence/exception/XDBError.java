package com.vmware.statsplatform.persistence.exception;

/**
 * A stored record that must exist could not be found or made.
 */
public class XDBError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XDBError(String message) {
        super(message);
    }
}
