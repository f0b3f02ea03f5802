package com.vmware.vcops.platform.api;

import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.Serializable;

/**
 * One error of a platform result: its message and an error code (0 when none is given); the
 * cause, if any, is shown with it. Errors with the same message and code are equal, so a set keeps one of them.
 */
public class PlatformError implements Serializable {

    private static final long serialVersionUID = 6120934418765302214L;

    private final String message;
    private final int errorCode;
    private final Throwable cause;

    public PlatformError(String message) {
        this(message, 0, null);
    }

    public PlatformError(LocalizedMsg message) {
        this(message, 0);
    }

    public PlatformError(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public PlatformError(LocalizedMsg message, int errorCode) {
        this(message == null ? null : message.toString(), errorCode, null);
    }

    /**
     * An error with a message for the log and a localized one for the user, which is the one kept.
     */
    public PlatformError(String logMessage, LocalizedMsg message, Integer errorCode) {
        this(message == null ? logMessage : message.toString(), errorCode == null ? 0 : errorCode, null);
    }

    public PlatformError(String message, int errorCode, Throwable cause) {
        this.message = message;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlatformError)) {
            return false;
        }
        PlatformError other = (PlatformError) obj;
        return errorCode == other.errorCode && (message == null ? other.message == null : message.equals(other.message));
    }

    @Override
    public int hashCode() {
        return 31 * errorCode + (message == null ? 0 : message.hashCode());
    }

    @Override
    public String toString() {
        String text = errorCode == 0 ? message : message + " (" + errorCode + ")";
        return cause == null ? text : text + ": " + cause;
    }
}
