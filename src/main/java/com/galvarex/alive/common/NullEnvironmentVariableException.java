package com.galvarex.alive.common;

/**
 * Thrown when a required environment variable or system property (such as the install base directory) is not set.
 */
public class NullEnvironmentVariableException extends Exception {

    private static final long serialVersionUID = -6390187245237763180L;

    public NullEnvironmentVariableException(String message) {
        super(message);
    }
}
