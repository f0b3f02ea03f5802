package com.vmware.statsplatform.persistence.exception;

/**
 * A stored record that must exist could not be found or made, or a transaction failed.
 */
public class XDBError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XDBError(String message) {
        super(message);
    }

    public XDBError(String message, Throwable cause) {
        super(message, cause);
    }
}
