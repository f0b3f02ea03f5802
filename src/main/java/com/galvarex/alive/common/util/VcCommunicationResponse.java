package com.galvarex.alive.common.util;

import java.io.Serializable;

/**
 * The answer to a VcCommunicationRequest: no error message when it succeeded, else the message and
 * the kind of failure.
 */
public class VcCommunicationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ExceptionType {
        NONE, GENERAL, PDRS_UNSUPPORTED_VC_VERSION, PDRS_PROVIDER_EXISTS
    }

    private final String errorMessage;
    private final ExceptionType expType;

    /** a successful response */
    public VcCommunicationResponse() {
        this(null, ExceptionType.NONE);
    }

    public VcCommunicationResponse(String errorMessage, ExceptionType expType) {
        this.errorMessage = errorMessage;
        this.expType = expType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ExceptionType getExpType() {
        return expType;
    }
}
