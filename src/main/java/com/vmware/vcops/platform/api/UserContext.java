package com.vmware.vcops.platform.api;

import java.io.Serializable;
import java.util.Locale;

/**
 * Who a platform call is made for: the session id of the user and the locale to answer in. Sent
 * along with remote calls.
 */
public class UserContext implements Serializable {

    private static final long serialVersionUID = -6410352986377251930L;

    private final String sessionId;
    private final Locale locale;

    public UserContext(String sessionId, Locale locale) {
        this.sessionId = sessionId;
        this.locale = locale;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Locale getLocale() {
        return locale;
    }
}
