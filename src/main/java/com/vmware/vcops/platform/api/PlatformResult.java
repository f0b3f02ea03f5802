package com.vmware.vcops.platform.api;

import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of every result a platform call returns: the errors it met, whether it succeeded in part
 * despite them, and the trace of the call. A result with no error succeeded completely; one with
 * errors failed completely unless it was marked as succeeded partially. The results of the members
 * a call reached are merged into the first of them.
 */
public class PlatformResult implements Serializable {

    private static final long serialVersionUID = -4310386542980163722L;

    private final List<PlatformError> errors = new ArrayList<PlatformError>();
    private boolean succeededPartially;
    private PlatformTracer tracer;

    public PlatformResult() {
    }

    public PlatformResult(PlatformTracer tracer) {
        this.tracer = tracer;
    }

    public PlatformResult(String errorMessage, PlatformTracer tracer) {
        this(new PlatformError(errorMessage), tracer);
    }

    public PlatformResult(LocalizedMsg errorMessage, PlatformTracer tracer) {
        this(new PlatformError(errorMessage), tracer);
    }

    public PlatformResult(String logMessage, LocalizedMsg errorMessage, PlatformTracer tracer) {
        this(new PlatformError(logMessage, errorMessage, 0), tracer);
    }

    public PlatformResult(PlatformError error, PlatformTracer tracer) {
        this.tracer = tracer;
        addError(error);
    }

    /**
     * Builds a failed result of the given type: through its (PlatformError, PlatformTracer) or
     * (String, PlatformTracer) constructor where it has one, else through its no-argument one.
     */
    public static <T extends PlatformResult> T createErrorResult(Class<T> resultType, PlatformError error, PlatformTracer tracer) {
        try {
            for (Constructor<?> c : resultType.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 2 && p[1] == PlatformTracer.class && (p[0] == PlatformError.class || p[0] == String.class)) {
                    c.setAccessible(true);
                    return resultType.cast(c.newInstance(p[0] == String.class ? error.getMessage() : error, tracer));
                }
            }
            Constructor<T> c = resultType.getDeclaredConstructor();
            c.setAccessible(true);
            T result = c.newInstance();
            result.addError(error);
            result.setTracer(tracer);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an error result of " + resultType.getName(), e);
        }
    }

    public static <T extends PlatformResult> T createErrorResult(Class<T> resultType, String message, Exception e, PlatformTracer tracer) {
        return createErrorResult(resultType, new PlatformError(message, 0, e), tracer);
    }

    public PlatformTracer getTracer() {
        return tracer;
    }

    public void setTracer(PlatformTracer tracer) {
        this.tracer = tracer;
    }

    public List<PlatformError> getErrors() {
        return errors;
    }

    public void addError(PlatformError error) {
        if (error != null) {
            errors.add(error);
        }
    }

    public void addErrors(Collection<PlatformError> errors) {
        if (errors != null) {
            for (PlatformError error : errors) {
                addError(error);
            }
        }
    }

    /**
     * Adds the errors and, when there is any, records whether the call still succeeded in part.
     */
    public void addErrors(Collection<PlatformError> errors, boolean succeededPartially) {
        addErrors(errors);
        if (errors != null && !errors.isEmpty()) {
            this.succeededPartially = succeededPartially;
        }
    }

    public void addErrorMessage(String message) {
        addError(new PlatformError(message));
    }

    public void addErrorMessage(LocalizedMsg message) {
        addError(new PlatformError(message));
    }

    /**
     * Adds an error that carries the localized message; the plain one is used only when that is null.
     */
    public void addErrorMessage(String logMessage, LocalizedMsg message) {
        addError(new PlatformError(logMessage, message, 0));
    }

    public void addErrorMessages(Collection<String> messages) {
        if (messages != null) {
            for (String message : messages) {
                addErrorMessage(message);
            }
        }
    }

    public List<String> getErrorMessages() {
        List<String> messages = new ArrayList<String>(errors.size());
        for (PlatformError error : errors) {
            messages.add(error.getMessage());
        }
        return messages;
    }

    /**
     * The messages of all errors, separated by "; ", or null when there is none.
     */
    public String getErrorMessage() {
        if (errors.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String message : getErrorMessages()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(message);
        }
        return sb.toString();
    }

    public String formatErrorMessage(String prefix) {
        return prefix + getErrorMessage();
    }

    public void setSucceededPartially(boolean succeededPartially) {
        this.succeededPartially = succeededPartially;
    }

    public boolean anyFailure() {
        return !errors.isEmpty();
    }

    public boolean isSucceededCompletely() {
        return errors.isEmpty();
    }

    public boolean isSucceededPartially() {
        return !errors.isEmpty() && succeededPartially;
    }

    public boolean isFailedCompletely() {
        return !errors.isEmpty() && !succeededPartially;
    }

    /**
     * True unless the call failed completely.
     */
    public boolean isSucceeded() {
        return !isFailedCompletely();
    }

    /**
     * Takes in the errors and trace of another member's result. Once any error is present, the
     * whole succeeded in part when either side succeeded at least in part.
     */
    public void merge(PlatformResult other) {
        if (other == null || other == this) {
            return;
        }
        boolean anySuccess = isSucceeded() || other.isSucceeded();
        addErrors(other.errors);
        succeededPartially = anySuccess;
        if (tracer == null) {
            tracer = other.tracer;
        } else {
            tracer.add(other.tracer);
        }
    }
}
