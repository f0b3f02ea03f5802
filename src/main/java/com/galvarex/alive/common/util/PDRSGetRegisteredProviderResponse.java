/*
 * The list is stored and returned exactly as passed, so changes made to it after construction show
 * through the getter.
 */
package com.galvarex.alive.common.util;

import com.vmware.vcops.common.stats.ProviderDetails;

import java.util.List;

/**
 * The stats providers registered with a virtualization manager.
 */
public class PDRSGetRegisteredProviderResponse extends VcCommunicationResponse {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; the constructor does not check it.
     */
    private final List<ProviderDetails> providerDetails;

    public PDRSGetRegisteredProviderResponse(List<ProviderDetails> providerDetails) {
        this.providerDetails = providerDetails;
    }

    public List<ProviderDetails> getProviderDetails() {
        return providerDetails;
    }
}
