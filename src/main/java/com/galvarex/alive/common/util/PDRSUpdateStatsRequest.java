/*
 * Adds to the base connection details the parameters of one stats transmission; the request type
 * is fixed, so every instance is an update of stats.
 */
package com.galvarex.alive.common.util;

import com.vmware.vcops.common.adapter3.statsprovider.StatsTransmissionParameters;

import java.util.Collection;

/**
 * Sends the stats of the consumer clusters of a virtualization manager.
 */
public class PDRSUpdateStatsRequest extends VcCommunicationRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor, as passed; it may be null, as nothing here checks it.
     */
    private final StatsTransmissionParameters statsTransmissionParameters;

    public PDRSUpdateStatsRequest(String vcUrl, String username, String password, String thumbprint, Integer adapterInstanceResourceId,
            Collection<String> roles, StatsTransmissionParameters statsTransmissionParameters) {
        // The type passed up is what tells this request apart from the other provider requests
        // built on the same base.
        super(RequestType.PDRS_UPDATE_STATS, vcUrl, username, password, thumbprint, adapterInstanceResourceId, roles);
        this.statsTransmissionParameters = statsTransmissionParameters;
    }
}
