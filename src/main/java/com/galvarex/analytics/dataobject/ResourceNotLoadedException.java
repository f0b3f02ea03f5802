/*
 * Checked exception with message, cause and no-argument forms; it adds no state of its own.
 */
package com.galvarex.analytics.dataobject;

public class ResourceNotLoadedException extends Exception {
    public ResourceNotLoadedException() {
        super();
    }
    public ResourceNotLoadedException(String message) {
        super(message);
    }
    public ResourceNotLoadedException(Throwable e) {
        super(e);
    }
}
