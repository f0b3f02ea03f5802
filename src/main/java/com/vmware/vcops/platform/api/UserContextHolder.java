package com.vmware.vcops.platform.api;

/**
 * Holds the user context of the call the current thread serves; null for calls the system makes
 * on its own.
 */
public final class UserContextHolder {

    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<UserContext>();

    private UserContextHolder() {
    }

    public static UserContext get() {
        return CONTEXT.get();
    }

    public static void set(UserContext userContext) {
        if (userContext == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(userContext);
        }
    }
}
