/*
 * Adds to the base connection details the provider to remove, which is set once at construction
 * and never changed.
 */
package com.galvarex.alive.common.util;

import com.vmware.vcops.common.stats.ProviderDetails;

import java.util.Collection;

/**
 * Removes the node as stats provider of a virtualization manager.
 */
public class PDRSUnRegistrationRequest extends VcCommunicationRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor; it may be null, as nothing here checks it.
     */
    private final ProviderDetails providerDetails;

    public PDRSUnRegistrationRequest(String vcUrl, String username, String password, String thumbprint, Integer adapterInstanceResourceId,
            Collection<String> roles, ProviderDetails providerDetails) {
        // The base class is built first with the fixed unregistration type, then the provider is
        // stored.
        super(RequestType.PDRS_UNREGISTRATION, vcUrl, username, password, thumbprint, adapterInstanceResourceId, roles);
        this.providerDetails = providerDetails;
    }
}
