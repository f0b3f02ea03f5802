package com.galvarex.alive.common.util;

import java.io.Serializable;
import java.util.Collection;

/**
 * A request that a collector sends to a virtualization manager on the node's behalf. The
 * connection fields may be null, for the collector to take them from the adapter instance.
 */
public abstract class VcCommunicationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum RequestType {
        PDRS_REGISTRATION, PDRS_UNREGISTRATION, PDRS_UPDATE_STATS, PDRS_GET_REGISTERED_PROVIDERS,
        PDRS_GET_PDRS_ENABLED_CLUSTERS
    }

    private final RequestType requestType;
    private final String vcUrl;
    private final String username;
    private final String password;
    private final String thumbprint;
    private final Integer adapterInstanceResourceId;
    private final Collection<String> roles;

    protected VcCommunicationRequest(RequestType requestType, String vcUrl, String username, String password,
            String thumbprint, Integer adapterInstanceResourceId, Collection<String> roles) {
        this.requestType = requestType;
        this.vcUrl = vcUrl;
        this.username = username;
        this.password = password;
        this.thumbprint = thumbprint;
        this.adapterInstanceResourceId = adapterInstanceResourceId;
        this.roles = roles;
    }

    public RequestType getRequestType() {
        return requestType;
    }
}
