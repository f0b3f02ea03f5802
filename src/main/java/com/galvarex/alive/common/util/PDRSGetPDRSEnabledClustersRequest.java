/*
 * Only the request type sets this request apart; the connection, credentials, thumbprint, adapter
 * instance and roles pass unchanged to the base class.
 */
package com.galvarex.alive.common.util;

import java.util.Collection;

/**
 * Asks a virtualization manager for the clusters that consume provided stats.
 */
public class PDRSGetPDRSEnabledClustersRequest extends VcCommunicationRequest {

    /**
     * A fixed serial version keeps serialized forms compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public PDRSGetPDRSEnabledClustersRequest(String vcUrl, String username, String password, String thumbprint, Integer adapterInstanceResourceId,
            Collection<String> roles) {
        super(RequestType.PDRS_GET_PDRS_ENABLED_CLUSTERS, vcUrl, username, password, thumbprint, adapterInstanceResourceId, roles);
    }
}
