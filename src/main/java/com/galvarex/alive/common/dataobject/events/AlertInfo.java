package com.galvarex.alive.common.dataobject.events;

import java.io.Serializable;

/**
 * Where a notification points to for an alert: the link to its details and the host that serves it.
 */
public class AlertInfo implements Serializable {

    private static final long serialVersionUID = 5517609232187946113L;
    private final String alertDetailURL;
    private final String host;
    private final String hostAddress;

    public AlertInfo(String alertDetailURL, String host, String hostAddress) {
        this.alertDetailURL = alertDetailURL;
        this.host = host;
        this.hostAddress = hostAddress;
    }

    public String getAlertDetailURL() {
        return alertDetailURL;
    }

    public String getHost() {
        return host;
    }

    public String getHostAddress() {
        return hostAddress;
    }
}
