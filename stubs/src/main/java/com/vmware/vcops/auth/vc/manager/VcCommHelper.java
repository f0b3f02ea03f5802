/*
 * STAND-IN for the communication with the virtualization managers (the VC servers that the
 * stats provider registers with and sends predicted stats to). No virtualization manager can be
 * had here: every request is answered with an error, and the product holds no role in one.
 */
package com.vmware.vcops.auth.vc.manager;

import java.util.Collection;
import java.util.Collections;

import com.galvarex.alive.common.util.VcCommunicationRequest;
import com.galvarex.alive.common.util.VcCommunicationResponse;

public class VcCommHelper {

    /** Answers the request, which the collector would carry to the manager, with an error. */
    public VcCommunicationResponse handlePDRSRequest(VcCommunicationRequest request, String collectorInstanceId, long waitTime) {
        return new VcCommunicationResponse("No virtualization manager is reachable (stand-in): " + request.getRequestType()
                + " was not sent through collector " + collectorInstanceId, VcCommunicationResponse.ExceptionType.GENERAL);
    }

    public Collection<String> getRoles() {
        return Collections.emptySet();
    }
}
