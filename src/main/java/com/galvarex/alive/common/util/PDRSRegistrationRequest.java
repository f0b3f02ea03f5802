package com.galvarex.alive.common.util;

import com.vmware.vcops.common.stats.ProviderDetails;

import java.util.Collection;

/**
 * Registers the node as stats provider of a virtualization manager; force takes the place of
 * another provider.
 */
public class PDRSRegistrationRequest extends VcCommunicationRequest {

    private static final long serialVersionUID = 1L;

    private final ProviderDetails providerDetails;
    private final boolean force;

    public PDRSRegistrationRequest(String vcUrl, String username, String password, String thumbprint, Integer adapterInstanceResourceId,
            Collection<String> roles, ProviderDetails providerDetails, boolean force) {
        super(RequestType.PDRS_REGISTRATION, vcUrl, username, password, thumbprint, adapterInstanceResourceId, roles);
        this.providerDetails = providerDetails;
        this.force = force;
    }
}
