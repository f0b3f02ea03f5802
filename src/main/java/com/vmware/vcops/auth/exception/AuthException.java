/*
 * Checked exception for a failed authorization lookup, carrying a message and, optionally, the
 * exception that caused it.
 */
package com.vmware.vcops.auth.exception;

/**
 * An authorization lookup failed.
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = -460357313928409131L;

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
