/*
 * Carries no data of its own: the request type is the only thing added to the connection details
 * held by the base class.
 */
package com.galvarex.alive.common.util;

import java.util.Collection;

/**
 * Asks a virtualization manager for its registered stats providers.
 */
public class PDRSGetRegisteredProvidersRequest extends VcCommunicationRequest {

    private static final long serialVersionUID = 1L;

    public PDRSGetRegisteredProvidersRequest(String vcUrl, String username, String password, String thumbprint, Integer adapterInstanceResourceId,
            Collection<String> roles) {
        // The type is fixed here, so every instance asks for registered providers.
        super(RequestType.PDRS_GET_REGISTERED_PROVIDERS, vcUrl, username, password, thumbprint, adapterInstanceResourceId, roles);
    }
}
